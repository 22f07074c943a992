package com.cyrotro.picplaypost.RenderScript;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes NV12 (YUV420 semi-planar) frames to H.264 with MediaCodec through byte buffers, which
 * works below API 18. Every output buffer, including the codec config (SPS/PPS), is reported to
 * the frame listener, so writing them in order gives a raw .h264 stream.
 */
public class MediaEncoder {
    static final String logTag = MediaEncoder.class.getSimpleName();
    static final String MIME_TYPE = "video/avc";
    static final int FRAME_RATE = 25;
    static final int I_FRAME_INTERVAL = 1;
    static final long TIMEOUT_US = 10000;

    public static final int VENDOR_OTHER = 0;
    public static final int VENDOR_QCOM = 1;
    /**
     * Vendor of the device's H.264 encoder, looked up once per process. TrimVideo reads it before
     * any encoder exists to decide how the decoder's output planes are laid out.
     */
    public static int vendor = VENDOR_OTHER;
    static String encoderName = null;

    static {
        try {
            int count = MediaCodecList.getCodecCount();
            for (int i = 0; i < count && encoderName == null; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(MIME_TYPE)) {
                        encoderName = info.getName();
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(logTag, "codec list unavailable", e);
        }
        if (encoderName != null && encoderName.startsWith("OMX.qcom.")) {
            vendor = VENDOR_QCOM;
        }
    }

    public interface EncodedFrameListener {
        /**
         * buffer holds size bytes of encoded data from its current position. It belongs to the
         * codec and is reused once this returns.
         */
        void onEncodedFrame(ByteBuffer buffer, int size);
    }

    final int width;
    final int height;
    MediaCodec codec;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    EncodedFrameListener frameListener;
    long frameIndex = 0;
    boolean outputDone = false;

    public MediaEncoder(int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // About 5 bits per pixel per second: 1280x720 gives 4.6 Mbit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        if (encoderName != null) {
            this.codec = MediaCodec.createByCodecName(encoderName);
        } else {
            this.codec = MediaCodec.createEncoderByType(MIME_TYPE);
        }
        try {
            this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.codec.start();
            this.inputBuffers = this.codec.getInputBuffers();
            this.outputBuffers = this.codec.getOutputBuffers();
        } catch (RuntimeException e) {
            this.codec.release();
            this.codec = null;
            throw e;
        }
    }

    public void setFrameListener(EncodedFrameListener listener) {
        this.frameListener = listener;
    }

    public void encodeFrame(byte[] frame) {
        encode(ByteBuffer.wrap(frame));
    }

    /**
     * Queues the remaining bytes of frame (cut to the input buffer's capacity) as the next frame,
     * timestamped at FRAME_RATE, then reports whatever output is ready.
     */
    public void encode(ByteBuffer frame) {
        if (this.codec == null) {
            return;
        }
        int inIndex;
        // Draining between tries frees input buffers held up by full output.
        while ((inIndex = this.codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        ByteBuffer in = this.inputBuffers[inIndex];
        in.clear();
        int size = Math.min(frame.remaining(), in.remaining());
        ByteBuffer src = frame.duplicate();
        src.limit(src.position() + size);
        in.put(src);
        long presentationTimeUs = (this.frameIndex * 1000000L) / FRAME_RATE;
        this.frameIndex++;
        this.codec.queueInputBuffer(inIndex, 0, size, presentationTimeUs, 0);
        drain(false);
    }

    /**
     * Hands every ready output buffer to the listener. With untilEndOfStream it keeps waiting
     * until the end-of-stream buffer arrives, giving up after 100 empty polls.
     */
    void drain(boolean untilEndOfStream) {
        int emptyPolls = 0;
        while (!this.outputDone) {
            int outIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, untilEndOfStream ? TIMEOUT_US : 0);
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEndOfStream || ++emptyPolls >= 100) {
                    return;
                }
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                this.outputBuffers = this.codec.getOutputBuffers();
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.i(logTag, "output format " + this.codec.getOutputFormat());
            } else if (outIndex >= 0) {
                ByteBuffer out = this.outputBuffers[outIndex];
                if (this.bufferInfo.size > 0 && this.frameListener != null) {
                    out.clear();
                    out.position(this.bufferInfo.offset);
                    out.limit(this.bufferInfo.offset + this.bufferInfo.size);
                    this.frameListener.onEncodedFrame(out, this.bufferInfo.size);
                }
                this.codec.releaseOutputBuffer(outIndex, false);
                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    this.outputDone = true;
                }
            }
        }
    }

    /**
     * Signals end of stream, reports the frames still inside the codec, then stops and releases
     * it. Safe to call more than once.
     */
    public void release() {
        if (this.codec == null) {
            return;
        }
        try {
            int inIndex = this.codec.dequeueInputBuffer(TIMEOUT_US * 10);
            if (inIndex >= 0) {
                this.codec.queueInputBuffer(inIndex, 0, 0, (this.frameIndex * 1000000L) / FRAME_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            this.codec.stop();
        } catch (IllegalStateException e) {
            Log.w(logTag, "flush at release failed", e);
        }
        this.codec.release();
        this.codec = null;
    }
}
