/*
 * Asks the system media scanner to index one file so it shows up in the gallery. startScan opens a
 * MediaScannerConnection, onMediaScannerConnected submits the stored path with a MIME type based
 * on its extension, and onScanCompleted disconnects.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    Context context;

    MediaScannerConnection connection;
    String path;

    private static String TAG = "MediaScanner";

    public MediaScanner(Context c) {
        context = c;
    }

    // Scans the file in either case
    public void startScan(String path) {

        this.path = path;

        // A second startScan closes the earlier connection and replaces the stored path, so one
        // instance handles one pending scan.
        if (connection != null) {
            connection.disconnect();
        }
        try {
            connection = new MediaScannerConnection(context, this);
            connection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Scanning for gallery");
    }

    // Required function to implement the MediaScannerConnectionClient
    @Override
    public void onMediaScannerConnected() {

        try {
            connection
                    .scanFile(path, getMimeType(path));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // Required function to implement the MediaScannerConnectionClient
    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Looks up the type from the path's extension. It returns null when the extension is empty or
     * unknown, and scanFile then gets null as the type.
     */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimetype = null;
        if (extension != null) {
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimetype;
    }
}
