/*
 * Finds the first decoder on the device that can actually decode a given video. findDecodableCodec
 * opens the content in a MediaExtractor and, for each video track, walks the decoder names listed
 * for its MIME type. It creates, configures and starts each decoder in turn and pumps samples
 * until the first output frame or the end of the stream. The first decoder that yields a frame
 * with a non-negative timestamp is returned by name, and the others are stopped and released. The
 * methods share the codec, extractor, buffers and the endOfStream and decoderStarted flags, so
 * they run in the order configure, startDecoder, repeated pumpDecoder, stopDecoder, release.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaCodecFinder {

    protected String tag = MediaCodecFinder.class.getSimpleName();
    private MediaExtractor extractor;
	private MediaCodec codec = null;
	/**
	 * Set by pumpDecoder when the input runs out or a dequeue throws; once true, startDecoder does
	 * nothing and the frame loop ends.
	 */
	boolean endOfStream = false;
	boolean decoderStarted = false;
	/**
	 * Nothing here assigns it, so the pacing check in pumpDecoder compares frame times with the
	 * raw wall clock.
	 */
	long startTimeMs = 0;

	ByteBuffer[] inputBuffers;

	MediaFormat trackFormat;

    private Object lock = new Object();
    final long timeout = 30000;

    /**
     * Allocated in startDecoder and filled by each dequeueOutputBuffer; pumpDecoder returns this
     * same object, so its contents change on the next call.
     */
    MediaCodec.BufferInfo bufferInfo;

    public String findDecodableCodec(Context context, Uri uri ){

        extractor = new MediaExtractor();
            try {
                // A failed open is only logged; the loop then runs over whatever tracks the
                // extractor reports.
                extractor.setDataSource(context, uri, new HashMap());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Go through the video tracks in the stream and try their decoders.
            String finalCodec = null;
            boolean foundVideoInfo = false;


            // The track loop stops once any decoder has produced a frame.
            for (int i = 0; i < extractor.getTrackCount () && !foundVideoInfo; i++) {
                trackFormat = extractor.getTrackFormat (i);
                String mime = trackFormat.getString (MediaFormat.KEY_MIME);

                if (mime.startsWith ("video/")) {
                    // The extractor is rewound before each candidate decoder, so each one reads
                    // from the start of the track.
                    extractor.selectTrack (i);

                    // Get a list of supported decoders for this video format
                    ArrayList<String> infos = MimeTypeUtils.findDecoderNames ( mime, 0, false );
                    // Each candidate starts with decoderStarted cleared and the extractor rewound,
                    // so a previous attempt cannot make startDecoder skip or leave sample reading
                    // partway through the track.
                    for ( int k = 0; k < infos.size(); k++ ) {
                        String name = infos.get(k);
                        decoderStarted = false;
                        extractor.seekTo ( 0, MediaExtractor.SEEK_TO_CLOSEST_SYNC );
                        try {
                            codec = MediaCodec.createByCodecName ( name );
                            MediaCodecInfo ci = codec.getCodecInfo ();
                            Log.d ( tag, "Loaded decoder: " + name+ " Info: " + ci.getName() );
                        } catch (Exception e) {
                            // Names that cannot be instantiated are skipped; no codec was created,
                            // so nothing needs releasing.
                            continue;
                        }

                        try {
                            // No output surface is given, so decoded frames stay in codec buffers.
                            codec.configure ( trackFormat, null, null, 0);
                        } catch (Exception e) {
                            Log.d ( tag, "Configure failed");
                            if (codec != null)
                                codec.release ();

                            codec = null;
                            foundVideoInfo = false;
                            continue;
                        }

                        MediaCodec.BufferInfo frameInfo = null;
                        try {
                            // startDecoder returns without starting anything when endOfStream is
                            // already set.
                            startDecoder ();
                        } catch (Exception e) {
                            try {
                                codec.stop ();
                            } catch (Exception ignored) {
                            }
                            codec.release ();
                            codec = null;
                            Log.d( tag, "Start decoder failed");
                            continue;
                        }

                        // Try decoding the first video frame
                        try {
                            // Each pump waits up to 30 ms for an input buffer and 30 ms for
                            // output, since the timeouts are in microseconds; a decoder that never
                            // emits a frame keeps looping until all samples are queued and
                            // endOfStream is set.
                            while (frameInfo == null && !endOfStream)
                            {
                                frameInfo = pumpDecoder (); // Let the decoder work on the input data
                                Log.d(tag, "Retvalue is " + frameInfo);
                                if (frameInfo != null) {
                                    Log.d(tag, "Presentation time " + frameInfo.presentationTimeUs);
                                    // A frame decoded in the same pump that queued the last sample
                                    // is not counted, because endOfStream is already true by then.
                                    if (frameInfo.presentationTimeUs >= 0 && !endOfStream)
                                        foundVideoInfo = true;
                                }
                            }

                            // No usable frame was decoded, so this codec is rejected.
                            // The flag is cleared so the next candidate can run.
                            if(!foundVideoInfo) {
                                // Resetting endOfStream lets the next candidate start; without it
                                // startDecoder would return at once.
                                endOfStream = false;
                                codec.stop();
                                codec.release();
                                codec = null;
                                bufferInfo = null;
                                foundVideoInfo = false;
                            }

                        } catch (Exception e) {
                            // A throw while pumping stops and drops this codec, and the next
                            // candidate is tried.
                            codec.stop ();
                            codec.release ();
                            codec = null;
                            Log.d ( tag, "Decode first frame failed");
                        }

                        if (foundVideoInfo) {
                            // The codec works, stop trying others
                            stopDecoder ();
                            synchronized (lock) {
                                Log.d(tag, "Selected final codec " + name);
                                finalCodec = name;
                                // The break leaves the decoder loop; the track loop then ends
                                // as well.
                                break;
                            }
                        }
                    }
                }

            }        // for tracks
            // Runs whether or not a decoder was found, freeing the extractor and any codec still
            // held.
            release();

            if (!foundVideoInfo) {
                Log.e(tag, "Can't find video info!");
                return null;
            }

            return finalCodec;
	}


    public void startDecoder() {
        // Does nothing without a configured codec, at end of stream, or when the decoder has
        // already started, so repeated calls start the codec at most once.
        if ( codec == null || endOfStream )
            return ;

        if ( decoderStarted)
            return;

        synchronized (lock) {

            Log.d ( tag, "STARTING decoder ... ");
            codec.start ();
            // Input buffers are fetched once after start; pumpDecoder indexes this array with the
            // index that dequeueInputBuffer returns.
            inputBuffers = codec.getInputBuffers ();
            bufferInfo = new MediaCodec.BufferInfo ();
            decoderStarted = true;

        }
    }

    public void stopDecoder() {
        if ( codec == null || !decoderStarted)
            return ;
        synchronized ( lock ) {

            Log.d ( tag, "STOPPING decoder ... ");
            try {
                // The flush discards queued input and pending output before stop; a flush failure
                // is only printed, and stop still runs.
                codec.flush ();
            } catch ( Exception e ) {
                e.printStackTrace ();
            }
            decoderStarted = false;
            codec.stop ();
        }
    }


    public MediaCodec.BufferInfo pumpDecoder() {
        if ( codec == null )
            return null;

        // Dont change buffers before time
        if(bufferInfo != null && bufferInfo.presentationTimeUs/1000 > System.currentTimeMillis() - startTimeMs)
            return null;

        synchronized (lock) {

            if ( !decoderStarted )
                return null;

            // Try to give the decoder an input buffer
            int inputBufIndex;
            try {
                // A throw here or at the output dequeue marks the stream as ended, so the caller's
                // loop stops.
                inputBufIndex = codec.dequeueInputBuffer( 30000 );
            } catch (Exception e) {
                endOfStream = true;
                return null;
            }
            if ( inputBufIndex >= 0 ) {
                ByteBuffer dstBuf = inputBuffers[ inputBufIndex ];
                int sampleSize = extractor.readSampleData ( dstBuf, 0 );

                // A negative size means no samples are left, so an empty buffer carrying the
                // end-of-stream flag is queued to let the decoder drain.
                if ( sampleSize < 0 ) {
                    Log.d ( tag, "InputBuffer BUFFER_FLAG_END_OF_STREAM" );
                    codec.queueInputBuffer ( inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM );

                    endOfStream = true;
                } else {
                    // The sample's own timestamp is passed on, and the extractor advances only
                    // after the sample has been queued.
                    codec.queueInputBuffer ( inputBufIndex, 0, sampleSize, extractor.getSampleTime (), 0 );
                    extractor.advance ();
                }
            }

            // Get decoder output
            int outputBufIndex;
            try {

                outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 30000 );
            } catch (Exception e) {
                endOfStream = true;
                return null;
            }

            // The three INFO codes are status signals without a frame and fall through to the
            // end-of-stream check; any other value is a real buffer index.
            switch ( outputBufIndex ) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(tag, "DECODER: INFO_OUTPUT_BUFFERS_CHANGED");
                break;

            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat outputFormat = codec.getOutputFormat ();
                Log.d(tag, "DECODER: New format " + outputFormat);
                break;

            case MediaCodec.INFO_TRY_AGAIN_LATER:
                Log.d(tag, "DECODER: dequeueOutputBuffer timed out!");
                break;

            default:
                // Give the buffer back to the codec to display
                try {
                    // The buffer is released with render set to true; a failure is only logged,
                    // and the frame is still reported through bufferInfo.
                    codec.releaseOutputBuffer(outputBufIndex, true);
                } catch (Exception e) {
                    Log.d ( tag, "Frame not complete");
                }
                return bufferInfo;
            }

            // The flags checked here are whatever the last dequeue left in bufferInfo.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(tag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                endOfStream = true;
            }
            return null;
        }
    }

    /**
     * Each field is set to null after it is freed, so a second call skips whatever is already
     * gone.
     */
    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        inputBuffers = null;
        bufferInfo = null;
    }
}
