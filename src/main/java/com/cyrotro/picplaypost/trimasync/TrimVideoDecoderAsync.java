/*
 * Turns the trimmed range of the source into rendered frames for the encoder, one decodeFrame()
 * call at a time. The constructor opens the source and creates a decoder by codec name. start()
 * must come next and takes the encoder, because the output surface is built with that encoder
 * surface's EGL context. start() decodes from zero only until the output format is known, then
 * seeks to the trim start and flushes. Later calls share the extractor, the decoder and one reused
 * BufferInfo, and finished turns true at end of stream.
 */
package com.cyrotro.picplaypost.trimasync;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.compat.OutputSurfaceCompat;
import com.cyrotro.picplaypost.utils.MediaCodecFinder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Decodes the source video track onto an OutputSurfaceCompat between the trim start and end. It
 * shifts timestamps so that output starts near zero.
 */
public class TrimVideoDecoderAsync {
    protected String logTag = TrimVideoDecoderAsync.class.getSimpleName();
    private ImportVideoInfo videoInfo;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaFormat format;
    private OutputSurfaceCompat outputSurface;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    /**
     * Begin as the source size and are replaced by the decoder's reported size once its output
     * format arrives.
     */
    public int outputWidth;
    public int outputHeight;
    private boolean finished = false;
    /**
     * Once true, no further samples are fed; set after queuing the end-of-stream buffer or when
     * input dequeue throws.
     */
    private boolean inputEndOfStream = false;
    private boolean formatKnown = false;
    private final long timeoutUs = 20000;
    /**
     * Source time subtracted from output frames; while it is 0 and the trim start is positive,
     * decoded frames are dropped.
     */
    public long startTimeUs = 0;
    private int videoTrackIndex = -1;



    public TrimVideoDecoderAsync(Context context, ImportVideoInfo videoInfo) {
        this.videoInfo = videoInfo;

        // Prepare extractor and set source file
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, videoInfo.getVideoUri(), new HashMap<String, String>());
        } catch (IOException e) {
            throw new RuntimeException("Can't open the source video", e);
        }

        // Prepare decoder
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            // The loop does not stop at a match, so every video track is selected and the last
            // one's format, index and decoder are kept.
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                this.format = format;
                videoTrackIndex = i;
                extractor.selectTrack(i);
                MediaCodecFinder codecFinder = new MediaCodecFinder();
                try {
                    decoder = MediaCodec.createByCodecName(codecFinder.findDecodableCodec(context,videoInfo.getVideoUri()));
                } catch (IOException e) {
                    Log.e(logTag, e.getMessage());
                    throw new RuntimeException("Decoder creation failed", e);
                }
                decoder.getCodecInfo();

            }
        }

        // Reached with decoder null only when no track's MIME type begins with video/; the error
        // is just logged.
        if (decoder == null) {
            Log.e(logTag, "Can't find video info!");
            return;
        }


    }

    public void start(TrimVideoEncoderAsync encoder) {
        // Sized to the source and given the encoder input surface's EGL context, so the encoder
        // must exist before start() runs.
        outputSurface = new OutputSurfaceCompat(videoInfo.getWidth(), videoInfo.getHeight(), encoder.getInputSurface().eglContext);
        Log.d(logTag, "Trim decoding " + videoInfo.getWidth() + " " + videoInfo.getHeight());


        outputWidth = videoInfo.getWidth();
        outputHeight = videoInfo.getHeight();

        decoder.configure(format, outputSurface.getSurface(), null, 0);

        decoder.start();

        // Coders (encoder/decoder) can't handle data directly
        // They need an input buffer to put data on and output buffer will give results
        // Fill with compressed data and read uncompressed data
        inputBuffers = decoder.getInputBuffers();
        outputBuffers = decoder.getOutputBuffers();

        // Info about the output buffer is in here
        // When you ask decoder for data it will fill this buffer
        // Basically meta data of the content
        bufferInfo = new MediaCodec.BufferInfo();

        // Decode from the beginning until the output format is known
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // Frames decoded here may render to the surface; the loop ends on the first
        // INFO_OUTPUT_FORMAT_CHANGED, which fills in outputWidth and outputHeight.
        while (!formatKnown) {
            decodeFrame();
        }
        // The warm-up may have set startTimeUs from a sample past the trim start, so it is cleared
        // before the real pass.
        startTimeUs = 0;
        // Seek to trim start
        extractor.seekTo(videoInfo.getTrimStartMs() * 1000L,
                MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // Discards anything queued during the warm-up so the next output comes from samples after
        // the seek.
        decoder.flush();

        bufferInfo.presentationTimeUs= 0;

    }

    public OutputSurfaceCompat getOutputSurface() {
        return outputSurface;
    }

    /**
     * Each call queues at most one sample and dequeues at most one output, returning the decoder's
     * own reused BufferInfo only for a rendered frame at or after the start, and null otherwise.
     */
    public MediaCodec.BufferInfo decodeFrame() {

        // Feed the input buffer first
        if(!inputEndOfStream) {
            int inputIndex = 0;
            try {
                // Fails if the codec was released meanwhile
                inputIndex = decoder.dequeueInputBuffer(timeoutUs);
            }catch (Exception e){
                finished = true;
                inputEndOfStream = true;
                return null;
            }
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                int sampleSize = extractor.readSampleData(buffer, 0);
                // Out of samples, or a sample past the trim end: with a 5,000 ms end, any sample
                // after 5,000,000 us ends input with an empty end-of-stream buffer.
                if (sampleSize < 0 || extractor.getSampleTime() > videoInfo.getTrimEndMs() * 1000L) {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEndOfStream = true;
                } else {
                    // The first sample strictly after the trim start fixes the offset; with a
                    // 2,000 ms start, a sample at 2,033,000 us sets startTimeUs to 2,033,000.
                    if(startTimeUs==0 && videoInfo.getTrimStartMs()>0 && extractor.getSampleTime()>videoInfo.getTrimStartMs()*1000L)
                        startTimeUs = extractor.getSampleTime();
                    if( extractor.getSampleTrackIndex() == videoTrackIndex ) {
                        decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 1);
                        extractor.advance();
                    }
                }
            }
        }

        // Decoding output phase

        int outIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                outputBuffers = decoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                outputHeight = decoder.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
                outputWidth = decoder.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
                formatKnown=true;
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                try {
                    // Rendering the buffer pushes it to the surface; a failed wait is only logged
                    // and the frame is still processed.
                    decoder.releaseOutputBuffer(outIndex, true);
                    outputSurface.waitForFrame();
                } catch (Exception e) {
                    Log.d(logTag, "Surface timeout: awaitNewImage");
                }
                // No sample past the trim start has been queued yet, so this frame lies before it.
                if( startTimeUs==0 && videoInfo.getTrimStartMs()>0){
                    // Wait for first video sample after the trim start
                    return null;
                }

                // Scale presentation time
                if( bufferInfo.presentationTimeUs > startTimeUs ) {
                    // With startTimeUs 2,033,000, a frame at 2,066,000 becomes 33,000, one at
                    // 2,000,000 is dropped, and one exactly at 2,033,000 or flagged end of stream
                    // becomes 0.
                    bufferInfo.presentationTimeUs -= startTimeUs;
                } else if( bufferInfo.presentationTimeUs < startTimeUs
                        && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 ) {
                    // Frame before the trim start
                    return null;
                } else {
                    bufferInfo.presentationTimeUs = 0;
                }

                // Check for the end
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(logTag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    // The end-of-stream buffer is not returned; callers see isFinished() instead.
                    finished = true;
                    return null;
                }

                return bufferInfo;
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(logTag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            finished = true;
        }

        return null;
    }

    /**
     * Disposes any allocated resources and prepares the instance for disposal.
     */
    public void release() {
        if( extractor != null ) {
            Log.d(logTag, "Cleaning extractor");
            extractor.release();
            extractor = null;
        }
        if( decoder != null ) {
            Log.d(logTag, "Cleaning video decoder");
            decoder.flush();
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        // The surface is released after the decoder that renders into it.
        if( outputSurface != null ) {
            Log.d(logTag, "Surface released");
            outputSurface.release();
            outputSurface = null;
        }
        inputBuffers = null;
        outputBuffers = null;
        bufferInfo = null;
    }

    /**
     * True after output end of stream or after input dequeue throws.
     */
    public boolean isFinished() {
        return finished;
    }
}
