package com.cyrotro.picplaypost.trimasync;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.rendering.InputSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Video and audio muxer. Input is {@link InputSurface} for video track
 * and explicit sample byte buffers for audio track.
 *
 * @see {@link TrimVideoDecoderAsync}
 * @see {@link TrimAudioDecoderAsync}
 */
public class TrimVideoEncoderAsync {
    // Input
    private InputSurface inputSurface;

    // Encoder
    private MediaCodec encoder;
    /**
     * Read by both render threads: audio writes and the video thread's wait for audio depend on
     * it.
     */
    public boolean muxerStarted;
    private int videoTrackIndex;
    private int audioTrackIndex;

    // Output
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    // Trim start time of the video decoder
    public long startTimeUs = 0;

    // Lock concurrent access between video and audio threads
    public Object lock = new Object();


    /**
     * The encoder must be configured before createInputSurface and started after it.
     */
    public TrimVideoEncoderAsync(ImportVideoInfo videoInfo, String outputFilename) {
        Log.d("TrimVideoEncoderAsync", "Trim encoding " + videoInfo.getTrimWidth() + " "+ videoInfo.getTrimHeight());

        // AVC output format at the trimmed size
        MediaFormat formatAvc = MediaFormat.createVideoFormat("video/avc",
                videoInfo.getTrimWidth(),
                videoInfo.getTrimHeight());
        formatAvc.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 3,000,000 bit/s at 23 frames/s, with a key frame every 1 second.
        formatAvc.setInteger(MediaFormat.KEY_BIT_RATE, 3000000);
        formatAvc.setInteger(MediaFormat.KEY_FRAME_RATE, 23);
        formatAvc.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        formatAvc.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // Creates an encoder for the format
        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
            Log.e("TrimVideoEncoderAsync", e.getMessage());
            throw new RuntimeException("Encoder creation failed", e);
        }
        encoder.configure(formatAvc, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Surface the decoded frames are rendered to
        inputSurface = new InputSurface(encoder.createInputSurface(), videoInfo.getTrimWidth(), videoInfo.getTrimHeight());
        encoder.start();

        // Output
        try {
            muxer = new MediaMuxer(outputFilename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch( IOException ex ) {
            // A muxer creation failure is rethrown unchecked.
            release();
            throw new RuntimeException("MediaMuxer creation failed", ex);
        }

        // The audio track is added by TrimAudioDecoderAsync before the muxer starts. The video
        // track is added when the encoder first reports its format.
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        muxerStarted = false;
    }

    /**
     * Drains one output buffer of the encoder into the muxer.
     * @return True if a video sample was written, false otherwise.
     */
    public boolean drainEncoder() {
        // Fetched on every call, so a buffers-changed event only needs this call to return.
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        // Waits up to 5000 µs (5 ms).
        int bufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 5000);
        switch(bufferIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                encoder.getOutputBuffers();
                return false;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                // The muxer can be started only once.
                if( muxerStarted ) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                // now that we have the output format, start the muxer
                videoTrackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
                // No sample is written on a format change, so the call returns false.
                break;
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return false;
            default: {
                ByteBuffer encodedData = encoderOutputBuffers[bufferIndex];
                // Codec config buffers get size 0, so they are released without being written.
                boolean mayBeSEI = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

                if( mayBeSEI ) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }

                if( bufferInfo.size != 0 ) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    long presOffset = System.currentTimeMillis();
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    Log.d("TrimVideoEncoderAsync", "Encode video at " + bufferInfo.presentationTimeUs);

                    muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                    encoder.releaseOutputBuffer(bufferIndex, false);
                    return true;
                }

                encoder.releaseOutputBuffer(bufferIndex, false);
                break;
            }
        }

        return false;
    }

    /**
     * Write audio sample by muxer.
     *
     * @return True if sample written, false otherwise.
     */
    public boolean writeAudioSample(MediaCodec.BufferInfo bufferInfo, ByteBuffer sampleBuffer) {
        // Refused until the video format starts the muxer; the caller retries the same sample.
        if( !muxerStarted ) {
            return false;
        }

        Log.d("TrimVideoEncoderAsync", "Encode audio at " + bufferInfo.presentationTimeUs);
        // Callers hold lock, so this never overlaps the video write in drainEncoder.
        muxer.writeSampleData(audioTrackIndex, sampleBuffer, bufferInfo);
        return true;

    }

    /**
     * Must be called before the muxer starts.
     */
    public void addAudioTrack(MediaFormat format) {
        audioTrackIndex = muxer.addTrack(format);
    }

    public InputSurface getInputSurface() {
        return inputSurface;
    }

    public void release() {
        // Stop muxer
        if (muxer != null) {
            try {
                Log.d("TrimVideoEncoderAsync","Stopping muxer");
                // A stop failure is only printed, so the encoder and surface are still released.
                muxer.stop();
            } catch( Exception ex ) {
                ex.printStackTrace();
            } finally {
                muxer.release();
                muxer = null;
            }
        }

        // Stop video encoder
        if (encoder != null) {
            Log.d("TrimVideoEncoderAsync", "Cleaning video encoder");
            encoder.stop();
            encoder.release();
            encoder = null;
        }

        // Release surface
        if( inputSurface != null ) {
            Log.d("TrimVideoEncoderAsync", "Surface released");
            inputSurface.release();
            inputSurface = null;
        }

        bufferInfo = null;
    }
}
