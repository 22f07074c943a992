/*
 * Static helpers for the app's media work: fixed working folders under external storage, byte
 * copies from files, assets and content URIs, emptying those folders, formatting durations,
 * scanning a command's output for stream 0:1, and checking audio channel counts. createDirectories
 * must run before anything writes into the folders, because the copy helpers create no folders and
 * the clear helpers do nothing when a folder is missing.
 */
package com.cyrotro.picplaypost.compat;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.utils.UriUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class KUtils {
    /**
     * Each path is built once at class load from the external storage root; appDataDir and
     * videoFramesDir end with a slash, audiosDir and tempAudiosDir do not, so a name appended
     * directly to the latter joins their last segment.
     */
    public static final String appDataDir = Environment.getExternalStorageDirectory() + "/Android/data/com.cyrotro.picplaypost/";
    public static final String videoFramesDir = Environment.getExternalStorageDirectory() + "/Android/data/com.cyrotro.picplaypost/videoFrames/";
    public static final String audiosDir = Environment.getExternalStorageDirectory() + "/Android/data/com.cyrotro.picplaypost/audios";
    public static final String tempAudiosDir = Environment.getExternalStorageDirectory() + "/Android/data/com.cyrotro.picplaypost/tempAudios";

    public static boolean debugLogging = true;

    /**
     * Creates or truncates dst, then copies in 1024-byte chunks until read reports end of stream.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Minutes are not wrapped into hours, and seconds are what is left after whole minutes: 125000
     * ms gives 2 and 125-120=5, so "02:05"; 3725000 ms gives "62:05".
     */
    public static String formatDuration(long millis)
    {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Runs the command and checks whether its output, standard error merged into standard output,
     * lists a stream numbered 0:1.
     */
    public static boolean runCommandCheckStream(String[] cmd)
    {
        Process mProcess = null;
        try {
            mProcess = new ProcessBuilder(cmd).redirectErrorStream(true).start();

            BufferedReader output = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));

            char[] buffer = new char[4096];
            StringBuffer sb = new StringBuffer();
            int read;

            // Standard error comes through standard output, so this read drains both and the
            // child never blocks on a full pipe.
            while((read = output.read(buffer)) > 0)
                sb.append(buffer, 0, read);

            mProcess.waitFor();
            output.close();


            String log_output_stream = sb.toString();

            Log.d("KUtils", log_output_stream);

            // An empty output counts as a match, so a command that prints nothing yields true.
            if(log_output_stream.contentEquals("")) return true;


            // Otherwise true only when the text contains the "Stream #0:1:" marker.
            return log_output_stream.contains("Stream #0:1:");

        } catch (IOException e) {
            // Both checked failures are rethrown unchecked, so callers get a RuntimeException
            // rather than false.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            if (mProcess != null) {
                // Runs on every exit path, success or exception.
                mProcess.destroy();
            }
        }
    }

    // delete all files in the video frames directory
    public static void clearVideoFrames()
    {
        // Deletes only direct entries; File.delete leaves a non-empty subfolder in place and its
        // false result is ignored.
        File f = new File(videoFramesDir);
        if(f.exists() && f.isDirectory())
        {
            String[] files = f.list();
            for (int i = 0; i < files.length; i++)
            {
                new File(f, files[i]).delete();

            }
        }
    }

    public static void clearTempAudio()
    {
        // Deletes the mixed output file first, then empties tempAudiosDir the same single-level
        // way; audiosDir itself is left alone.
        File f = new File(audiosDir + "mixed.aac");
        if(f.exists())
        {
            // first, delete the old mixed.aac
            f.delete();
        }

        // clear temp audios
        f = new File(tempAudiosDir);
        if(f.exists() && f.isDirectory())
        {
            String[] files = f.list();
            for (int i = 0; i < files.length; i++)
            {
                new File(f, files[i]).delete();

            }
        }
    }

    public static void clearAudios()
    {
        // Same single-level deletion as clearVideoFrames, applied to audiosDir.
        File f = new File(audiosDir);
        if(f.exists() && f.isDirectory())
        {
            String[] files = f.list();
            for (int i = 0; i < files.length; i++)
            {
                new File(f, files[i]).delete();

            }
        }
    }

    public static void copyAssetToFiles(Context context, String srcPath, String dstPath)
    {
        context.getAssets();
        try {
            InputStream src = context.getAssets().open(srcPath);
            // The destination lies in the app's internal files folder, and no subfolder named in
            // dstPath is created.
            String pathFile = context.getFilesDir().getPath() + "/" + dstPath;

            OutputStream out = new FileOutputStream(pathFile);
            byte[] buffer = new byte[4096];
            int nread;
            while ((nread = src.read(buffer)) != -1)
            {
                out.write(buffer, 0, nread);
            }

            src.close();
            out.flush();
            out.close();

        } catch (Exception e) {
            // Any failure, including a missing asset, is only logged, so the caller cannot tell
            // whether the copy happened.
            Log.e("KUtils", e.getMessage());
        }
    }

    /**
     * mkdir makes only the last path component, so appDataDir is made before the three folders
     * inside it; results are ignored, so a failure shows up only when something later writes
     * there.
     */
    public static void createDirectories()
    {
        File f = new File(appDataDir);

        if(!f.exists())
        {
            f.mkdir();
        }

        f = new File(audiosDir);

        if(!f.exists())
        {
            f.mkdir();
        }

        f = new File(videoFramesDir);

        if(!f.exists())
        {
            f.mkdir();
        }

        f = new File(tempAudiosDir);

        if(!f.exists())
        {
            f.mkdir();
        }
    }

    public static String resolveSongPath(final Uri songUri, Context context, SongInfo song){

        String path = null;
        try {
            // The direct-path lookup uses song.getUri(), while the fallback copy reads songUri; a
            // lookup failure is printed and falls through to the copy.
            path = UriUtils.getFilePathFromUri(context, song.getUri());
        } catch (UriUtils.FailedToGetPathException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // A null or empty path leads to copying the content into one fixed temp file, overwritten
        // on each call.
        if (TextUtils.isEmpty(path)) {
            try {

                InputStream input = context.getContentResolver().openInputStream(songUri);

                OutputStream fos = new FileOutputStream(audiosDir + "temp.mp3");
                byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                input.close();
                fos.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }

            // This path is returned even when the copy threw, so the file may be missing or
            // partial.
            return audiosDir + "temp.mp3";
        }
        return path;
    }

    public static boolean hasMonoTrack(final Uri songUri, Context context)
    {
        // Scans tracks in order and returns true at the first audio track with exactly one
        // channel; audio tracks with other channel counts, files without audio and an IOException
        // all give false.
        MediaExtractor mediaExtractor = new MediaExtractor();

        try {
            mediaExtractor.setDataSource(context, songUri, null);

            for (int i = 0; i < mediaExtractor.getTrackCount(); i++)
            {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    int nchannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if(nchannels == 1) return true;
                }
            }
            return false;

        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }
}
