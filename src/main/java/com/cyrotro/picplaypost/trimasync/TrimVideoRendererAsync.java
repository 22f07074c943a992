/*
 * Runs a trim on two threads, one encoding video frames and one copying audio samples into the
 * same muxer, and reports progress and completion to an ITrimListener. start() builds the video
 * decoder, the encoder and the audio decoder, then starts both threads. The threads pace each
 * other through volatile audioTimeUs and videoTimeUs, each sleeping while more than 30 ms ahead.
 * The video thread waits for audioDone, releases everything, sets cancelled and calls onComplete.
 */
package com.cyrotro.picplaypost.trimasync;

import android.content.Context;
import android.media.MediaCodec;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.trim.ITrimListener;
import com.cyrotro.picplaypost.trim.TrimOutputRenderer;
import com.cyrotro.picplaypost.trim.TrimTextureRender;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class TrimVideoRendererAsync extends TrimVideoRendererBaseAsync {
    protected String logTag = TrimVideoRendererAsync.class.getSimpleName();
    private TrimVideoDecoderAsync videoDecoder;
    private ImportVideoInfo videoInfo;
    private TrimVideoEncoderAsync encoder;
    private TrimAudioDecoderAsync audioDecoder;
    private String outputPath;
    private ITrimListener listener;
    private boolean videoEnabled = true;
    private volatile boolean audioDone = false;
    /**
     * Latest output times in microseconds after the trim shift, each written by one thread and
     * read by the other for pacing.
     */
    private volatile long audioTimeUs = 0;
    private volatile long videoTimeUs = 0;
    private volatile boolean cancelled = false;
    boolean frameBasedProgress = false;


    Thread renderVideoThread;
    Thread renderAudioThread;
    /**
     * True while a decoded frame is waiting to be encoded or dropped; consumeFrame() clears it.
     */
    boolean hasCurrentFrame;

    public TrimVideoRendererAsync(Context context, ImportVideoInfo videoInfo, String outputPath){
        super(context);
        this.outputPath = outputPath;
        this.videoInfo = videoInfo;
    }


    public void start() {
        try {
            // Short delay before setting up the codecs
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        // The encoder comes before the audio decoder, whose constructor adds the audio track to
        // its muxer before the muxer starts, and before videoDecoder.start(), which needs its
        // surface.
        this.videoDecoder = new TrimVideoDecoderAsync(context, this.videoInfo);
        this.encoder = new TrimVideoEncoderAsync(this.videoInfo, this.outputPath);
        this.audioDecoder = new TrimAudioDecoderAsync(context, this.videoInfo, this.encoder);
        this.videoDecoder.start(this.encoder);
        // start() has just reset the decoder's startTimeUs, so the value copied here is 0.
        this.encoder.startTimeUs = this.videoDecoder.startTimeUs;
        this.audioDecoder.prepare(this.encoder);

        hasCurrentFrame = false;
        cancelled = false;

        videoExecutor = new TrimRenderVideoExecutor(this);
        renderVideoThread = new Thread(videoExecutor);
        renderVideoThread.start();

        audioExecutor = new TrimRenderAudioExecutor(this);
        renderAudioThread = new Thread(audioExecutor);
        renderAudioThread.start();
    }

    @Override
    protected void renderAudio() {
        try {
            while (true){
                // Audio at 1,050,000 us and video at 1,000,000 us is 50 ms ahead, so this thread
                // sleeps until video catches up, finishes or is cancelled.
                if( audioTimeUs > videoTimeUs + 30000 && !videoDecoder.isFinished() && !cancelled ) {
                    // Wait for video decoder to catch up
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }


                // Returns null until the muxer has started, and the same sample is offered again
                // next call, so no audio is written before the video thread starts the muxer.
                MediaCodec.BufferInfo bufferInfo = audioDecoder.nextSample();
                if(bufferInfo!=null){
                    audioTimeUs = bufferInfo.presentationTimeUs;
                    Log.d(logTag, "Audio pres time " + audioTimeUs);
                    reportProgress();
                }
                if(audioDecoder.isEndOfStream()){
                    audioDone = true;
                    break;
                }
                if(cancelled){
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Also set on cancel or failure, because the video thread waits for this flag.
            audioDone = true;
        }
    }

    @Override
    public void renderVideo() {
        TrimTextureRender textureRenderer = videoDecoder.getOutputSurface().textureRender;
        // Make the encoder's EGL surface current
        encoder.getInputSurface().makeCurrent();
        // The encoder surface's context is current on this thread from here on, which the renderer
        // setup and the draws and swaps below rely on.
        TrimOutputRenderer outputRenderer = new TrimOutputRenderer(textureRenderer, this.videoInfo);
        outputRenderer.outputSurface = videoDecoder.getOutputSurface();
        outputRenderer.setup();
        Log.d(logTag, "Compute scale between "+ this.videoInfo.getHeight() + " " + videoDecoder.outputHeight);
        // Source height over decoded height; a 1080 source decoded at 1088 gives about 0.9926.
        outputRenderer.scale = this.videoInfo.getHeight() * 1.0f / videoDecoder.outputHeight;

        // More data is read just when needed
        MediaCodec.BufferInfo lastVideoFrame = null;
        while (!videoDecoder.isFinished() && !cancelled) {
            MediaCodec.BufferInfo nextVideoFrame;
            boolean needsInput;
            if (!hasCurrentFrame) {
                // decodeFrame() returns its own reused BufferInfo, so once set, lastVideoFrame and
                // any decoded frame are the same object holding the newest timestamp.
                nextVideoFrame = videoDecoder.decodeFrame();
                if( nextVideoFrame == null ) {
                    // Needs more input
                    nextVideoFrame = lastVideoFrame;
                    needsInput = true;
                } else {
                    hasCurrentFrame = true;
                    // Keep the previous frame while the decoded one is not newer
                    if( lastVideoFrame != null && nextVideoFrame.presentationTimeUs <= videoTimeUs ) {
                        nextVideoFrame = lastVideoFrame;
                    }
                    needsInput = false;
                }
            } else {
                nextVideoFrame = lastVideoFrame;
                needsInput = false;
            }

            if (!needsInput) {
                // Video waits in 10 ms steps while more than 30 ms ahead of audio, except after
                // audio ends or before the muxer starts, when audio cannot advance.
                while (videoTimeUs > audioTimeUs + 30000 && !audioDecoder.isEndOfStream() && encoder.muxerStarted) {

                    // Wait for audio to catch up
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }

                }
                if (videoEnabled) {
                    // A frame no newer than the last encoded one is dropped, so the encoder only
                    // sees increasing timestamps.
                    if( nextVideoFrame.presentationTimeUs <= videoTimeUs ) {
                        consumeFrame();
                    } else {
                        videoTimeUs = nextVideoFrame.presentationTimeUs;
                        Log.d(logTag, "Video pres time: " + videoTimeUs + "ms");
                        reportProgress();

                        // Render output
                        outputRenderer.drawFrame();

                        // Set timestamp
                        encoder.getInputSurface().setPresentationTime(videoTimeUs * 1000);

                        // Submit the frame to the encoder
                        encoder.getInputSurface().swapBuffers();

                        // The lock keeps audio muxer writes apart from draining. Before the muxer
                        // starts, draining repeats until a video sample is written; afterwards one
                        // buffer is drained, and if none was written the frame stays current and
                        // is dropped next pass as not newer.
                        synchronized( encoder.lock ) {
                            if( !encoder.muxerStarted ) {
                                while (!encoder.drainEncoder());
                                consumeFrame();
                            } else if (encoder.drainEncoder()) {
                                consumeFrame();
                            }

                            // Check if cancelled
                            if (cancelled) {
                                // Leaves the main loop, not just this block, skipping the
                                // lastVideoFrame update.
                                break;
                            }
                        }
                    }
                } else {
                    consumeFrame();
                }
            }
            lastVideoFrame = nextVideoFrame;
        }

        // audioDone is also set in renderAudio's finally block, so this wait ends even if the
        // audio thread failed.
        while(!audioDone){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // Release resources
        releaseResources();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Also set after a normal finish, which the caller waits for.
        cancelled = true;
        notifyComplete();
    }

    /**
     * Both loops stop at their next check, and the video thread still releases resources and calls
     * onComplete.
     */
    public void cancel() { cancelled = true; }

    private void consumeFrame() {
        hasCurrentFrame = false;
    }

    /**
     * Called only after audioDone, so the audio thread no longer uses the audio decoder or muxer;
     * the encoder goes last, stopping the muxer.
     */
    private void releaseResources(){
        videoDecoder.release();
        audioDecoder.release();
        encoder.release();
        audioExecutor = null;
        videoExecutor = null;
    }

    private void reportProgress() {
        synchronized (this) {
            if (listener != null) {
                if( frameBasedProgress ) {
                    // A 10,000 ms duration and videoTimeUs 5,000,000 give 5,000,000 / 20,000 =
                    // 250.
                    float percentage = ((float)videoInfo.getDurationMs());
                    int progress = (int) ((float)videoTimeUs / (percentage * 2));
                    listener.onProgress(progress);
                } else {
                    // Without an audio track progress is video time in milliseconds; otherwise the
                    // slower track, so audio 4,200,000 us and video 4,000,000 us report 4000.
                    if( audioDecoder.audioTrackIndex < 0 ) {
                        listener.onProgress((int) (videoTimeUs / 1000));
                    } else {
                        listener.onProgress((int) Math.min(audioTimeUs / 1000, videoTimeUs / 1000));
                    }
                }
            }
        }
    }

    private void notifyComplete() {
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Also true after a normal finish, since renderVideo() sets it before onComplete.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setListener(ITrimListener listener) {
        this.listener = listener;
    }

    public void setFrameBasedProgress(boolean frameBasedProgress) {
        this.frameBasedProgress = frameBasedProgress;
    }
}
