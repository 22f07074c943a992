package com.cyrotro.picplaypost.gifhandler.videoEncodeMux;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyrotro.picplaypost.gifhandler.GifInterface;
import com.cyrotro.picplaypost.manager.FFMpegManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.subjects.PublishSubject;

/**
 * Encodes the frames of a loaded GifInterface to an h264 mp4 file with the app's ffmpeg. The
 * frames are written as numbered PNGs to a folder of their own in the cache dir, which ffmpeg
 * reads as an image sequence at one frame per frame divisor.
 */
public class GifDataVideoEncodingAndMuxing {

    private final Context context;
    private final GifInterface gifInterface;
    private final File output;
    private final PublishSubject<Integer> progress;

    private int frames;
    // ms each frame is shown.
    private int frameDivisor = 100;

    public GifDataVideoEncodingAndMuxing(Context context, GifInterface gifInterface, File output, PublishSubject<Integer> progress) {
        this.context = context;
        this.gifInterface = gifInterface;
        this.output = output;
        this.progress = progress;
    }

    public void setFrameDivisor(int frameDivisor) {
        this.frameDivisor = frameDivisor;
    }

    /**
     * Takes the frame count and frame duration in ms, and puts the ffmpeg binary in the files dir.
     */
    public void prepare(int frames, int frameDivisor) throws IOException {
        this.frames = frames;
        this.frameDivisor = frameDivisor;
        FFMpegManager.getInstance().loadFFMpeg(context);
    }

    public void encode() throws IOException {
        File folder = new File(context.getCacheDir(), output.getName() + ".frames");
        folder.mkdirs();
        try {
            for (int frame = 0; frame < frames; frame++) {
                gifInterface.seekToFrame(frame);
                FileOutputStream out = new FileOutputStream(new File(folder, frame + ".png"));
                try {
                    gifInterface.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                // 100 is reported by the caller once the file is complete.
                progress.onNext((frame + 1) * 99 / frames);
            }

            // ffmpeg's exit code isn't reported, so a file left from an earlier run must not count.
            output.delete();
            FFMpegManager.getInstance().executeCommand(new String[]{
                    context.getFilesDir().getPath() + "/ffmpeg", "-y",
                    "-framerate", "1000/" + frameDivisor, "-i", folder.getPath() + "/%d.png",
                    // h264 in yuv420p takes only an even width and height
                    "-vf", "pad=ceil(iw/2)*2:ceil(ih/2)*2", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                    output.getAbsolutePath()});
            if (output.length() == 0) {
                throw new IOException("ffmpeg wrote no video for the gif");
            }
        } finally {
            File[] written = folder.listFiles();
            if (written != null) {
                for (File file : written) {
                    file.delete();
                }
            }
            folder.delete();
        }
    }
}
