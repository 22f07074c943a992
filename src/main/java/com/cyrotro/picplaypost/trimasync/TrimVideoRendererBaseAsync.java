/*
 * Runs a renderer's video and audio work as separate Runnables, each naming its thread, timing the
 * call and logging the duration in seconds. Any Exception thrown by the render method is logged
 * and printed inside the runnable rather than leaving the thread, and the runnable drops its
 * renderer reference when done. Subclasses supply renderVideo() and renderAudio() and start the
 * threads.
 */
package com.cyrotro.picplaypost.trimasync;

import android.content.Context;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public abstract class TrimVideoRendererBaseAsync {
    protected Context context;
    abstract protected void renderVideo();
    abstract protected void renderAudio();
    protected TrimRenderVideoExecutor videoExecutor;
    protected TrimRenderAudioExecutor audioExecutor;

    protected TrimVideoRendererBaseAsync(Context context) {
        this.context = context;
    }
    protected void log(String logMessage) {
        Log.d(TrimVideoRendererBaseAsync.class.getSimpleName(), logMessage);
    }

    protected static class TrimRenderVideoExecutor implements Runnable {
        private TrimVideoRendererBaseAsync renderer;

        public TrimRenderVideoExecutor(TrimVideoRendererBaseAsync renderer) {
            this.renderer = renderer;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("Th_TrimRenderVideo");
            try {
                long t3 = System.currentTimeMillis();
                renderer.renderVideo();
                // Elapsed milliseconds are shown as seconds with one decimal, so 12,345 ms logs as
                // 12.3.
                t3 = System.currentTimeMillis() - t3;
                renderer.log("Rendered VIDEO track in " + String.format("%.01f", (float)t3/1000) + " seconds");
            } catch (Exception e){
                Log.e(TrimVideoRendererBaseAsync.class.getSimpleName(), "EROOR Executing video rendering: " + e.getMessage());
                ThrowableExtension.printStackTrace(e);
            } finally {
                renderer = null;
            }
        }
    }

    protected static class TrimRenderAudioExecutor implements Runnable {
        private TrimVideoRendererBaseAsync renderer;

        public TrimRenderAudioExecutor(TrimVideoRendererBaseAsync renderer) {
            this.renderer = renderer;
        }

        @Override
        public void run() {
            try {
                // Unlike the video runnable, naming the thread happens inside the try, so a
                // failure there is logged too.
                Thread.currentThread().setName("Th_TrimRenderAudio");
                long t3 = System.currentTimeMillis();
                renderer.renderAudio();
                t3 = System.currentTimeMillis() - t3;
                renderer.log("Rendered AUDIO track in " + String.format("%.01f", (float)t3/1000) + " seconds");
            } catch( Exception e ) {
                Log.e(TrimVideoRendererBaseAsync.class.getSimpleName(), "ERROR Executing audio rendering: " + e.getMessage());
                ThrowableExtension.printStackTrace(e);
            } finally {
                renderer = null;
            }
        }
    }
}
