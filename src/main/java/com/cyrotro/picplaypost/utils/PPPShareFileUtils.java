/*
 * Builds file paths in a PicPlayPost folder at the root of external storage, creating the folder
 * when it is missing. Video export works in two steps: prepareVideoTempPath clears the old final
 * file and hands out a temp path, and after that temp file is written, finalizeVideoPath renames
 * it to the final name. The timestamped paths have one-second resolution, so two calls within the
 * same second give the same path.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PPPShareFileUtils {

    public static String getSharePhotoPath(Context context) {
        String path = Environment.getExternalStorageDirectory().toString();
        File pppDir = new File(path + "/PicPlayPost");
        if (!pppDir.exists()) {
            pppDir.mkdirs();
        }
        // The name is fixed, so every share writes over the photo from the previous share.
        return pppDir.getAbsolutePath() + "/PicPlayPostPhoto.jpeg";
    }

    public static String createTimestampedVideoPath() {
        String path = Environment.getExternalStorageDirectory().toString();
        File pppDir = new File(path + "/PicPlayPost");
        if (!pppDir.exists()) {
            pppDir.mkdirs();
        }
        // The pattern yields names of the form PicPlayPost_yyyyMMdd_HH_mm_ss.mp4, using the
        // device's local time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        Date currTime = new Date(System.currentTimeMillis());
        String datestamp = sdf.format(currTime);
        return pppDir.getAbsolutePath() + "/PicPlayPost_" + datestamp + ".mp4";
    }

    /**
     * A new name for each photo saved to the gallery, stamped like the videos'.
     */
    public static String createTimestampedPhotoPath() {
        // Same folder and stamp as createTimestampedVideoPath, but with a .jpg extension, so a
        // photo and a video made in the same second still get different names.
        String path = Environment.getExternalStorageDirectory().toString();
        File pppDir = new File(path + "/PicPlayPost");
        if (!pppDir.exists()) {
            pppDir.mkdirs();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        String datestamp = sdf.format(new Date(System.currentTimeMillis()));
        return pppDir.getAbsolutePath() + "/PicPlayPost_" + datestamp + ".jpg";
    }

    public static String prepareVideoTempPath() {
        String path = Environment.getExternalStorageDirectory().toString();
        File pppDir = new File(path + "/PicPlayPost");
        if (!pppDir.exists()) {
            pppDir.mkdirs();
        }
        String cachedFile = pppDir.getAbsolutePath() + "/PicPlayPostVideo.mp4";
        File cached = new File(cachedFile);
        // Removes the previous finished video before the new one is rendered, so the finished file
        // and the temp file never both exist from different runs.
        if (cached.exists()) {
            cached.delete();
        }
        return pppDir.getAbsolutePath() + "/PicPlayPostVideoTemp.mp4";
    }

    public static String finalizeVideoPath() {
        String path = Environment.getExternalStorageDirectory().toString();
        File pppDir = new File(path + "/PicPlayPost");
        if (!pppDir.exists()) {
            // Null means there is nothing to finalize: the folder is missing, the temp file is
            // missing, or the old finished file could not be deleted.
            return null;
        }
        String cachedFile = pppDir.getAbsolutePath() + "/PicPlayPostVideoTemp.mp4";
        File cached = new File(cachedFile);
        if (!cached.exists()) {
            return null;
        }
        String finishedFile = pppDir.getAbsolutePath() + "/PicPlayPostVideo.mp4";
        File finished = new File(finishedFile);
        if (finished.exists()) {
            if (!finished.delete()) {
                return null;
            }
        }
        // The temp file is moved rather than copied, so a second call without a new render finds
        // no temp file and returns null.
        cached.renameTo(finished);
        return finished.getAbsolutePath();
    }
}
