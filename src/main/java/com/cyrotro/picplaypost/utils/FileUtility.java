/*
 * Static helpers that locate or create the app's folder under the external storage root and write
 * a Bitmap to a file. Both report failure by logging and returning null, instead of throwing.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtility {
    /**
     * Builds <external root>/Android/data/<package>, creates it if missing, and returns null on
     * any exception, including when the path exists but is not a directory.
     */
    private static File getAppExternalDirectory(Context context){
        File file = null;
        try {
            String path = Environment.getExternalStorageDirectory().getPath();
            path += "/Android/data/" + context.getPackageName();
            file = new File(path);
            if(!file.exists())
                file.mkdirs();

            if(!file.isDirectory())
                throw new Exception("Exception Not a directory.");
        } catch (Exception ex){
            Log.e(FileUtility.class.getSimpleName(), ex.getMessage());
            return null;
        }

        return file;
    }

    public static String getAppExternalPath(Context context){
        File path = FileUtility.getAppExternalDirectory(context);
        // Returns an empty string instead of null when the directory could not be obtained.
        return path != null ? path.getAbsolutePath() : "";
    }

    public static File saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format){
        // A recycled bitmap cannot be compressed, so it returns null before any file is opened.
        if(bitmap.isRecycled()) return null;

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // Quality 100 is the maximum; lossless formats such as PNG ignore it.
            if(!bitmap.compress(format, 100, outputStream))
                throw new IOException("Exception Bitmap compress failed.");
        } catch (Exception ex){
            Log.e(FileUtility.class.getSimpleName(), ex.getMessage());
            return null;
        } finally {
            // The stream is closed whether compression succeeded or failed, and any error while
            // closing is only logged.
            try {
                if(outputStream != null) {
                    outputStream.close();
                    outputStream.flush();
                }
            } catch (IOException ex){
                Log.e(FileUtility.class.getSimpleName(), ex.getMessage());
            }
        }

        // The file is returned only when opening and compressing succeeded; failures return null.
        return file;
    }
}
