package com.cyrotro.picplaypost.gifhandler.videoEncodeMux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.cyrotro.picplaypost.gifhandler.GifInterface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import rx.subjects.PublishSubject;

/**
 * Encodes the frames of a loaded GifInterface to an h264 mp4 file. Frames are converted to YUV
 * and fed to a MediaCodec encoder, whose output is written with MediaMuxer.
 */
public class GifDataVideoEncodingAndMuxing {

    private static final String MIME_TYPE = "video/avc";
    private static final int TIMEOUT_US = 10000;
    private static final int I_FRAME_INTERVAL = 1;

    private final GifInterface gifInterface;
    private final File output;
    private final PublishSubject<Integer> progress;

    private MediaCodec codec;
    private int colorFormat;
    private int width;
    private int height;
    private int frames;
    // ms each frame is shown.
    private int frameDivisor = 100;

    public GifDataVideoEncodingAndMuxing(Context context, GifInterface gifInterface, File output, PublishSubject<Integer> progress) {
        this.gifInterface = gifInterface;
        this.output = output;
        this.progress = progress;
    }

    public void setFrameDivisor(int frameDivisor) {
        this.frameDivisor = frameDivisor;
    }

    /**
     * Configures the encoder for the given frame count and frame duration in ms. The size is the
     * gif size rounded up to a multiple of 16, which encoders handle best.
     */
    public void prepare(int frames, int frameDivisor) throws IOException {
        this.frames = frames;
        width = Math.max(16, (gifInterface.getBitmap().getWidth() + 15) / 16 * 16);
        height = Math.max(16, (gifInterface.getBitmap().getHeight() + 15) / 16 * 16);

        MediaCodecInfo codecInfo = selectCodec();
        colorFormat = selectColorFormat(codecInfo);

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, 1000 / frameDivisor));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        codec = MediaCodec.createByCodecName(codecInfo.getName());
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public void encode() throws IOException {
        MediaMuxer muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect dst = new Rect(0, 0, width, height);
        int[] argb = new int[width * height];
        byte[] yuv = new byte[width * height * 3 / 2];
        int trackIndex = -1;
        int frame = 0;
        boolean inputDone = false;
        boolean outputDone = false;

        codec.start();
        try {
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        long ptsUs = (long) frame * frameDivisor * 1000;
                        if (frame >= frames) {
                            codec.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            gifInterface.seekToFrame(frame);
                            canvas.drawBitmap(gifInterface.getBitmap(), null, dst, paint);
                            scaled.getPixels(argb, 0, width, 0, 0, width, height);
                            toYuv(argb, yuv);
                            ByteBuffer buffer = codec.getInputBuffers()[inIndex];
                            buffer.clear();
                            buffer.put(yuv);
                            codec.queueInputBuffer(inIndex, 0, yuv.length, ptsUs, 0);
                            frame++;
                            // 100 is reported by the caller once the file is complete.
                            progress.onNext(frame * 99 / frames);
                        }
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    trackIndex = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (outIndex >= 0) {
                    ByteBuffer data = codec.getOutputBuffers()[outIndex];
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // already in the track format given to the muxer.
                        info.size = 0;
                    }
                    if (info.size > 0 && trackIndex >= 0) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, data, info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            codec.stop();
            codec.release();
            if (trackIndex >= 0) {
                muxer.stop();
            }
            muxer.release();
            scaled.recycle();
        }
    }

    /**
     * ARGB to YUV420 (BT.601), planar (I420) or semi-planar (NV12) as the encoder expects.
     */
    private void toYuv(int[] argb, byte[] yuv) {
        boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int frameSize = width * height;
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (semiPlanar) {
                        yuv[uIndex++] = u;
                        yuv[uIndex++] = v;
                    } else {
                        yuv[uIndex++] = u;
                        yuv[vIndex++] = v;
                    }
                }
            }
        }
    }

    private static MediaCodecInfo selectCodec() throws IOException {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    return info;
                }
            }
        }
        throw new IOException("No encoder for " + MIME_TYPE);
    }

    private static int selectColorFormat(MediaCodecInfo codecInfo) throws IOException {
        for (int format : codecInfo.getCapabilitiesForType(MIME_TYPE).colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return format;
            }
        }
        throw new IOException("No YUV420 input format on " + codecInfo.getName());
    }
}
