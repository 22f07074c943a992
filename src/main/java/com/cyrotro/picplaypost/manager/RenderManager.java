/*
 * Turns an image renderer or video renderer into RxJava Observables that do their work when
 * subscribed and emit the saved file's path. Photos are rendered once and registered in
 * MediaStore, and `renderVideo` polls a `VideoRenderer` until it finishes.
 * `renderVideoWithSubjects` runs several threads at once: an off-screen GL view's frames are
 * captured on the UI thread into pooled bitmaps and queued to an encoding thread that writes a raw
 * H.264 stream, while a sound thread builds `mixed.aac` with ffmpeg. The subscribing thread waits
 * on the volatile flags `framesDone` and `soundsDone`, then starts `CreateVideoThread` to mux both
 * and waits on `videoDone`. Every ffmpeg process is recorded in `processes`, which is handed to
 * the unsubscription listener thread.
 */
package com.cyrotro.picplaypost.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.RenderScript.ArgbToYuv420PackedSemiPlanar;
import com.cyrotro.picplaypost.RenderScript.MediaEncoder;
import com.cyrotro.picplaypost.compat.GLTextureView;
import com.cyrotro.picplaypost.compat.KUtils;
import com.cyrotro.picplaypost.compat.OutputRendererCompat;
import com.cyrotro.picplaypost.compat.UnsubscriptionListenerThread;
import com.cyrotro.picplaypost.compat.VideoRendererCompat;
import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.MediaScanner;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

/**
 * One instance holds per-render state in plain fields, and `renderVideoWithSubjects` resets most
 * of them at its start, so two renders on the same instance must not overlap.
 */
public class RenderManager {

    /**
     * Assigned from the arguments of `renderVideoWithSubjects` when a render starts.
     */
    PublishSubject<Integer> frameSubject;
    PublishSubject<String> statusSubject;
    /**
     * Sets both the capture spacing (1000 / 25 = 40 ms between frames) and the `-r` rate given to
     * ffmpeg when the raw stream is muxed.
     */
    final int frameRate = 25;
    /**
     * Starts true and is set false just before frame capture begins. The encoding thread sets it
     * true when its loop exits, and the subscribing thread polls it, hence `volatile`.
     */
    volatile boolean framesDone = true;
    /**
     * Written by `ConcatSoundsThread` or `JoinSoundsThread` once `mixed.aac` is built, and polled
     * by the subscribing thread.
     */
    volatile boolean soundsDone = false;
    /**
     * Set true by `CreateVideoThread` after the mux command returns. It also stops frame capture
     * in the progress listener.
     */
    volatile boolean videoDone = false;
    /**
     * Every process started by `runFfmpeg` is appended here, and the same list is given to
     * `UnsubscriptionListenerThread`.
     */
    List<Process> processes = new ArrayList<Process>();
    /**
     * Renderer time in ms at which the next capture slot opens. It starts at 40 and advances 40 ms
     * per slot.
     */
    int nextFrameThreshold = 1000 / frameRate;
    /**
     * Counts bitmaps put on the encode queue; it is only incremented and reset here.
     */
    int framesSubmitted = 0;
    /**
     * Counts frames delivered by the encoder callback; it is used only in the log line.
     */
    int encodedFrameCount = 0;
    /**
     * Set when the video renderer reports completion, as the start point for the "Frames created"
     * timing log.
     */
    long framesStartTime = 0;
    /**
     * Raw encoded output. It is held in a field so the encoder callback can reach it, and it is
     * closed by the subscribing thread after capture ends.
     */
    BufferedOutputStream outputStream = null;

    /**
     * The work runs on whatever thread subscribes. It clears the MediaStore row for the fixed
     * photo path, renders, inserts a new image row, and emits the path if it is non-null before
     * completing.
     */
    public Observable<String> renderPhoto(final Context context, final ImageRenderer renderer, final boolean showMediaNotification) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                saveImage(subscriber);
            }

            public void saveImage(Subscriber<? super String> subscriber) {
                long startTime = System.currentTimeMillis();

                //for SD card
                try {
                    // Clearing the stale entry is wrapped on its own so a failure here is only
                    // logged and rendering still goes ahead.
                    String root = Environment.getExternalStorageDirectory().toString();
                    String tempdir = new File(root + "/PicPlayPost").getAbsolutePath();
                    String path = tempdir + "/PicPlayPostPhoto.jpeg";

                    ContentResolver cr = context.getContentResolver();
                    String where = MediaStore.Images.Media.DATA + "=?";
                    // Removes any MediaStore row whose DATA column equals this path, so the insert
                    // below does not add a second row for the same file.
                    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{path});

                } catch (Exception e) {
                    Log.e("RenderManager", e.getMessage(), e);
                }

                // With a media notification the image is rendered to the gallery; otherwise it
                // goes to the share file.
                String path = showMediaNotification ? renderer.renderToGallery() : renderer.renderToShareFile();
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATA, path);
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Log.d("RenderManager", "Image:" + path);
                Log.d("RenderManager", "Image rendered in:" + (System.currentTimeMillis() - startTime) + " ms");
                // A null path emits no item, and the subscriber only receives `onCompleted`.
                if (path != null) {
                    subscriber.onNext(path);
                }
                subscriber.onCompleted();

            }
        });
    }

    /**
     * Delegates encoding to `VideoRenderer` and polls it every 100 ms. If the subscriber
     * unsubscribes, the renderer is stopped and released, and the method returns without emitting
     * or completing. Any exception during setup or encoding is passed to `onError`.
     */
    public Observable<String> renderVideo(final Context context, final VideoRenderer renderer,
                                          final boolean showMediaNotification, final float trimmedDuration,
                                          final GLVideoFactory factory) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                encodeVideo(subscriber);
            }

            public void encodeVideo(Subscriber<? super String> subscriber) {
                try {

                    String output;
                    String path;

                    // A fresh info object is built for each subscription, so duration changes
                    // below do not leak into other renders.
                    GLFrameInputInfo info = factory.createRendererInfo();

                    output = info.getOutput().getOutputPath();

                    // If the output path contains the temporary file name, `path` becomes the
                    // sibling with the final name; otherwise both strings are equal.
                    path = output.replace("PicPlayPostVideoTemp.mp4", "PicPlayPostVideo.mp4");

                    try {
                        ContentResolver cr = context.getContentResolver();
                        String where = MediaStore.Video.Media.DATA + "=?";
                        // Both the temporary and the final path are removed from MediaStore so
                        // earlier renders leave no stale rows.
                        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{output});
                        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{path});

                    } catch (Exception e) {
                        Log.e("RenderManager", e.getMessage(), e);
                    }

                    // The scanner runs on both paths before encoding, but only when the media
                    // notification is wanted.
                    if (showMediaNotification) {
                        MediaScanner scanner = new MediaScanner(context);
                        scanner.startScan(output);
                        scanner.startScan(path);
                    }

                    // A trimmed duration of zero or less keeps the duration the factory set.
                    if (trimmedDuration > 0) {
                        info.setDuration(trimmedDuration);
                    }

                    renderer.startEncode(info, null);

                    // An interrupted sleep is only logged, so the loop keeps polling until the
                    // renderer finishes or the subscriber leaves.
                    while (!renderer.isFinished()) {

                        try {
                            Thread.sleep(100);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Unsubscription is checked once per 100 ms tick. The renderer is stopped
                        // before its listener is cleared and its resources are released.
                        if (subscriber.isUnsubscribed()) {

                            renderer.stop();
                            renderer.setListener(null);
                            renderer.releaseResources();
                            return;
                        }
                    }

                    // A failure while releasing is only printed, so the finished file is still
                    // published.
                    try {
                        renderer.setListener(null);
                        renderer.releaseResources();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // In share mode the published path is replaced by whatever
                    // `PPPShareFileUtils.finalizeVideoPath` returns.
                    if (!showMediaNotification) {
                        output = PPPShareFileUtils.finalizeVideoPath();
                    }

                    MediaScanner scanner = new MediaScanner(context);
                    scanner.startScan(output);

                    ContentValues values = new ContentValues(2);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.Video.Media.DATA, output);

                    context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                    // A null output emits no item but still completes.
                    if (output != null) {
                        subscriber.onNext(output);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {

                    subscriber.onError(e);

                }
            }
        });
    }


    /**
     * An Activity is required because the GL view is attached to its layout and all capture runs
     * through `runOnUiThread`. The subscribing thread sets up the views, queue, encoder and sound
     * thread, then blocks until frames and sounds are done. It then muxes, waits again, and emits
     * the output path. If the subscriber unsubscribes during capture, resources are released, the
     * output file is deleted, and nothing is emitted.
     */
    public Observable<String> renderVideoWithSubjects(final Activity context,
                                                      final boolean showMediaNotification, final float trimmedDuration,
                                                      final GLVideoFactory factory,
                                                      final PublishSubject<Integer> frameSubject,
                                                      final PublishSubject<String> statusSubject) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                renderVideoInBackground(subscriber);
            }

            public void renderVideoInBackground(final Subscriber<? super String> subscriber) {
                try {

                    // Gets the subscriber and the shared `processes` list. It is interrupted after
                    // `onCompleted`, near the end of this method.
                    UnsubscriptionListenerThread unsubscriptionListenerThread = new UnsubscriptionListenerThread(subscriber, processes);
                    unsubscriptionListenerThread.start();

                    RenderManager.this.frameSubject = frameSubject;
                    RenderManager.this.statusSubject = statusSubject;

                    // `info` is final because the encoding thread and UI runnables read its width
                    // and height.
                    final GLFrameInputInfo info = factory.createRendererInfo();
                    String output = info.getOutput().getOutputPath();
                    // Same temporary-to-final name substitution as in `renderVideo`; when there is
                    // no match, `path` equals `output`.
                    final String path = output.replace("PicPlayPostVideoTemp.mp4", "PicPlayPostVideo.mp4");

                    try {
                        ContentResolver cr = context.getContentResolver();
                        String where = MediaStore.Video.Media.DATA + "=?";
                        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{output});
                        cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{path});

                    } catch (Exception e) {
                        Log.e("RenderManager", e.getMessage(), e);
                    }

                    if (showMediaNotification) {
                        MediaScanner scanner = new MediaScanner(context);
                        scanner.startScan(output);
                        scanner.startScan(path);
                    }

                    if (trimmedDuration > 0) {
                        info.setDuration(trimmedDuration);
                    }


                    // The instance fields are reset because a `RenderManager` can serve more than
                    // one render. The threshold returns to its first 40 ms slot.
                    soundsDone = false;
                    videoDone = false;
                    nextFrameThreshold = 1000 / frameRate;
                    framesSubmitted = 0;

                    // Leftover frames and temporary audio from an earlier render are removed
                    // before the sound thread starts writing new files.
                    KUtils.clearVideoFrames();
                    KUtils.clearTempAudio();

                    //Join/Concatenate sounds
                    if (info.isLooping()) {
                        new ConcatSoundsThread(info, factory, context).start();
                    } else {
                        new JoinSoundsThread(info, factory, context).start();
                    }

                    // Create directory for frames
                    String framesPath = KUtils.videoFramesDir;
                    // `mkdir` creates only the last directory level, so the parent of the frames
                    // directory must already exist.
                    File framesDir = new File(framesPath);
                    if (!framesDir.exists()) {
                        framesDir.mkdir();
                    }

                    // Set false only after the directory exists, so the wait loop below blocks
                    // until the encoding thread finishes.
                    framesDone = false;

                    //adding opengl view
                    final RelativeLayout layout = (RelativeLayout) context.findViewById(R.id.preview_fragment_container);

                    // The view's frames are copied into bitmaps by the progress listener; its own
                    // renderer is `OutputRendererCompat`, built from `info`.
                    final GLTextureView view = new GLTextureView(context);

                    //choose between OpenGL ES 1.x, 2.0 and 3.0
                    view.setEGLContextClientVersion(2);

                    final OutputRendererCompat compat = new OutputRendererCompat(info);
                    compat.useSurfaceCallback = true;
                    view.setRenderer(compat);
                    view.start();

                    // Converts captured ARGB bitmaps to packed semi-planar YUV 4:2:0 at the render
                    // size.
                    final ArgbToYuv420PackedSemiPlanar planar = new ArgbToYuv420PackedSemiPlanar(context, info.width, info.height);

                    compat.videoRenderer = new VideoRendererCompat(context);

                    // width rounded up to a multiple of 16
                    final int w16 = (info.width + 15) >> 4 << 4;

                    //OpenGL end

                    //MediaEncoder

                    // Prepare encoder crap
                    File out = new File(framesDir, "out.h264");
                    // The raw encoded stream goes into the frames directory as `out.h264`, which
                    // `CreateVideoThread` later reads as its video input.
                    FileOutputStream fos = new FileOutputStream(out);
                    outputStream = new BufferedOutputStream(fos);

                    // Sized by `info.width`, while the pooled bitmaps use the 16-aligned width
                    // `w16`.
                    final MediaEncoder encoder = new MediaEncoder(info.width, info.height);

                    encodedFrameCount = 0;

                    // Called once per encoded frame; it appends the frame bytes to `out.h264` in
                    // arrival order.
                    encoder.setFrameListener(new MediaEncoder.EncodedFrameListener() {

                        @Override
                        public void onEncodedFrame(ByteBuffer encoded, int size) {
                            encodedFrameCount++;
                            Log.i("RenderManager", "Got encoded frame" + " size = " + size +
                                    " encoded frame: " + encodedFrameCount);
                            // After the stream is closed, frames that arrive later are counted but
                            // not written.
                            if (outputStream == null) {
                                return;
                            }
                            byte[] bytes;

                            // A heap-backed buffer's array is used directly. Otherwise `size`
                            // bytes are copied out and the buffer is rewound so its position
                            // returns to zero.
                            if (encoded.hasArray()) {

                                bytes = encoded.array();

                            } else {

                                bytes = new byte[size];
                                encoded.get(bytes);
                                encoded.rewind();
                            }

                            try {
                                // Only the first `size` bytes are written. An IOException drops
                                // that frame's bytes and the callback returns normally.
                                outputStream.write(bytes, 0, size);
                            } catch (IOException e) {

                                e.printStackTrace();
                            }
                        }
                    });

                    // Unbounded hand-off from the UI thread, which fills bitmaps, to the encoding
                    // thread. `put` never blocks here because there is no capacity limit.
                    final LinkedBlockingQueue<BmpQueueElement> queue = new LinkedBlockingQueue<BmpQueueElement>();

                    // Twenty bitmaps are preallocated at the 16-aligned width. For example, a
                    // width of 1080 gives (1080 + 15) >> 4 << 4 = 1095 >> 4 << 4 = 68 << 4 = 1088.
                    final BitmapPool pool = new BitmapPool(w16, info.height, 20);
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {

                            // One YUV buffer is reused for every frame. It holds full-size luma
                            // plus half-size chroma: for w16 = 720 and height 1280, that is 720 ×
                            // 1280 × 3 / 2 = 1,382,400 bytes.
                            byte[] yuv = new byte[w16 * info.height * 3 / 2];
                            Log.i("RenderManager", "encoding thread started.");

                            // Ends either on unsubscription or when the end element is taken.
                            while (!subscriber.isUnsubscribed()) {
                                BmpQueueElement el = null;
                                try {
                                    // `take` blocks until an element arrives. An interrupt leaves
                                    // `el` null, and the loop rechecks the subscriber.
                                    el = queue.take();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (el == null) {
                                    continue;
                                }
                                try {
                                    // Only the end element has a null bitmap, so it is never
                                    // converted.
                                    if (el.bitmap != null) {
                                        ByteBuffer tobeEncoded = planar.convert(yuv, el.bitmap);
                                        // Encoding!
                                        encoder.encode(tobeEncoded);
                                    }
                                    // flag 4 marks the end of the stream
                                    if ((el.flags & 4) != 0) {
                                        break;
                                    } else {
                                        // A frame bitmap returns to the pool only after `encode`
                                        // returns, so the UI thread cannot refill it while it is
                                        // still being converted.
                                        pool.release(el);
                                    }
                                } catch (Exception e) {
                                    // An exception skips just that element, and the loop keeps
                                    // taking frames.
                                    continue;
                                }
                            }

                            Log.i("RenderManager", "encoding thread done.");
                            // Also reached when the loop stops because of unsubscription, which
                            // lets the subscribing thread's wait loop finish.
                            framesDone = true;
                            Log.i("RenderManager", "Frames created in ms: " + (System.currentTimeMillis() - framesStartTime));
                        }
                    };

                    // The consumer thread is started before the progress listener is installed, so
                    // it is already waiting when the first frame is queued.
                    new Thread(r).start();

                    compat.videoRenderer.setListener(new IVideoRendererListener() {
                        // True once the current 40 ms slot has had its frame captured. It is
                        // cleared when progress reaches the threshold. For example, with threshold
                        // 40: progress 10 captures a frame, progress 30 is skipped, and progress
                        // 45 moves the threshold to 80 and captures again. A jump over several
                        // slots advances the threshold by only one step per call.
                        boolean frameDue = false;

                        @Override
                        public void onProgress(final long currentTime) {
                            if (subscriber.isUnsubscribed()) {
                                return;
                            }
                            // Capture is posted to the UI thread because the bitmap is read from
                            // the view there. Each progress tick becomes one runnable.
                            context.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (view == null) {
                                            return;
                                        }

                                        if (compat == null) {
                                            return;
                                        }
                                        // The sentinel time -2 queues the end element (null
                                        // bitmap, flag 4), which makes the encoding thread stop.
                                        if (currentTime == -2L) {
                                            // All frames are rendered so I'm done.
                                            try {
                                                queue.put(new BmpQueueElement(null, 4));
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Nothing is captured at time zero or below, or after
                                            // muxing has set `videoDone`.
                                            if (currentTime > 0 && !videoDone) {
                                                if (currentTime >= nextFrameThreshold) {
                                                    nextFrameThreshold += 1000 / frameRate;
                                                    frameDue = false;
                                                }

                                                if (!frameDue) {
                                                    BmpQueueElement el = pool.obtain();
                                                    // Copies the current view contents into the pooled
                                                    // bitmap before it is queued.
                                                    view.getBitmap(el.bitmap);
                                                    try {
                                                        queue.put(el);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    framesSubmitted++;
                                                    frameDue = true;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception drops only this tick's capture; later
                                        // ticks still run.
                                        return; //give up on job
                                    }
                                }
                            });
                        }


                        @Override
                        public void onRenderComplete() {
                            context.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    compat.videoRenderer.resumeRendering();

                                    framesStartTime = System.currentTimeMillis();
                                }
                            });
                        }
                    });

                    // Index 0 places the GL view beneath the container's existing children, sized
                    // to the render dimensions and centered.
                    context.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            //add view below the other children
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(info.width, info.height);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);

                            layout.addView(view, 0, params);


                        }
                    });

                    // The subscribing thread waits for both the encoding thread and the sound
                    // thread, checking every 100 ms, unless the subscriber leaves first.
                    while ((!framesDone || !soundsDone) && !subscriber.isUnsubscribed()) {
                        try {
                            Thread.sleep(100);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // All releases share one try block, so an exception skips the releases after
                    // it without any log.
                    try {
                        outputStream.close();
                        pool.destroy();
                        planar.release();
                        encoder.release();
                        compat.videoRenderer.pauseRendering();
                        compat.videoRenderer.releaseReferences();
                    } catch (Exception e) {

                    }

                    // The view is removed on the UI thread; this does not wait for the removal to
                    // finish.
                    context.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            layout.removeView(view);
                        }
                    });

                    // After cancellation, any file already at the output path is deleted and the
                    // method returns without emitting, muxing or interrupting the listener thread.
                    if (subscriber.isUnsubscribed()) {
                        File videoFile = new File(output);
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                        return;
                    }

                    // Muxing starts only after both `framesDone` and `soundsDone` are true. This
                    // thread then polls `videoDone` every 100 ms.
                    new CreateVideoThread(output, context).start();

                    while (!videoDone) {
                        try {
                            Thread.sleep(100);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // In share mode the emitted path comes from
                    // `PPPShareFileUtils.finalizeVideoPath`.
                    if (!showMediaNotification) {
                        output = PPPShareFileUtils.finalizeVideoPath();
                    }
                    MediaScanner scanner = new MediaScanner(context);
                    scanner.startScan(output);

                    ContentValues values = new ContentValues(2);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.Video.Media.DATA, output);
                    if (output != null) {
                        subscriber.onNext(output);
                    }
                    subscriber.onCompleted();

                    // The listener thread is stopped only after the subscriber has received its
                    // result.
                    unsubscriptionListenerThread.interrupt();

                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * For each placeholder with a path, takes the last path segment without ".ppp" as the base
     * name; for example, "/x/clip1.ppp" gives "clip1". The placeholder's layer value is used as a
     * volume percentage. When `audiosDir/clip1.aac` exists and the level is below 95, ffmpeg
     * writes a scaled copy to `tempAudiosDir/clip1.aac`; a level of 60 becomes "volume=0.6".
     */
    private void adjustPlaceholderVolumes(final WeakReference<Activity> activity, GLFrameInputInfo info) {

        List<String> cmdParts = new ArrayList<String>();


        String mediaPath;
        String filename;
        GLPlaceholderInfo phInfo;
        int volumeLevel;
        for (int i = 0, size = info.getPlaceholders().size(); i < size; i++) {
            phInfo = (GLPlaceholderInfo) info.getPlaceholders().get(i);

            if (phInfo == null || TextUtils.isEmpty(phInfo.getPath())) {
                continue;
            }

            mediaPath = phInfo.getPath();

            String[] parts = mediaPath.split("/");
            String item = parts[parts.length - 1];
            item = item.replace(".ppp", "");
            filename = item;
            volumeLevel = phInfo.getLayer();

            String original = KUtils.audiosDir + filename + ".aac";
            // Levels of 95 and above are left untouched, and the callers read the original file
            // for those.
            if (new File(original).exists() && volumeLevel < 95) {

                cmdParts.clear();
                // The ffmpeg binary is run from the app's files directory.
                cmdParts.add(activity.get().getFilesDir().getPath() + "/ffmpeg");
                cmdParts.add("-y");
                cmdParts.add("-i");
                cmdParts.add(original);
                cmdParts.add("-af");
                cmdParts.add("volume=" + volumeLevel / 100f);
                cmdParts.add("-strict");
                cmdParts.add("-2");
                cmdParts.add(KUtils.tempAudiosDir + filename + ".aac");
                String[] finalCmd = cmdParts.toArray(new String[cmdParts.size()]);
                runFfmpeg(finalCmd);
            }
        }
        cmdParts.clear();
    }

    /**
     * Applies a 3-second fade-in from the start and a 3-second fade-out ending at `frameDuration`
     * seconds; 20 seconds gives `afade=t=out:st=17:d=3`. The result is written to `muxed.aac`,
     * then renamed over `mixed.aac`. The caller's argument list is cleared first so earlier
     * arguments are not carried over.
     */
    private void fadeSounds(ArrayList<String> cmdParts, final WeakReference<Activity> activity, int frameDuration) {

        Log.i("RenderManager", "FADING STARTED");
        long startTime = System.currentTimeMillis();
        String mixed = KUtils.audiosDir + "mixed.aac";
        String muxed = KUtils.audiosDir + "muxed.aac";

        cmdParts.clear();
        cmdParts.add(activity.get().getFilesDir().getPath() + "/ffmpeg");
        cmdParts.add("-y");
        cmdParts.add("-i");
        cmdParts.add(mixed);
        cmdParts.add("-af");
        cmdParts.add("afade=t=in:ss=0:d=3,afade=t=out:st=" + (frameDuration - 3) + ":d=3");
        cmdParts.add("-strict");
        cmdParts.add("-2");
        cmdParts.add(muxed);
        String[] finalCmd = cmdParts.toArray(new String[cmdParts.size()]);
        runFfmpeg(finalCmd);

        File muxedFile = new File(muxed);
        muxedFile.renameTo(new File(mixed));

        Log.i("RenderManager", "Faded Sounds in ms: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Copies the music file to `audiosDir/<name>.aac` and trims it from the music start time. It
     * then concatenates enough copies to fill the loop duration, cuts the result to that duration,
     * and applies the music volume, all in place. It returns null if the copy fails. Durations are
     * in ms and formatted with `KUtils.formatDuration`.
     */
    private String loopAudioTrack(ApplicationState appState, final WeakReference<Activity> activity, GLVideoFactory factory) {

        ArrayList<String> cmdParts = new ArrayList<String>();

        String trackPath = null;

        final int songDuration =
                appState.getMediaManager().getMusic().getEndTime() -
                        appState.getMediaManager().getMusic().getStartTime();

        int loopDuration = 0;
        // In slideshow (sequential) mode the loop lasts the frame duration; otherwise it lasts the
        // trimmed song length.
        boolean isSlideshow = appState.isSequentialMode();
        if (isSlideshow) {
            loopDuration = (int) RenderingInfoFactory.getFrameDuration(activity.get(), factory.getFrameInstance());
        } else {
            if (appState.getMediaManager().hasMusic()) {
                loopDuration = songDuration;
            }
        }

        // The base name comes from the last path segment minus ".ppp", the same rule the
        // placeholder code uses.
        String[] parts = appState.getMediaManager().getMusic().getPath().split("/");
        String filename = parts[parts.length - 1];
        filename = filename.replace(".ppp", "");

        //process original
        trackPath = KUtils.audiosDir + filename + ".aac";
        try {
            KUtils.copyFile(new File(appState.getMediaManager().getMusic().getPath()), new File(trackPath));
        } catch (IOException e) {
            e.printStackTrace();
            trackPath = null;
        }

        if (trackPath != null) {

            /* LOOP PART */

            int loopCount = 1;
            // For example, a 30000 ms song over a 70000 ms loop gives ceil(2.33) + 1 = 4 copies. A
            // loop no longer than the song keeps one copy.
            if (loopDuration > songDuration) {
                loopCount = (int) Math.ceil((double) loopDuration / (double) songDuration) + 1;
            }
            long trackTrimStart = appState.getMediaManager().getMusic().getStartTime();

            cmdParts.add(activity.get().getFilesDir().getPath() + "/ffmpeg");
            cmdParts.add("-y");

            cmdParts.add("-ss");
            // `-ss` placed before `-i` seeks the input to the music start time.
            cmdParts.add(KUtils.formatDuration(trackTrimStart));

            cmdParts.add("-i");
            cmdParts.add(trackPath);

            cmdParts.add("-t");
            if (loopCount == 1) {
                // With one copy the length is `loopDuration + trackTrimStart`; for example, start
                // 5000 with loop 20000 gives 25000 ms.
                cmdParts.add(KUtils.formatDuration(loopDuration + trackTrimStart));
            } else {
                cmdParts.add(KUtils.formatDuration(songDuration));
            }

            cmdParts.add("-strict");
            cmdParts.add("-2");

            cmdParts.add(KUtils.audiosDir + "temp.aac");

            String[] finalCmd = cmdParts.toArray(new String[cmdParts.size()]);
            runFfmpeg(finalCmd);
            cmdParts.clear();

            // The trimmed file replaces the copy at `trackPath`, so the concat step reads the
            // trimmed track.
            new File(KUtils.audiosDir + "temp.aac").renameTo(new File(trackPath));

            /* END LOOP PART */

            /* CAT PART */
            cmdParts.add(activity.get().getFilesDir().getPath() + "/ffmpeg");
            cmdParts.add("-y");
            cmdParts.add("-i");

            StringBuilder sb = new StringBuilder();
            sb.append("concat:");

            // Builds the ffmpeg concat protocol input, such as "concat:T|T|T" for three copies,
            // with no trailing separator.
            for (int i = 0; i < loopCount; i++) {
                sb.append(trackPath);
                if (i < loopCount - 1) {
                    sb.append("|");
                }
            }

            cmdParts.add(sb.toString());

            cmdParts.add("-t");

            cmdParts.add(KUtils.formatDuration(loopDuration));

            cmdParts.add("-af");
            // The music volume is a percentage; 80 becomes "volume=0.8".
            cmdParts.add("volume=" + appState.getMediaManager().getMusic().getVolume() / 100f);

            cmdParts.add("-strict");
            cmdParts.add("-2");

            cmdParts.add(KUtils.audiosDir + "temp.aac");

            finalCmd = cmdParts.toArray(new String[cmdParts.size()]);
            runFfmpeg(finalCmd);

            new File(KUtils.audiosDir + "temp.aac").renameTo(new File(trackPath));

            /* END CAT PART */
        }

        return trackPath;
    }

    /**
     * Every started process is added to processes. Stderr is merged into stdout, which is read to
     * the end, and then the process is waited for. The result is true when that output is empty or
     * lists "Stream #0:1:"; callers in this class ignore it.
     */
    private boolean runFfmpeg(String cmd[]) {

        boolean canTrim = true;
        try {
            // Merging stderr into stdout means a single stream must be drained, so the child
            // cannot block on an unread error pipe.
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();

            processes.add(process);
            // standard output, with the error output merged in
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            int read;
            final char[] buffer = new char[4096];
            final StringBuffer output = new StringBuffer();
            // The output is read to its end before `waitFor`, so the process can never stall on a
            // full pipe while this thread waits.
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }


            // wait for the process to finish
            process.waitFor();
            // close the stream
            reader.close();

            String finalOutput = output.toString();
            Log.d("RenderManager", finalOutput);

            // an empty output, or one that lists a second stream, counts as success
            if (finalOutput.contentEquals("")) {
                canTrim = true;
            } else {
                canTrim = finalOutput.contains("Stream #0:1:") ? true : false;
            }

        } catch (IOException e) {
            // A start failure or an interrupted wait returns false; the process may already be in
            // `processes`.
            e.printStackTrace();
            canTrim = false;
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            canTrim = false;
        }

        return canTrim;

    }

    /**
     * A collection of Bitmaps that can be reused bitmap, recycle them to avoid
     * the memory allocation time.
     */
    static final class BitmapPool {
        /**
         * Free elements only. Elements that are out on the queue are not listed until they are
         * released.
         */
        LinkedList<BmpQueueElement> pool = new LinkedList<BmpQueueElement>();
        int width;
        int height;

        /**
         * Preallocates `count` ARGB bitmaps of the given size, each with flags 0.
         */
        public BitmapPool(int width, int height, int count) {
            this.width = width;
            this.height = height;
            for (int i = 0; i < count; i++) {
                pool.add(new BmpQueueElement(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 0));
            }
        }

        // get an element from the pool
        synchronized public BmpQueueElement obtain() {
            // An empty pool allocates a new bitmap, and releasing it later adds it to the list, so
            // the pool can grow past its initial count.
            BmpQueueElement e;
            try {
                e = pool.removeFirst();
            } catch (NoSuchElementException ex) {
                // pool is empty, create new elements.
                e = new BmpQueueElement(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 0);
            }
            return e;
        }

        // release an element to the pool
        synchronized public void release(BmpQueueElement e) {
            // Flags are cleared so a reused element is never mistaken for the end element.
            e.flags = 0; // clear flags.
            pool.add(e);
        }

        /**
         * Recycles only the bitmaps currently in the pool, then drops the list. It must be the
         * last call, since `obtain` and `release` would then dereference null.
         */
        synchronized public void destroy() {
            for (BmpQueueElement e : pool) {
                if (e.bitmap != null) {
                    e.bitmap.recycle();
                }
            }
            pool = null;
        }
    }

    /**
     * One queue entry: a frame bitmap with flags 0, or the end element with a null bitmap.
     */
    static final class BmpQueueElement {
        int flags;
        final Bitmap bitmap;

        BmpQueueElement(Bitmap b, int f) {
            this.flags = f;
            this.bitmap = b;
        }
    }

    /**
     * Muxes `mixed.aac`, if it exists, with the raw `out.h264` stream into the output path using
     * stream copy. It then deletes the temporary files and sets `videoDone`.
     */
    class CreateVideoThread extends Thread {

        private String outputPath;
        private WeakReference<Activity> activityRef;

        /**
         * Stores the output path and only a weak reference to the Activity, which is used to
         * locate the ffmpeg binary.
         */
        public CreateVideoThread(String preciousVideoCopy, Activity context) {
            outputPath = preciousVideoCopy;
            activityRef = new WeakReference<Activity>(context);
        }

        @Override
        public void run() {

            long startTime = System.currentTimeMillis();

            Log.i("RenderManager", "JOIN & CAT COMMAND STARTS HERE");

            List<String> cmdParts = new ArrayList<String>();

            boolean soundExists = false;
            //joining audio file with video

            cmdParts.add(activityRef.get().getFilesDir().getPath() + "/ffmpeg");
            cmdParts.add("-y");

            // Audio is optional; when `mixed.aac` is missing, the command has only the video input
            // and no audio options.
            if (new File(KUtils.audiosDir + "mixed.aac").exists()) {
                cmdParts.add("-i");
                cmdParts.add(KUtils.audiosDir + "mixed.aac");
                soundExists = true;
            }

            cmdParts.add("-i");
            cmdParts.add(KUtils.videoFramesDir + "out.h264");

            // The raw H.264 stream is given the 25 fps `frameRate`.
            cmdParts.add("-r");
            cmdParts.add(String.valueOf(frameRate));

            cmdParts.add("-c:v");
            cmdParts.add("copy");

            // `aac_adtstoasc` converts the ADTS AAC stream so it can be copied into the MP4
            // container.
            if (soundExists) {
                cmdParts.add("-c:a");
                cmdParts.add("copy");
                cmdParts.add("-bsf:a");
                cmdParts.add("aac_adtstoasc");
            }

            cmdParts.add("-strict");
            cmdParts.add("-2");

            cmdParts.add(outputPath);

            String[] finalCmd = cmdParts.toArray(new String[cmdParts.size()]);
            runFfmpeg(finalCmd);
            cmdParts.clear();

            // Temporary audio is cleared only when it was used; the frames directory is always
            // cleared.
            if (soundExists) {
                KUtils.clearTempAudio();
            }
            KUtils.clearVideoFrames();

            Log.i("RenderManager", "Joined Video in ms: " + (System.currentTimeMillis() - startTime));

            // Set whatever the ffmpeg result was, which ends the subscribing thread's wait.
            videoDone = true;

        }

    }

    /**
     * Used for looping projects. It joins the placeholder sounds end to end into `mixed.aac`,
     * optionally mixes in a looped music track, optionally fades, then sets `soundsDone`.
     */
    class ConcatSoundsThread extends Thread {

        private WeakReference<Activity> activityRef;
        GLFrameInputInfo info;
        GLVideoFactory factory;

        public ConcatSoundsThread(GLFrameInputInfo info, GLVideoFactory factory, Activity activity) {
            this.info = info;
            this.factory = factory;
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {

            long startTime = System.currentTimeMillis();

            ArrayList<String> cmdParts = new ArrayList<String>();

            // Volume-scaled copies must exist before the concat list below refers to the temp
            // directory.
            adjustPlaceholderVolumes(activityRef, info);

            cmdParts.add(activityRef.get().getFilesDir().getPath() + "/ffmpeg");
            cmdParts.add("-y");
            cmdParts.add("-i");

            StringBuilder sb = new StringBuilder();
            sb.append("concat:");
            String mediaPath;
            String filename;
            GLPlaceholderInfo phInfo;
            int volumeLevel;
            // Starts at the placeholder count and is decreased for each placeholder that adds
            // nothing to the concat list.
            int withSoundItemsCount = info.getPlaceholders().size();

            for (int i = 0, size = info.getPlaceholders().size(); i < size; i++) {
                phInfo = (GLPlaceholderInfo) info.getPlaceholders().get(i);

                if (phInfo == null || TextUtils.isEmpty(phInfo.getPath())) {
                    withSoundItemsCount--;
                    continue;
                }

                mediaPath = phInfo.getPath();

                String[] parts = mediaPath.split("/");
                String item = parts[parts.length - 1];
                item = item.replace(".ppp", "");
                filename = item;
                volumeLevel = phInfo.getLayer();

                String original = KUtils.audiosDir + filename + ".aac";
                // Placeholders below level 95 use the scaled copy made by
                // `adjustPlaceholderVolumes`; the rest use the original.
                if (new File(original).exists()) {

                    if (volumeLevel < 95) {
                        sb.append(KUtils.tempAudiosDir + filename + ".aac");
                    } else {
                        sb.append(KUtils.audiosDir + filename + ".aac");
                    }

                    if (i < size - 1) {
                        sb.append("|");
                    }

                } else {
                    // A locked placeholder with no audio file is filled with `quiet_sound.aac` to
                    // keep its slot in the sequence. An unlocked one is left out.
                    if (phInfo.isLocked()) {
                        sb.append(activityRef.get().getFilesDir().getPath() + "/quiet_sound.aac");
                        if (i < size - 1) {
                            sb.append("|");
                        }
                    } else {
                        withSoundItemsCount--;
                    }
                }

            }


            String concat = sb.toString();
            // A separator is appended after every entry except at the last index, so a skipped
            // final placeholder leaves a trailing "|". For example, "concat:a|b|" becomes
            // "concat:a|b".
            if (concat.endsWith("|")) {
                concat = concat.substring(0, concat.length() - 1);
            }

            cmdParts.add(concat);

            // with a single input, the file is copied instead of running ffmpeg
            if (withSoundItemsCount == 1) {
                try {
                    String audioFile = cmdParts.get(cmdParts.size() - 1);
                    audioFile = audioFile.replace("concat:", "");
                    KUtils.copyFile(new File(audioFile), new File(KUtils.audiosDir + "mixed.aac"));
                } catch (IOException e) {
                    if (e != null) {
                        Log.e("RenderManager", "Error while copying 1 audio file\n" + e.getMessage());
                    }

                }
            } else {
                cmdParts.add("-strict");
                cmdParts.add("-2");

                cmdParts.add(KUtils.audiosDir + "mixed.aac");

                String[] finalCmd = cmdParts.toArray(new String[cmdParts.size()]);
                runFfmpeg(finalCmd);
            }

            //Loop audio track
            ApplicationState appState = (ApplicationState) activityRef.get().getApplicationContext();
            // With music, the looped track and the joined sounds are mixed by `amix` into
            // `muxed.aac`, which is then renamed over `mixed.aac`.
            if (appState.getMediaManager().hasMusic()) {
                String trackPath = loopAudioTrack(appState, activityRef, factory);
                if (trackPath != null) {
                    cmdParts.clear();
                    cmdParts.add(activityRef.get().getFilesDir().getPath() + "/ffmpeg");
                    cmdParts.add("-y");

                    cmdParts.add("-i");
                    cmdParts.add(trackPath);
                    cmdParts.add("-i");
                    cmdParts.add(KUtils.audiosDir + "mixed.aac");

                    cmdParts.add("-filter_complex");
                    cmdParts.add("amix=inputs=2");

                    cmdParts.add("-strict");
                    cmdParts.add("-2");
                    cmdParts.add(KUtils.audiosDir + "muxed.aac");

                    String[] finalCmd = cmdParts.toArray(new String[cmdParts.size()]);
                    runFfmpeg(finalCmd);

                    File muxedFile = new File(KUtils.audiosDir + "muxed.aac");
                    muxedFile.renameTo(new File(KUtils.audiosDir + "mixed.aac"));
                }
            }

            Log.i("RenderManager", "Concated Sounds in ms: " + (System.currentTimeMillis() - startTime));

            // The frame duration in ms is cast to int, then divided by 1000 as an integer, so
            // 15500 becomes 15 seconds for the fade timing.
            if (info.isMuted()) {
                int frameDuration = (int) (RenderingInfoFactory.getFrameDuration(activityRef.get(),
                        factory.getFrameInstance())) / 1000;
                fadeSounds(cmdParts, activityRef, frameDuration);
            }

            // Set after every step, including any ffmpeg failures, since `runFfmpeg` results are
            // ignored here.
            soundsDone = true;
        }
    }

    /**
     * Used for non-looping projects. It plays the placeholder sounds and the looped music at the
     * same time by feeding each as a separate ffmpeg input to `amix`, or copies the single input
     * directly, then fades if muted and sets `soundsDone`.
     */
    class JoinSoundsThread extends Thread {

        private WeakReference<Activity> activityRef;
        GLFrameInputInfo info;
        GLVideoFactory factory;

        public JoinSoundsThread(GLFrameInputInfo info, GLVideoFactory factory, Activity activity) {
            this.info = info;
            this.factory = factory;
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {

            long startTime = System.currentTimeMillis();

            ArrayList<String> cmdParts = new ArrayList<String>();

            //Loop audio track
            String trackPath = null;
            // The music is looped before placeholder volumes are adjusted; the two steps write to
            // different files.
            ApplicationState appState = (ApplicationState) activityRef.get().getApplicationContext();
            if (appState.getMediaManager().hasMusic()) {
                trackPath = loopAudioTrack(appState, activityRef, factory);
            }

            adjustPlaceholderVolumes(activityRef, info);

            cmdParts.clear();
            cmdParts.add(activityRef.get().getFilesDir().getPath() + "/ffmpeg");
            cmdParts.add("-y");


            String mediaPath;
            String filename;
            GLPlaceholderInfo phInfo;
            int volumeLevel;
            // Counts the ffmpeg inputs: it starts at the placeholder count, goes down once for
            // each skipped placeholder, and goes up once for the music.
            int withSoundItemsCount = info.getPlaceholders().size();
            for (int i = 0, size = info.getPlaceholders().size(); i < size; i++) {
                phInfo = (GLPlaceholderInfo) info.getPlaceholders().get(i);

                if (phInfo == null || TextUtils.isEmpty(phInfo.getPath())) {
                    withSoundItemsCount--;
                    continue;
                }

                mediaPath = phInfo.getPath();

                String[] parts = mediaPath.split("/");
                String item = parts[parts.length - 1];
                item = item.replace(".ppp", "");
                filename = item;
                volumeLevel = phInfo.getLayer();

                String original = KUtils.audiosDir + filename + ".aac";
                // Unlike the concat path, placeholders at level 0 are left out entirely, and no
                // silent filler is used.
                if (new File(original).exists() && volumeLevel > 0) {

                    cmdParts.add("-i");
                    if (volumeLevel < 95) {
                        cmdParts.add(KUtils.tempAudiosDir + filename + ".aac");
                    } else {
                        cmdParts.add(KUtils.audiosDir + filename + ".aac");
                    }
                } else {
                    withSoundItemsCount--;
                }

            }

            // The music track is added last. For example, two placeholder sounds plus music give
            // "amix=inputs=3".
            if (trackPath != null) {
                cmdParts.add("-i");
                cmdParts.add(trackPath);

                withSoundItemsCount++;
            }


            // With one input, the last argument is that input's path, and it is copied to
            // `mixed.aac` without running ffmpeg.
            if (withSoundItemsCount == 1) {
                try {
                    KUtils.copyFile(new File(cmdParts.get(cmdParts.size() - 1)), new File(KUtils.audiosDir + "mixed.aac"));
                } catch (IOException e) {
                    if (e != null) {
                        Log.e("RenderManager", "Error while copying 1 audio file\n" + e.getMessage());
                    }

                }
            } else {
                cmdParts.add("-filter_complex");
                cmdParts.add("amix=inputs=" + withSoundItemsCount);
                cmdParts.add("-strict");
                cmdParts.add("-2");

                cmdParts.add(KUtils.audiosDir + "mixed.aac");

                String[] finalCmd = cmdParts.toArray(new String[cmdParts.size()]);
                runFfmpeg(finalCmd);
            }

            Log.i("RenderManager", "Joined Sounds in ms: " + (System.currentTimeMillis() - startTime));

            // Same fade step as the looping path; the frame duration is converted to whole seconds
            // by integer division.
            if (info.isMuted()) {
                int frameDuration = (int) (RenderingInfoFactory.getFrameDuration(activityRef.get(),
                        factory.getFrameInstance())) / 1000;
                fadeSounds(cmdParts, activityRef, frameDuration);
            }

            soundsDone = true;

        }

    }

}
