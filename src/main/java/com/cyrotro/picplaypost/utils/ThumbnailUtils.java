/*
 * Grabs the video frame nearest a given second and scales it to a thumbnail of thumbnailSize,
 * freeing the full-size frame.
 */
package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

public class ThumbnailUtils {
    /**
     * Public and not final, so any caller can change the thumbnail size used in later calls.
     */
    public static int thumbnailSize = 100;

    public static Bitmap extractThumbnail(MediaMetadataRetriever media, final int atSecond) {
        long startTime = System.currentTimeMillis();
        // getFrameAtTime expects microseconds
        Bitmap bitmap = media.getFrameAtTime(atSecond * 1000000L);
        if(bitmap == null){
            return null;
        }
        Bitmap retData = BitmapUtils.scaleBitmap(bitmap, thumbnailSize);
        if(!bitmap.isRecycled()){
            // The full-size frame is no longer needed once the scaled copy exists.
            bitmap.recycle();
        }
        if(retData == null){
            return null;
        }
        long processingTime = System.currentTimeMillis() - startTime;
        Log.d("PPP", "Thumbnail " + atSecond + "created in: " + processingTime + " ms");
        return retData;
    }
}
