/*
 * Inspects media with MediaExtractor and MediaCodecList. It finds the MIME type of a source's
 * first video track, checks whether its audio tracks fall in a small accepted set, ranks decoder
 * names to try for a MIME type, and builds a preference key for a chosen codec.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MimeTypeUtils {


    /**
     * Returns the MIME type of the first track that starts with video/. It returns null when there
     * is no such track or the source cannot be opened, and the finally block releases the
     * extractor on every path.
     */
    public static String getVideoMimeType(Context context, Uri uri) {
        MediaFormat format = null;
        MediaExtractor extractor = null;
        String mime = null;
        try {
            extractor = new MediaExtractor();
            Map<java.lang.String, java.lang.String> headers = new HashMap<String, String>();

            extractor.setDataSource(context, uri, headers);

            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                format = extractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    return format.getString(MediaFormat.KEY_MIME);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
        return null;
    }

    /**
     * The list is built in up to three passes over every codec, and each pass keeps names
     * containing "dec" whose supported types include mime, ignoring case. With fallback false and
     * sdkInt of 6 or less, the order is: names with neither "sw" nor "google", then names with
     * "google", then names with "sw". With fallback true, that first group is appended last, and
     * only when the other passes found nothing. With sdkInt above 6, only the "google" and "sw"
     * passes run. A name containing both "google" and "sw" is listed twice.
     */
    public static ArrayList<String> findDecoderNames(String mime, int sdkInt, boolean fallback) {
        int numCodecs = MediaCodecList.getCodecCount();
        ArrayList<String> decoderMimetypes = new ArrayList<>();
        Log.d("Codec finder", "Device manufacturer " + Build.MANUFACTURER);

        // just get everything marked as device
        if (!fallback && sdkInt <= 6) {
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                String[] types = codecInfo.getSupportedTypes();

                Log.d("PPP - Codec Utils", "Full list codec name: " + codecInfo.getName());
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mime) && codecInfo.getName().toLowerCase().contains("dec")
                            && !codecInfo.getName().toLowerCase().contains("sw")
                            && !codecInfo.getName().toLowerCase().contains("google")) {
                        decoderMimetypes.add(codecInfo.getName());
                        Log.d("PPP - Codec Utils", "Trying name: " + codecInfo.getName());
                    }

                }

            }
        }


        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String[] types = codecInfo.getSupportedTypes();

            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime) && codecInfo.getName().toLowerCase().contains("dec")
                        && codecInfo.getName().toLowerCase().contains("google")
                        ) {
                    Log.d("PPP - Codec Utils", "Trying name: " + codecInfo.getName());
                    decoderMimetypes.add(codecInfo.getName());
                }

            }
        }

        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String[] types = codecInfo.getSupportedTypes();

            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime) && codecInfo.getName().toLowerCase().contains("dec")
                        && codecInfo.getName().toLowerCase().contains("sw")
                        ) {
                    Log.d("PPP - Codec Utils", "Trying name: " + codecInfo.getName());
                    decoderMimetypes.add(codecInfo.getName());
                }

            }
        }

        // The first group is used here only as a last resort. It is reached when no "google" or
        // "sw" decoder matched.
        if (fallback && decoderMimetypes.size() <= 0 && sdkInt <= 6) {
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                String[] types = codecInfo.getSupportedTypes();

                Log.d("PPP - Codec Utils", "Full list codec name: " + codecInfo.getName());
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mime) && codecInfo.getName().toLowerCase().contains("dec")
                            && !codecInfo.getName().toLowerCase().contains("sw")
                            && !codecInfo.getName().toLowerCase().contains("google")) {
                        decoderMimetypes.add(codecInfo.getName());
                        Log.d("PPP - Codec Utils", "Trying name: " + codecInfo.getName());
                    }

                }

            }
        }

        // On these devices move the Samsung AVC decoder to the front of the list.
        int size = decoderMimetypes.size();
        // This swaps rather than shifts, so [A, B, OMX.SEC.AVC.Decoder] becomes
        // [OMX.SEC.AVC.Decoder, B, A]. Only the first match is moved.
        for (int i = 0; i < size; i++) {
            if (UIUtils.isGalaxyNote2Family() && decoderMimetypes.get(i).equalsIgnoreCase("OMX.SEC.AVC.Decoder")) {
                Collections.swap(decoderMimetypes, 0, i);
                break;
            }
        }
        return decoderMimetypes;
    }

    /**
     * Slashes become underscores and spaces are dropped, so "video/avc" gives
     * "key_prefered_codec_video_avc".
     */
    public static String getPreferredCodecKey(String mime) {
        return "key_prefered_codec_" + mime.replace("/", "_").replace(" ", "");
    }

    /**
     * Returns false only when some audio track has a type other than AAC, audio/3gpp or
     * audio/amr-wb. Video tracks and other non-audio tracks are skipped, so a file with no audio
     * returns true. A source that cannot be read also returns true, because the catch block falls
     * through to the final return.
     */
    public static boolean hasOnlySupportedAudio(Context context, Uri uri) {
        MediaFormat format = null;
        MediaExtractor extractor = null;
        String mime = null;
        try {
            extractor = new MediaExtractor();
            Map<java.lang.String, java.lang.String> headers = new HashMap<String, String>();

            extractor.setDataSource(context, uri, headers);

            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                format = extractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    continue;
                }
                if (mime.startsWith("audio/")) {
                    if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                        continue;
                    }
                    if (mime.equals("audio/3gpp")) {
                        continue;
                    }
                    if (mime.equals("audio/amr-wb")) {
                        continue;
                    }

                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
        return true;
    }
}
