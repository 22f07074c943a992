package com.cyrotro.picplaypost.trimasync;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Transfers the audio samples from a source video file to a {@link com.cyrotro.picplaypost.trimasync.TrimVideoEncoderAsync}.
 * Applies a trim start time to the output.
 */
public class TrimAudioDecoderAsync {
    protected String logTag = TrimAudioDecoderAsync.class.getSimpleName();
    private ImportVideoInfo videoInfo;
    private MediaExtractor extractor;
    private TrimVideoEncoderAsync encoder;
    private MediaFormat format;
    private MediaCodec.BufferInfo bufferInfo;
    private long startOffsetUs;
    protected ByteBuffer sampleBuffer;
    boolean extracting = true;
    private boolean endOfStream = false;
    private int maxInputSize = 256 * 1024;


    public int audioTrackIndex = -1;

    public TrimAudioDecoderAsync(Context context, ImportVideoInfo videoInfo, TrimVideoEncoderAsync encoder) {
        this.videoInfo = videoInfo;
        this.encoder = encoder;

        // Prepare extractor and set source file
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, videoInfo.getVideoUri(), new HashMap<String, String>());
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Only the first audio track is selected and added to the muxer; its format
            // and index are kept.
            if (mime.startsWith("audio/")) {
                this.format = format;
                audioTrackIndex = i;
                extractor.selectTrack(i);

                // This must run before the muxer starts, because tracks can't be added afterwards;
                // the encoder therefore has to be built first.
                this.encoder.addAudioTrack(this.format);
                break;
            }
        }


        // Seek to trim start
        extractor.seekTo(videoInfo.getTrimStartMs() * 1000L,
                MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // The offset is the requested trim start, not the sync point the seek landed on. Earlier
        // samples are clamped to 0 below.
        startOffsetUs = videoInfo.getTrimStartMs() * 1000L;
    }

    /**
     * Prepares the decoder for alternating use with {@link #nextSample()}
     */
    public void prepare(TrimVideoEncoderAsync encoder) {
        bufferInfo = new MediaCodec.BufferInfo();
        sampleBuffer = ByteBuffer.allocate(maxInputSize);
        // Marks position 0 so that reset() rewinds the buffer before each read.
        sampleBuffer.mark();
    }

    public MediaCodec.BufferInfo nextSample() {
        int sampleSize = 0;
        // When the previous write was refused, nothing is read or advanced. The sample already in
        // the buffer is written again.
        if( this.extracting ) {
            // Fetch next sample (non-gated)
            sampleBuffer.reset();
            sampleSize = extractor.readSampleData(sampleBuffer, 0);
        }

        // End of stream
        if ( sampleSize < 0 || extractor.getSampleTime() > videoInfo.getTrimEndMs() * 1000L) {
            Log.d(logTag, "Audio track extractor ended.");
            this.endOfStream = true;
            return null;
        }

        if( this.extracting ) {
            // Only samples from the kept audio track update bufferInfo; the extractor advances
            // either way.
            if( extractor.getSampleTrackIndex() == audioTrackIndex ) {
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();
                bufferInfo.size = sampleSize;


                // Scale presentation time
                if( bufferInfo.presentationTimeUs > startOffsetUs ) {
                    // A trim start of 2000 ms turns a sample at 2,500,000 µs into 500,000 µs.
                    bufferInfo.presentationTimeUs -= startOffsetUs;
                } else {
                    bufferInfo.presentationTimeUs = 0;
                }
            }
            extractor.advance();
        }

        Log.d(logTag, "Extracted from audio track " + sampleSize + " PresTime: " + extractor.getSampleTime());
        // Once the extractor runs out (negative time), the sample just read is returned without
        // being written. The next call then reports end of stream.
        if( extractor.getSampleTime() < 0 ) {
            return bufferInfo;
        }
        // Write to the muxer; the same sample is retried while the muxer hasn't started
        synchronized( encoder.lock ) {
            // The muxer refuses writes until it has started. A false result leaves extracting off
            // so the same sample is retried.
            this.extracting = encoder.writeAudioSample(bufferInfo, sampleBuffer);
        }

        return this.extracting ? bufferInfo : null;
    }

    /**
     * Disposes any allocated resources and prepares the instance for disposal.
     */
    public void release() {
        if( extractor != null ) {
            extractor.release();
            extractor = null;
        }

        encoder = null;
        sampleBuffer = null;
        bufferInfo = null;
        format = null;
        audioTrackIndex = -1;
    }

    public boolean isEndOfStream() { return endOfStream; }
}
