package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class UriUtils {

    public static class FailedToGetPathException extends Exception{
        public FailedToGetPathException(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }

    /**
     * Reads the DATA column from the provider. When the resolver returns no cursor, the URI's own
     * path is used instead. An IllegalArgumentException, such as a missing DATA column, is wrapped
     * in FailedToGetPathException, and the cursor is closed on every path.
     */
    public static String getFilePathFromUri(Context mContext, Uri mUri) throws FailedToGetPathException {
        Cursor cursor = null;

        try {
            final String[] column = { MediaStore.Images.Media.DATA };
            final String sel = null;
            final String[] selArgs = null;
            cursor = mContext.getContentResolver().query(mUri,
                    column, sel, selArgs, null);
            String value = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst())
                    value = cursor.getString(columnIndex);
            } else {
                value = mUri.getPath();
            }
            return value;
        } catch (final IllegalArgumentException e) {
            throw new FailedToGetPathException("Could not get path for " + mUri.toString(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The path of the uri's content: the provider's DATA column or the uri's own path. A provider
     * that gives no path (a FileProvider, say) has its content copied into a cache file.
     */
    public static String getPath(Context context, Uri uri) throws IOException {
        try {
            String path = getFilePathFromUri(context, uri);
            if (path != null) return path;
        } catch (FailedToGetPathException e) {
            // no DATA column
        }
        return ImageFileUtils.saveUri(context, uri);
    }

    // MIME type from the content provider, else the upper-cased last 3 characters of the path
    public static String getUriFileType(Context context, Uri mUri) {
        String type = context.getContentResolver().getType(mUri);
        if (type == null) {
            String path = mUri.getPath();
            int len = path.length();
            // Takes the last three characters of the path, so "/x/clip.mp4" gives "MP4".
            type = path.substring(len-3, len).toUpperCase();
        }
        return type;
    }
}
