/*
 * Re-encodes a video, optionally trimmed to a time range and resized, across two threads. trim
 * runs the decode loop on the calling thread: it copies each decoded frame into a pooled buffer
 * and queues it, and it builds the scaler, pool, encoder and worker on the first frame. The worker
 * takes frames, converts or rearranges their chroma when the color format needs it, scales them
 * and feeds the encoder, whose listener writes encoded bytes and reports progress. An
 * end-of-stream flag stops the worker, which then releases everything and closes the stream, and
 * trim joins it and rethrows any stored write error.
 */
package com.cyrotro.picplaypost.RenderScript;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.renderscript.RenderScript;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

public class TrimVideo {
    static final String logTag = Decoder.class.getSimpleName();
    final Context context;
    Decoder decoder;
    int dstHeight;
    int dstWidth;
    int encodedFrameCount = 0;
    MediaEncoder encoder;
    int height;
    final String inputPath;
    final String outputPath;
    NV12Scale scaler;
    long startTimeMillis;
    TrimParams trimParams;
    int width;
    /**
     * Unbounded, so the ten-buffer pool is what limits how many decoded frames wait here.
     */
    final LinkedBlockingQueue<QueueElement> queue = new LinkedBlockingQueue<>();
    int colorFormat;
    ProgressListener progressListener;
    BufferedOutputStream outputStream = null;
    /**
     * Volatile because it is set by the worker or the frame listener and read by trim after
     * joining the worker.
     */
    volatile IOException writeError = null;
    BufferPool bufferPool;


    /**
     * Consumer side of the queue. Its two arrays are sized lazily from dimensions that
     * setupPipeline fixes before starting the thread, and they are reused for every frame.
     */
    private class TrimVideoWorker implements Runnable {

        byte[] chromaBuffer;
        byte[] scaledBuffer;

        public TrimVideoWorker() {
            scaledBuffer = null;
            chromaBuffer = null;
        }

        @Override // java.lang.Runnable
        public void run() {
            QueueElement qe;
            while (true) {
                qe = null;
                try {
                    // An interrupt leaves qe null and the loop simply waits again, so only an
                    // end-of-stream flag ends the worker.
                    qe = queue.take();
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (qe != null) {
                    // Copied before release resets qe.flags to 0, so the end-of-stream test below
                    // still sees the original flags.
                    int flags = qe.flags;
                    // Null data marks the element trim queues after decoding ends or on failure,
                    // and it carries only flags.
                    if (qe.data != null) {
                        if (scaledBuffer == null) {
                            // NV12 at destination size, for example 1280*720*3/2 = 1,382,400
                            // bytes.
                            scaledBuffer = new byte[(dstWidth * dstHeight * 3) / 2];
                        }
                        // Only for colorFormat 2141391875 does setupPipeline create tileConverter,
                        // which writes NV12 into a separate buffer of source size before scaling.
                        if (colorFormat == 2141391875) {
                            if (chromaBuffer == null) {
                                chromaBuffer = new byte[(width * height * 3) / 2];
                            }
                            tileConverter.convertToNV12(qe.data, chromaBuffer);
                            scaler.scale(scaledBuffer, chromaBuffer);
                        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                            // Planar chroma is rearranged in place inside the pooled buffer, which
                            // is released right after. Any other format goes to the scaler
                            // unchanged.
                            TrimVideo.deinterleaveChroma(qe.data, width, height);
                            scaler.scale(scaledBuffer, qe.data);
                        } else {
                            scaler.scale(scaledBuffer, qe.data);
                        }
                        encoder.encodeFrame(scaledBuffer);
                        if (encodedFrameCount >= 48 && encodedFrameCount < 52) {
                            try {
                                try (FileOutputStream fileOutputStream = new FileOutputStream(new File("/sdcard/decode_out_" + encodedFrameCount + ".yuv"))) {
                                    fileOutputStream.write(qe.data);
                                }
                                if (chromaBuffer != null) {
                                    try (FileOutputStream fileOutputStream2 = new FileOutputStream(new File("/sdcard/decode_out_conv" + encodedFrameCount + ".yuv"))) {
                                        fileOutputStream2.write(chromaBuffer);
                                    }
                                }
                            } catch (FileNotFoundException e2) {
                                ThrowableExtension.printStackTrace(e2);
                            } catch (IOException e3) {
                                ThrowableExtension.printStackTrace(e3);
                            }
                        }
                        // Returning the buffer wakes trim if it is blocked in acquire on an empty
                        // pool.
                        bufferPool.release(qe);
                    }
                    if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            Log.i(logTag, "encode END");
            if (progressListener != null) {
                progressListener.onProgress(-2);
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e4) {
                    ThrowableExtension.printStackTrace(e4);
                    writeError = e4;
                }
            }
            long currentTimeMillis = System.currentTimeMillis() - startTimeMillis;
            Log.i(logTag, "trim video spend " + currentTimeMillis + "  ms");
            // Once the worker has started, this is where the scaler, decoder and encoder are
            // released.
            bufferPool.clear();
            scaler.release();
            decoder.release();
            if (encoder != null) {
                encoder.release();
            }
        }

    }

    Thread worker = new Thread(new TrimVideoWorker());
    static byte[] chromaScratch;
    YUV420PackedSemiPlanar64x32Tile2m8kaToNV12 tileConverter;


    /**
     * A width or height of 0 or less keeps the cropped source size before alignment rounding. mode
     * is passed through to NV12Scale.
     */
    public static final class TrimParams {
        final long endTime;
        final int height;
        final int mode;
        final long startTime;
        final int width;

        public TrimParams(int newWidth, int newHeight, long startTime, long endTime, int scaleMode) {
            this.width = newWidth;
            this.height = newHeight;
            this.startTime = startTime;
            this.mode = scaleMode;
            this.endTime = endTime;
        }
    }


    static final class QueueElement {
        final byte[] data;
        int flags;

        QueueElement(byte[] data2, int flags2) {
            this.flags = flags2;
            this.data = data2;
        }
    }


    /**
     * Reusable frame buffers shared by both threads: trim acquires them and the worker releases
     * them.
     */
    static final class BufferPool {
        int bufferSize;
        LinkedList<QueueElement> freeList = new LinkedList<>();

        public BufferPool(int bufSize, int initialBuffers) {
            this.bufferSize = bufSize;
            for (int i = 0; i < initialBuffers; i++) {
                this.freeList.add(new QueueElement(new byte[bufSize], 0));
            }
        }

        /**
         * Unsynchronized and sends no notify. In the shown code it runs only after no further
         * acquire calls will come.
         */
        public void clear() {
            this.freeList.clear();
        }

        /**
         * Waits while the pool is empty and resumes after a logged interrupt. The
         * NoSuchElementException branch allocates a fresh bufferSize array instead of failing.
         */
        public synchronized QueueElement acquire() {
            while (this.freeList.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            try {
                return this.freeList.removeFirst();
            } catch (NoSuchElementException e2) {
                return new QueueElement(new byte[this.bufferSize], 0);
            }
        }

        /**
         * Clearing flags keeps a stale end-of-stream bit out of the next use. Notifying on the
         * empty-to-one transition suffices because acquire waits only while the list is empty.
         */
        public synchronized void release(QueueElement qe) {
            qe.flags = 0;
            this.freeList.add(qe);
            if (this.freeList.size() == 1) {
                notifyAll();
            }
        }
    }

    public interface ProgressListener {
        void onProgress(int i);
    }


    // Rearranges planar chroma (U plane followed by V plane) into interleaved UV in place.
    private static void deinterleaveChroma(byte[] buffer, int width2, int height2) {
        // Both chroma planes together, width*height/2 bytes, starting right after the width*height
        // luma bytes.
        int uv_len = (width2 * height2) / 2;
        if (chromaScratch == null || chromaScratch.length < uv_len) {
            chromaScratch = new byte[uv_len];
        }
        // Copied out first because the loop overwrites the region it reads from.
        System.arraycopy(buffer, width2 * height2, chromaScratch, 0, uv_len);
        int u = 0;
        // v starts at the V plane inside the copy. With width 4 and height 2, bytes 8..11 holding
        // U0 U1 V0 V1 become U0 V0 U1 V1.
        int v = (width2 * height2) / 4;
        int uv_offset = width2 * height2;
        int i = uv_offset;
        while (i < uv_offset + uv_len) {
            if ((i & 1) == 0) {
                buffer[i] = chromaScratch[u];
                u++;
            } else {
                buffer[i] = chromaScratch[v];
                v++;
            }
            i++;
        }
    }

    public TrimVideo(Context context_, String input, String output) {
        this.context = context_;
        this.inputPath = input;
        this.outputPath = output;
    }

    /**
     * Runs on the first decoded buffer, when the decoder's output format is read. It fixes the
     * source and destination geometry, builds the scaler, pool and encoder, and starts the worker.
     */
    private void setupPipeline(OutputStream output) throws IOException {
        int stride = this.decoder.getWidth();
        int sliceHeight = this.decoder.getHeight();
        this.colorFormat = 21;
        MediaFormat outFormat = this.decoder.getOutputFormat();
        int crop_left = 0;
        int crop_right = stride - 1;
        int crop_top = 0;
        int crop_bottom = sliceHeight - 1;
        // MediaFormat.getInteger throws NullPointerException for a missing key, so each catch
        // keeps its default: the full decoder frame, height as slice height, width as stride, and
        // format 21.
        try {
            crop_left = outFormat.getInteger("crop-left");
        } catch (NullPointerException e) {
        }
        try {
            crop_top = outFormat.getInteger("crop-top");
        } catch (NullPointerException e2) {
        }
        try {
            crop_right = outFormat.getInteger("crop-right");
        } catch (NullPointerException e3) {
        }
        try {
            crop_bottom = outFormat.getInteger("crop-bottom");
        } catch (NullPointerException e4) {
        }
        try {
            int value = outFormat.getInteger("slice-height");
            if (value > 0) {
                sliceHeight = value;
            }
        } catch (NullPointerException e5) {
        }
        try {
            stride = outFormat.getInteger("stride");
        } catch (NullPointerException e6) {
        }
        try {
            this.colorFormat = outFormat.getInteger("color-format");
        } catch (NullPointerException e7) {
        }
        // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920.
        int src_width = (crop_right - crop_left) + 1;
        int src_height = (crop_bottom - crop_top) + 1;
        this.dstWidth = src_width;
        this.dstHeight = src_height;
        RenderScript rs = RenderScript.create(this.context);
        int mode = 0;
        if (this.trimParams != null) {
            mode = this.trimParams.mode;
            if (this.trimParams.width > 0) {
                this.dstWidth = this.trimParams.width;
            }
            if (this.trimParams.height > 0) {
                this.dstHeight = this.trimParams.height;
            }
        }
        // With MediaEncoder.vendor equal to 1 and any format other than 19, the cropped height
        // replaces the slice height used for the scaler and pool.
        if (MediaEncoder.vendor == 1 && this.colorFormat != 19) {
            sliceHeight = src_height;
        }
        if (this.colorFormat == 2141391875) {
            this.tileConverter = new YUV420PackedSemiPlanar64x32Tile2m8kaToNV12(stride, sliceHeight);
            // Rounds up to a multiple of 64, for example (1080+63)&-64 = 1088.
            this.dstWidth = (this.dstWidth + 63) & (-64);
            this.dstHeight = (this.dstHeight + 63) & (-64);
        } else {
            // Rounds up to a multiple of 16: 1080 becomes 1088 and 720 stays 720.
            this.dstWidth = (this.dstWidth + 15) & (-16);
            this.dstHeight = (this.dstHeight + 15) & (-16);
        }
        // From here width and height mean the stride and slice height of decoded buffers, not the
        // visible frame.
        this.width = stride;
        this.height = sliceHeight;
        this.scaler = new NV12Scale(rs, this.width, this.height, this.dstWidth, this.dstHeight, crop_left, crop_top, crop_right, crop_bottom, mode);
        // Each buffer holds one decoded frame. A stride of 1920 and a slice height of 1088 give
        // 3,133,440 bytes per buffer.
        this.bufferPool = new BufferPool(((this.width * this.height) * 3) / 2, 10);
        this.encoder = new MediaEncoder(this.dstWidth, this.dstHeight);
        this.encoder.setFrameListener(new MediaEncoder.EncodedFrameListener() {
            // Reused across frames and grown only when a larger frame arrives.
            byte[] frameBytes = null;

            @Override // com.cyrotro.picplaypost.RenderScript.MediaEncoder.EncodedFrameListener
            public void onEncodedFrame(ByteBuffer buffer, int size) {
                encodedFrameCount++;
                Log.i(TrimVideo.logTag, "Got encoded frame size = " + size + " encoded frame: " + encodedFrameCount);
                if (progressListener != null) {
                    progressListener.onProgress(encodedFrameCount);
                }
                if (output != null) {
                    // Array-backed buffers are written directly. Others are copied out and rewound
                    // to restore their position.
                    if (buffer.hasArray()) {
                        this.frameBytes = buffer.array();
                    } else {
                        if (this.frameBytes == null || this.frameBytes.length < size) {
                            this.frameBytes = new byte[size];
                        }
                        buffer.get(this.frameBytes, 0, size);
                        buffer.rewind();
                    }
                    try {
                        output.write(this.frameBytes, 0, size);
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                        // Stored rather than thrown so encoding continues, and trim rethrows the
                        // last one afterwards.
                        writeError = e;
                    }
                }
            }
        });
        // Started only after every field the worker reads has been assigned.
        this.worker.start();
    }

    /**
     * Blocks until the whole input has been re-encoded. Without trimParams the full input is
     * decoded at source size.
     */
    public void trim(TrimParams trimParams) throws IOException {
        this.trimParams = trimParams;
        if (trimParams != null) {
            this.decoder = new Decoder(this.inputPath, trimParams.startTime, trimParams.endTime);
        } else {
            this.decoder = new Decoder(this.inputPath);
        }
        if (this.outputPath != null) {
            try {
                this.outputStream = new BufferedOutputStream(new FileOutputStream(new File(this.outputPath)));
            } catch (FileNotFoundException e) {
                ThrowableExtension.printStackTrace(e);
                this.decoder.release();
                // Only the decoder exists at this point, so it is the only thing released.
                throw e;
            }
        }
        this.decoder.selectVideoTrack();
        this.startTimeMillis = System.currentTimeMillis();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            do {
                int outIndex = this.decoder.dequeueFrame(0, info);
                ByteBuffer out = this.decoder.getOutputBuffer(outIndex);
                if (out != null) {
                    if (this.encoder == null) {
                        setupPipeline(this.outputStream);
                    }
                    // Blocks while all ten buffers are in flight, which holds decoding to the
                    // worker's pace.
                    QueueElement qe = this.bufferPool.acquire();
                    // Fills the whole pooled array. A shorter decoded buffer throws
                    // BufferUnderflowException, which the catch below handles.
                    out.get(qe.data);
                    out.rewind();
                    this.decoder.releaseOutputBuffer(outIndex);
                    // Passing the flags on lets an end-of-stream frame also stop the worker after
                    // it is encoded.
                    qe.flags = info.flags;
                    try {
                        this.queue.put(qe);
                    } catch (InterruptedException e2) {
                        ThrowableExtension.printStackTrace(e2);
                    }
                }
            } while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
            Log.i(logTag, "END of stream decode end");
            try {
                // Needed when the end-of-stream flag came with a null buffer, since then no frame
                // carrying the flag was queued.
                this.queue.put(new QueueElement(null, info.flags));
            } catch (InterruptedException e3) {
                ThrowableExtension.printStackTrace(e3);
            }
        } catch (Exception e) {
            // On failure a started worker is stopped with an end-of-stream marker and releases
            // everything itself; otherwise this thread releases everything. Then it rethrows.
            if (this.worker.getState() != Thread.State.NEW) {
                try {
                    this.queue.put(new QueueElement(null, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
                    this.worker.join();
                } catch (InterruptedException e5) {
                    ThrowableExtension.printStackTrace(e5);
                }
                throw e;
            }
            if (this.bufferPool != null) {
                this.bufferPool.clear();
            }
            if (this.scaler != null) {
                this.scaler.release();
            }
            if (this.decoder != null) {
                this.decoder.release();
            }
            if (this.encoder != null) {
                this.encoder.release();
            }
            closeOutputStream();
            throw e;
        }
        if (this.worker != null) {
            try {
                this.worker.join();
            } catch (InterruptedException e4) {
                ThrowableExtension.printStackTrace(e4);
            }
        }
        // If no buffer was ever decoded, setupPipeline never ran and the worker never started, so
        // the decoder and stream are released here.
        if (this.worker.getState() == Thread.State.NEW) {
            this.decoder.release();
            closeOutputStream();
        }
        // Thrown only after cleanup, so a failed write still leaves the resources released.
        if (this.writeError != null) {
            throw this.writeError;
        }
    }

    /**
     * Close failures are only logged here, whereas the worker's close records them in writeError.
     */
    private void closeOutputStream() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
