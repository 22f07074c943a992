package com.cyrotro.picplaypost.RenderScript;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the first video track of a file into byte buffers with MediaExtractor and MediaCodec,
 * using the buffer-array API so that it also works below API 18. Output goes to byte buffers (no
 * surface), optionally limited to a time range in milliseconds.
 */
public class Decoder {
    static final String logTag = Decoder.class.getSimpleName();
    final MediaExtractor extractor;
    MediaCodec codec;
    MediaFormat trackFormat;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    /**
     * Range limits in microseconds. endTimeUs <= 0 means up to the end of the file.
     */
    final long startTimeUs;
    final long endTimeUs;
    boolean inputDone = false;
    boolean released = false;
    int width;
    int height;
    /**
     * Offset and size of the last buffer handed out by dequeueFrame, applied by getOutputBuffer.
     */
    int lastOffset;
    int lastSize;

    public Decoder(String path) throws IOException {
        this(path, 0, 0);
    }

    /**
     * @param startTime first time to keep, in milliseconds
     * @param endTime   last time to keep, in milliseconds; 0 or less keeps everything to the end
     */
    public Decoder(String path, long startTime, long endTime) throws IOException {
        this.startTimeUs = startTime * 1000;
        this.endTimeUs = endTime * 1000;
        this.extractor = new MediaExtractor();
        try {
            this.extractor.setDataSource(path);
        } catch (IOException e) {
            this.extractor.release();
            throw e;
        }
    }

    /**
     * Selects the first video track, seeks to the sync frame at or before the start time and starts
     * a decoder for it. Must be called before any other method except release.
     */
    public void selectVideoTrack() throws IOException {
        int trackCount = this.extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = this.extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                this.extractor.selectTrack(i);
                this.trackFormat = format;
                this.width = format.getInteger(MediaFormat.KEY_WIDTH);
                this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                if (this.startTimeUs > 0) {
                    this.extractor.seekTo(this.startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
                this.codec = MediaCodec.createDecoderByType(mime);
                this.codec.configure(format, null, null, 0);
                this.codec.start();
                this.inputBuffers = this.codec.getInputBuffers();
                this.outputBuffers = this.codec.getOutputBuffers();
                Log.i(logTag, "video track " + i + " " + mime + " " + this.width + "x" + this.height);
                return;
            }
        }
        throw new IOException("no video track");
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * The decoder's current output format, which carries stride, slice height, crop and color
     * format once the first frame has been decoded.
     */
    public MediaFormat getOutputFormat() {
        return this.codec.getOutputFormat();
    }

    /**
     * Feeds at most one sample to the decoder and then tries to take one decoded frame.
     *
     * Returns the output buffer index, or a negative value when no frame is ready. Frames before
     * the start time are released here and never handed out. An empty end-of-stream buffer is
     * also released here, so the caller sees a negative index with the end-of-stream flag (4) in
     * info.flags.
     */
    public int dequeueFrame(int timeoutUs, MediaCodec.BufferInfo info) {
        if (!this.inputDone) {
            int inIndex = this.codec.dequeueInputBuffer(timeoutUs);
            if (inIndex >= 0) {
                ByteBuffer in = this.inputBuffers[inIndex];
                int sampleSize = this.extractor.readSampleData(in, 0);
                long sampleTime = this.extractor.getSampleTime();
                if (sampleSize < 0 || (this.endTimeUs > 0 && sampleTime > this.endTimeUs)) {
                    this.codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    this.inputDone = true;
                } else {
                    this.codec.queueInputBuffer(inIndex, 0, sampleSize, sampleTime, 0);
                    this.extractor.advance();
                }
            }
        }
        int outIndex = this.codec.dequeueOutputBuffer(info, timeoutUs);
        if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            this.outputBuffers = this.codec.getOutputBuffers();
            return outIndex;
        }
        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i(logTag, "output format " + this.codec.getOutputFormat());
            return outIndex;
        }
        if (outIndex < 0) {
            return outIndex;
        }
        boolean endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (info.size == 0 || (!endOfStream && info.presentationTimeUs < this.startTimeUs)) {
            // Nothing to hand out: an empty buffer, or a frame decoded only because decoding had
            // to start at the previous sync frame.
            this.codec.releaseOutputBuffer(outIndex, false);
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        this.lastOffset = info.offset;
        this.lastSize = info.size;
        return outIndex;
    }

    /**
     * The decoded frame at index, positioned on its data, or null for a negative index.
     */
    public ByteBuffer getOutputBuffer(int index) {
        if (index < 0) {
            return null;
        }
        ByteBuffer out = this.outputBuffers[index];
        out.clear();
        out.position(this.lastOffset);
        out.limit(this.lastOffset + this.lastSize);
        return out;
    }

    public void releaseOutputBuffer(int index) {
        this.codec.releaseOutputBuffer(index, false);
    }

    /**
     * Stops the decoder and frees the extractor. Safe to call more than once.
     */
    public void release() {
        if (this.released) {
            return;
        }
        this.released = true;
        if (this.codec != null) {
            try {
                this.codec.stop();
            } catch (IllegalStateException e) {
                Log.w(logTag, "stop failed", e);
            }
            this.codec.release();
            this.codec = null;
        }
        this.extractor.release();
    }
}
