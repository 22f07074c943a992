/*
 * Builds a fixed set of storage folder paths from a storage root and the app's package name, and
 * offers file helpers used against those folders. The helpers save a bitmap or byte array, copy a
 * file, cap the Giphy folder's size, and delete, test or list the files whose names contain a
 * given substring. Nearly every helper catches its own exceptions, so a failure shows up only as a
 * null, false or empty result, a log entry, or no effect at all. No state is shared between calls
 * beyond the paths, which are set once in the constructor.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import timber.log.Timber;

public final class OnlineContentCachingUtil {
    private String picPlayPostDir;
    private String vidStitchedDir;
    private String gifStitchedDir;
    private String photoSlideshowDir;
    private String youtubeVideoInfoDir;
    private String audioDir;
    private String feedDir;
    private String giphyDir;
    private String instagramDir;
    private String appDataDir;

    /**
     * Every path except picPlayPostDir is storagePath + "/Android/data/" + package name + a
     * subfolder, so a root of "/sdcard" gives appDataDir "/sdcard/Android/data/<package>" and
     * feedDir that plus "/feed". Nothing is created on disk here; the save methods create folders
     * when they write.
     */
    public OnlineContentCachingUtil(final Context context, final String storagePath) {
        this.audioDir = storagePath + "/Android/data/" + context.getPackageName() + "/audios";
        this.picPlayPostDir = storagePath + "/PicPlayPost";
        this.vidStitchedDir = storagePath + "/Android/data/" + context.getPackageName() + "/vidstitched";
        this.gifStitchedDir = storagePath + "/Android/data/" + context.getPackageName() + "/gifstitched";
        this.photoSlideshowDir = storagePath + "/Android/data/" + context.getPackageName() + "/photoslideshow";
        this.youtubeVideoInfoDir = storagePath + "/Android/data/" + context.getPackageName() + "/youtubevideoinfo";
        this.feedDir = storagePath + "/Android/data/" + context.getPackageName() + "/feed";
        this.giphyDir = storagePath + "/Android/data/" + context.getPackageName() + "/giphy";
        this.instagramDir = storagePath + "/Android/data/" + context.getPackageName() + "/instagram";
        this.appDataDir = storagePath + "/Android/data/" + context.getPackageName();
    }

    @Deprecated
    public Optional<String> getYoutubeVideoInfoDirOptional() {
        // The fields are assigned only by string concatenation in the constructor, which never
        // yields null, so this Optional is always present; the same holds for the other Optional
        // getters.
        return Optional.fromNullable(this.youtubeVideoInfoDir);
    }

    public String getYoutubeVideoInfoDir() {
        return this.youtubeVideoInfoDir;
    }

    @Deprecated
    public Optional<String> getGiphyDirOptional() {
        return Optional.fromNullable(this.giphyDir);
    }

    @Deprecated
    public Optional<String> getAudioDirOptional() {
        return Optional.fromNullable(this.audioDir);
    }

    public String getPhotoSlideshowDir() {
        return this.photoSlideshowDir;
    }

    public String getGifStitchedDir() {
        return this.gifStitchedDir;
    }

    public String getVidStitchedDir() {
        return this.vidStitchedDir;
    }


    public String getPicPlayPostDir() {
        return this.picPlayPostDir;
    }


    public void copyFile(final File to, final File from) {
        // Destination comes first here, but StreamUtils.copyFile takes the source first, so the
        // arguments are swapped on purpose.
        StreamUtils.copyFile(from, to);
    }

    public File saveBitmap(Bitmap finalBmp, File saveFolder, String fileName) {
        FileOutputStream out = null;
        File file = null;
        try {
            // mkdirs can fail silently; the isDirectory check that follows catches that case and
            // also a plain file already sitting at this path.
            if (!saveFolder.exists()) {
                saveFolder.mkdirs();
            }
            if (!saveFolder.isDirectory()) {
                // Thrown before file is assigned, so this case returns null.
                throw new Exception("Exception Not a directory.");
            }
            file = new File(saveFolder.getAbsolutePath() + "/" + fileName);
            out = new FileOutputStream(file);
            // Always written as JPEG at quality 100, whatever extension fileName carries.
            finalBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception f) {
                }
            }
        } finally {
            // Runs after the try and catch paths, so the stream may be closed a second time; any
            // exception from that close is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception f) {
                }
            }

        }
        // A non-null result only means the path was built: an exception while opening, compressing
        // or writing is swallowed and this same File is still returned.
        return file;
    }

    @Deprecated
    public Optional<File> saveBytesOptional(final byte[] bytes, final String fileName, final String directory) {
        return Optional.fromNullable(saveBytes(bytes, fileName, directory));
    }

    public File saveBytes(final byte[] bytes, final String fileName, final String directory) {
        File f = null;
        FileOutputStream imagefile = null;
        try {
            int size = bytes.length;
            // An empty array returns null before any folder is created; a null array throws inside
            // the try, is caught, and also ends in null.
            if (size < 1)
                return null;

            File cacheDir = new File(directory);
            if (!cacheDir.exists())
                cacheDir.mkdirs();

            if (!cacheDir.isDirectory()) {
                throw new Exception("Exception Not a directory.");
            }
            // A file of the same name is overwritten, since FileOutputStream opens it without
            // appending.
            f = new File(directory + "/" + fileName);
            imagefile = new FileOutputStream(f);
            imagefile.write(bytes, 0, size);
            imagefile.close();
        } catch (Exception e) {
            if (imagefile != null) {
                try {
                    imagefile.close();
                } catch (Exception f2) {
                }
            }
        } finally {
            if (imagefile != null) {
                try {
                    imagefile.close();
                } catch (Exception f2) {
                }
            }

        }
        return f;
    }

    public void trimGiphyCache() {
        try {
            File cacheDir = new File(this.giphyDir);
            if (!cacheDir.exists())
                throw new Exception("Exception: Giphy direcotry.");

            // listFiles returns null on an I/O error; the resulting exception is swallowed by the
            // catch below.
            File[] files = cacheDir.listFiles();

            int total = 50;
            // Each call deletes at most the single oldest entry, so a folder holding 53 files
            // needs three calls to come down to 50.
            if (files.length > total) {
                File oldest = null;
                for (File f : files) {
                    // Keeps the entry with the smallest lastModified; on a tie the one listed
                    // first stays chosen.
                    if (oldest == null || oldest.lastModified() > f.lastModified()) {
                        oldest = f;
                    }
                }
                if (oldest != null) {
                    oldest.delete();
                }
            }
        } catch (Exception e) {
        }

    }


    public void deleteFilesNotMatching(String text, File folder) {
        try {

            if (!folder.isDirectory()) {
                return;
            }
            File[] files = folder.listFiles();
            for (File file : files) {
                // Matching is on the file name, not the path. An empty text matches every name, so
                // nothing is deleted in that case.
                if (!file.getName().contains(text)) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Timber.e(e, "");
        }
    }

    public void deleteFilesMatching(String text, String folder) {
        try {
            File mFile = new File(folder);
            if (!mFile.isDirectory()) {
                return;
            }
            File[] files = mFile.listFiles();
            for (File file : files) {
                // An empty text matches every name, so every entry in the folder is deleted.
                if (file.getName().contains(text)) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Timber.e(e, "");
        }
    }

    public void clearDirectory(String folder) {
        try {
            File mFile = new File(folder);
            if (!mFile.isDirectory()) {
                return;
            }
            File[] files = mFile.listFiles();
            // Only top-level entries are removed; File.delete fails on a non-empty subfolder, and
            // that result is not checked.
            for (File file : files) {

                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public void clearDirectory(final File directory) {
        // Null, a missing path and a plain file all return without doing anything.
        if (directory == null) {
            return;
        }
        try {

            if (!directory.isDirectory()) {
                return;
            }

            if (!directory.isDirectory()) {
                return;
            }
            for (File file : directory.listFiles()) {
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }


    public boolean hasFileContaining(String text, String folder) {
        boolean found = false;
        try {
            File mFile = new File(folder);
            if (!mFile.isDirectory()) {
                return false;
            }
            File[] files = mFile.listFiles();
            for (File file : files) {
                if (file.getName().contains(text)) {
                    // Returns at the first match; a missing folder, a non-folder or any error
                    // gives false.
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return found;
    }

    public File findFileContaining(File folder, String text) {
        File f = null;
        try {
            if (!folder.isDirectory()) {
                // The exception is logged below and null is returned, as it is when nothing
                // matches.
                throw new Exception("Param 1 Must be directory");
            }
            File[] files = folder.listFiles();
            // The match returned is the first in listFiles order, which the platform does not
            // define, so with several matches any one may come back.
            for (File file : files) {
                if (file.getName().contains(text)) {
                    return file;
                }
            }
        } catch (Exception e) {
            Timber.e(e, "");
        }
        return f;
    }

    public ArrayList<String> listPathsContaining(File folder, String text) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            if (!folder.isDirectory()) {
                // A non-folder gives an empty list without logging; an error partway through logs
                // and returns whatever was collected so far.
                return list;
            }
            File[] files = folder.listFiles();
            for (File file : files) {
                if (file.getName().contains(text)) {
                    list.add(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            Timber.e(e, "");
        }
        return list;
    }
}
