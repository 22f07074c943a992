/*
 * Reads a video's size, rotation, bitrate, MIME type and duration into an ImportVideoInfo, and
 * asks FrameUtils for a target frame size matching the displayed aspect ratio. It also checks that
 * a frame can be decoded and that the audio is supported, and formats a second count as mm:ss. On
 * API 17 and later, rotation comes from metadata. Older releases prepare a MediaPlayer and poll
 * for up to about a second for its size callback. Both retriever-based methods release the
 * retriever in finally.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;

import java.io.IOException;

public class VideoUtils {
    protected static final String logTag = VideoUtils.class.getName();

    /** The height of a shared video; low-end devices are held at P480. */
    public enum VIDEORESOLUTION {
        P480
    }

    private static float maxWidth = 480;
    private static float maxHeight = 416;

    /**
     * Width, height, rotation and duration are parsed without guards. If any of them is missing,
     * Integer.parseInt or Long.parseLong throws NumberFormatException, an unchecked exception, out
     * of this method after the retriever is released.
     */
    public static ImportVideoInfo readVideoInfo(Context context, Uri uri) throws IOException{

        ImportVideoInfo info = new ImportVideoInfo();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        retriever.setDataSource(context, uri);

        info.setWidth(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
        info.setHeight(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));

        // The rotation metadata key exists from API 17 (JELLY_BEAN_MR1) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            info.setRotation(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
        } else {
            // -1 marks rotation as not yet known; the polling loop below waits on this value.
            info.setRotation(-1);
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(context, uri);
                mp.prepare();

                // A portrait-shaped callback size whose width differs from the metadata width is
                // taken as a 90° rotation, and the callback's dimensions replace the stored ones.
                // Every other case sets rotation to 0.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
                        if (videoWidth < videoHeight) {
                            if (info.getWidth() != videoWidth) {
                                info.setRotation(90);
                                info.setHeight(videoHeight);
                                info.setWidth(videoWidth);
                            } else {
                                info.setRotation(0);
                            }
                        } else {
                            info.setRotation(0);
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        // Wait for mp.setOnVideoSizeChangedListener() to finish
            int count = 0;
            // Polls every 200 ms, at most five times. On the fifth pass rotation is forced to 0,
            // so it never leaves this loop as -1, even when preparing the player failed.
            while (info.getRotation() == -1 && count < 5) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (++count == 5)
                    info.setRotation(0);
            }
            mp.release();
        }

        Log.d("FrameThumbnail", "Import video: " + info.getWidth() + " X " + info.getHeight());

        // Calculate the optimal setting for video
        int width, height;
        // For 90 and 270 the stored sizes are swapped so the ratio describes the video as
        // displayed. For example, 1920x1080 rotated 90 gives width 1080, height 1920, ratio
        // 0.5625.
        if ( info.getRotation() == 90 ||  info.getRotation() == 270 ) {
            width =  info.getHeight();
            height =  info.getWidth();
        } else {
            width =  info.getWidth();
            height =  info.getHeight();
        }

        Math.min(width, height);
     // video has already been rotated in the previous step
        float videoRatio = (float) width / height;

        float scale = 1.0f;

        int w = FrameUtils.getWidthForRatio(context, videoRatio);
        int h = FrameUtils.getHeightForRatio(context, videoRatio);
        info.setTrimWidth(w);
        info.setTrimHeight(h);
        info.setScale(scale);


        Log.d("FrameThumbnail", "Scaled Import video: " + info.getTrimWidth() + " X " + info.getTrimHeight());

        try {
            // Bitrate is optional: a missing or unparseable value is logged, and info keeps
            // whatever bitrate it already held.
            info.setBitrate(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        info.setMimeType(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        info.setDurationMs(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));

        } finally {
            retriever.release();
        }

        return info;

    }

    public static class NoFrameFoundException extends Exception {
        private NoFrameFoundException () { }
        /**
         * The constructors are private, so only VideoUtils can create this exception.
         */
        private NoFrameFoundException(String errMsg) { super(errMsg); }
    }

    /*
     ** Checks whether a frame can be read from the file
     ** Throws NoFrameFoundException if it can not
     */

    public static boolean canReadFrame(Context context, Uri inUri) throws NoFrameFoundException, IOException {

        // The method either returns true or throws; it never returns false.
        Bitmap frame = null;
        String exceptionMsg = "";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try{
        retriever.setDataSource(context, inUri);
            // If this first decodable frame exists and the audio is supported, no second attempt
            // is made.
            frame = retriever.getFrameAtTime();
            if (null != frame && MimeTypeUtils.hasOnlySupportedAudio(context, inUri) ) {
                return true;
            }
            // Otherwise it retries with the sync frame at or after time 0.
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);

        }catch (Exception ex){
            // Any failure is swallowed here and only its message is kept, so the exception thrown
            // below carries it; the message may be empty.
            exceptionMsg = ex.getMessage();
            Log.i("PPP", "File Metadata Retreiver " + ex.getMessage());
        }finally {
            retriever.release();
        }

        if (null == frame) {
            // Rethrow a new exception from here
            throw new NoFrameFoundException(exceptionMsg);
        }

        // A frame was found, so the only remaining failure is unsupported audio, reported without
        // a message.
        if (MimeTypeUtils.hasOnlySupportedAudio(context, inUri)) {
            return true;
        } else {
            throw new NoFrameFoundException();
        }
    }

    /**
     * Takes seconds and returns "mm:ss" with a leading "-" for negatives. For example, -75 gives
     * "-01:15" and 3600 gives "60:00", because minutes are never rolled into hours.
     */
    public static String formatDuration(int duration) {


        String sign = "";
        if (duration < 0) {
            sign = "-";
            duration = -duration;
        }
        int min = duration / 60;
        int sec = duration % 60;

        return sign + ((min > 9) ? "" + min : "0" + min) + ":"
                + ((sec > 9) ? "" + sec : "0" + sec);
    }

}
