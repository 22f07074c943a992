/*
 * Shows a playable preview of the current frame. It builds a GLSurfaceView whose OutputRenderer
 * draws the frame and whose VideoRenderer plays the media, scaled to fit the width and height
 * passed in the arguments. Renderer callbacks are moved to the UI thread through
 * firstFrameRunnable and progressUpdater. These update the seek bar, the time labels and the
 * progress dialog, and report start and end to the host Callbacks. The playing and finished flags
 * are shared by the play controls, the seek listener and these runnables. Arguments are read in
 * onCreate, before onCreateView uses them.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.rendering.OutputRenderer;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.VideoUtils;

import timber.log.Timber;

public class PreviewFragment extends Fragment {

    /**
     * Selects how updatePlayIcon shows the controls. JUST_STARTED shows play, then pause, then
     * hides them. PAUSED keeps play shown. PLAYING shows pause and hides it after four seconds.
     */
    public enum PlayState {
        JUST_STARTED, PLAYING, PAUSED
    }

    public interface Callbacks {
        /**
         * Called when playback has reached the end.
         */
        void onPlaybackEnded();

        /**
         * Called as soon as the first frame is drawn to the rendering pane.
         */
        void onPlaybackStarted();
    }

    RelativeLayout mainContainer;
    RelativeLayout progressContainer;

    TextView currentText;
    TextView textLeft;

    SeekBar seekBar;
    ImageView playButton;
    /**
     * Created in setupPlayer, not by the injector.
     */
    GLSurfaceView glSurfaceView;

    private ApplicationState appState;

    private OutputRenderer renderer;

    private boolean playing;

    private PPPFrameInstance frameInstance;
    private boolean firstFrameDrawn = false;

    /**
     * Both are in milliseconds. currentPosition is the renderer's last reported position, with -2
     * marking the end; duration sets the seek bar's maximum.
     */
    private long currentPosition, duration;
    private ProgressDialog progressDialog;
    private Callbacks callbacks;
    /**
     * Once set, togglePlayback does nothing and seeks are skipped; play() clears it.
     */
    private boolean finished = false;
    private boolean seeking = false;

    /**
     * Space available for the preview, read from the arguments; both stay 0 when no arguments are
     * given.
     */
    private int fragmentWidth, fragmentHeight;
    int surfaceWidth, surfaceHeight;
    /**
     * Ratio from frame size to surface size, set by computeSurfaceSize and passed to the renderer
     * factory.
     */
    float scale;
    /**
     * Read only in onCreateView: when true, no player is built and the play button is hidden.
     */
    boolean useStaticFrame;

    private Callbacks emptyCallbacks = new Callbacks() {
        @Override
        public void onPlaybackEnded() {
        }

        @Override
        public void onPlaybackStarted() {
        }
    };

    public PreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key reads as 0.
            fragmentWidth = getArguments().getInt("fragment_width");
            fragmentHeight = getArguments().getInt("fragment_height");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preview, container, false);
        ButterKnife.inject(this, rootView);
        Timber.tag("PreviewFragment");

        seekBar.setIndeterminate(false);

        appState = (ApplicationState) getActivity().getApplicationContext();

        frameInstance = appState.getFrameInstance();

        // A frame with video takes its length from the rendering info. Otherwise, music trimmed to
        // a positive range gives end minus start. Example: start 5000 and end 35000 give a
        // duration of 30000 ms. If neither case holds, duration keeps its earlier value, which is
        // 0 on a new fragment.
        if (frameInstance != null && frameInstance.hasVideo()) {
            duration =  (int) RenderingInfoFactory.getFrameDuration(getActivity(), frameInstance);
        } else if (appState.getMediaManager().hasMusic() && appState.getMediaManager().getMusic().getEndTime() > appState.getMediaManager().getMusic().getStartTime()){
            duration = appState.getMediaManager().getMusic().getEndTime() - appState.getMediaManager().getMusic().getStartTime();
        }

        seekBar.setMax((int) duration);

        // Create preview surface
        if (!useStaticFrame) {
            setupPlayer();
        } else {
            playButton.setVisibility(View.GONE);
        }

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back stops the renderer and closes the dialog, but false is returned so the key
                // is still handled as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    stopPreview();
                }
                return false;
            }
        });

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

            // Remembers whether playback was running when the drag began, so it can be resumed
            // afterwards.
            private boolean resumeAfterSeek = false;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    if (!finished) {
                        Timber.d("Seeking to %d", seekBar.getProgress());

                        // The seek is skipped once the video renderer reports it has finished.
                        if (renderer != null && renderer.videoRenderer != null && !renderer.videoRenderer.isFinished()) {
                            renderer.videoRenderer.seekPreviewTo(seekBar.getProgress());
                            renderer.videoRenderer.seekPreviewTo(seekBar.getProgress());
                            renderer.videoRenderer.seekPreviewTo(seekBar.getProgress());
                        }

                        if (resumeAfterSeek) {
                            play();
                        }
                    }

                    // The pending flag is cleared even when finished, ending the seek begun in
                    // onStartTrackingTouch; exceptions here are only logged.
                    renderer.videoRenderer.seekPending = false;
                    seeking = false;

                    if (playing) {
                        updatePlayIcon(PlayState.PLAYING);
                    } else {
                        updatePlayIcon(PlayState.PAUSED);
                    }

                } catch (Exception ex) {
                    Timber.e(ex, "Failed on stopTrackingTouch");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    // Cancels a pending auto-hide so the controls stay up during the drag.
                    if (hidePlayIconRunnable != null) {
                        playButton.removeCallbacks(hidePlayIconRunnable);
                    }

                    if (playing) {
                        resumeAfterSeek = true;
                        pause();
                    } else {
                        resumeAfterSeek = false;
                    }

                    // Marks a seek as in progress for the renderer until onStopTrackingTouch
                    // clears it.
                    renderer.videoRenderer.seekPending = true;
                    seeking = true;
                } catch (Exception ex) {
                    Timber.e(ex, "Failed on onStartTrackingTouch");
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags move the renderer; progress set by progressUpdater also fires
                // this listener, but with fromUser false.
                if (fromUser) {

                    // Example: progress 75500 with duration 120000 shows 75 seconds elapsed and
                    // -44 remaining, since 44500 / 1000 truncates to 44.
                    int currentSec = (int) (progress / 1000f);

                    try {
                        long durationLong = duration;
                        long progressLong = progress;
                        long diff = durationLong - progressLong;

                        String currentSecondsString = VideoUtils.formatDuration(currentSec);
                        currentText.setText(currentSecondsString);
                        String durationString = VideoUtils.formatDuration(-(int) (diff / 1000f));
                        textLeft.setText(durationString);

                        Timber.i("Seeked: " + progress + " -- Current: " + renderer.videoRenderer.getSeekTargetUs());
                        renderer.videoRenderer.seekTo(progressLong);
                    } catch (Exception ex) {
                        Timber.e(ex, "Failed on OnSeekBarChangeListener's onProgressChanged");
                    }
                }
            }
        };
        seekBar.setOnSeekBarChangeListener(seekListener);

        return rootView;
    }

    /**
     * Clearing finished lets a restarted preview be toggled again.
     */
    public void play() {
        finished = false;
        playing = true;
        updatePlayIcon(PlayState.JUST_STARTED);
        if (renderer != null && renderer.videoRenderer != null) {
            renderer.videoRenderer.play();
        }
    }

    public void pause() {
        playing = false;
        updatePlayIcon(PlayState.PAUSED);
        if (renderer != null && renderer.videoRenderer != null) {
            renderer.videoRenderer.pause();
        }
    }

    /**
     * Once finished is set, the play button does nothing.
     */
    void togglePlayback() {
        if (finished) {
            return;
        }

        if (playing) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Any touch brings the controls back for the current state; returning false leaves the event
     * to other handlers.
     */
    boolean onContainerTouch(View view, MotionEvent event) {
        if (playing) {
            updatePlayIcon(PlayState.PLAYING);
        } else {
            updatePlayIcon(PlayState.PAUSED);
        }
        return false;
    }

    /**
     * The surface size must be computed before the layout params use it. The renderer is attached
     * and resumed, the video renderer and its listener are set, and the surface is added. The
     * dialog is shown last and is closed by the first progress or first-frame callback.
     */
    public void setupPlayer() {
        frameInstance = appState.getFrameInstance();
        glSurfaceView = new GLSurfaceView(getActivity());
        // Requests an OpenGL ES 2.0 context, which has to happen before setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);

        computeSurfaceSize(frameInstance);

        Timber.d("Surface width : %d height: %d", surfaceWidth, surfaceHeight);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        GLVideoFactory rendererFactory = new GLVideoFactory(getActivity(), frameInstance, scale);
        GLFrameInputInfo rendererInfo = rendererFactory.createRendererInfo();

        // Reset so that a rebuilt player reports onPlaybackStarted again.
        firstFrameDrawn = false;
        finished = false;

        renderer = new OutputRenderer(rendererInfo);
        renderer.useSurfaceCallback = true;
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.onResume();

        renderer.videoRenderer = new VideoRenderer(getActivity());
        renderer.videoRenderer.useHardware = true;
        renderer.videoRenderer.setListener(new IVideoRendererListener() {
            @Override
            public void onRenderComplete() {
                // Listener calls are posted to the UI thread because the runnables touch views.
                getActivity().runOnUiThread(firstFrameRunnable);
            }

            @Override
            public void onProgress(long ms) {
                // The position goes into the shared field before posting, so the runnable reads
                // the latest value when it runs.
                currentPosition = ms;
                getActivity().runOnUiThread(progressUpdater);
            }
        });


        // Index 0 places the surface behind the container's other children, so the controls draw
        // on top of it.
        mainContainer.addView(glSurfaceView, 0, params);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.generating_preview));
        progressDialog.show();
    }

    /**
     * Shrinks the frame to fit the fragment while keeping its aspect ratio, and never enlarges it.
     * Example: a 1080x1920 frame in a 540x800 fragment gives min(0.5, 0.4167) = 0.4167, so the
     * surface is 450x800. A frame that already fits keeps scale 1.
     */
    private void computeSurfaceSize(PPPFrameInstance instance) {

        if (instance == null) {
            return;
        }

        int frameWidth = instance.getWidth();
        int frameHeight = instance.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        if (fragmentHeight < frameHeight || fragmentWidth < frameWidth) {
            scale = 0.0f;
            scale = Math.max(Math.min((float) fragmentWidth / frameWidth, (float) fragmentHeight / frameHeight), scale);
            scale = Math.min(1.0f, scale);
        } else {
            scale = 1f;
        }

        surfaceWidth = (int) (scale * frameWidth);
        surfaceHeight = (int) (scale * frameHeight);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resumes only a preview that was playing and had not finished. This works because onPause
        // pauses the renderer without clearing playing.
        if (playing && !finished && renderer != null && renderer.videoRenderer != null) {
            renderer.videoRenderer.play();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (renderer != null && renderer.videoRenderer != null) {
            renderer.videoRenderer.pause();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        this.callbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Do-nothing callbacks replace the host after detach.
        callbacks = emptyCallbacks;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the renderer when the fragment goes away; failures while stopping are only
        // printed.
        stopPreview();
    }

    public void stopPreview() {
        Timber.i("Stopping preview");

        if (renderer != null && renderer.videoRenderer != null) {
            try {
                renderer.videoRenderer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            Timber.d("Current video ms: %d", currentPosition);

            // -2 is the renderer's end signal. The end is reported one second later, once.
            if (currentPosition == -2 && !finished) { // playback finished
                // Marking finished here also makes togglePlayback and later seeks ignore input.
                finished = true;
                playButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callbacks != null) {
                            callbacks.onPlaybackEnded();
                        }
                    }
                }, 1000);
            } else if (currentPosition > 0 && !finished) {


                // Moving the seek bar here fires onProgressChanged with fromUser false, so it does
                // not seek.
                seekBar.setProgress((int) currentPosition);
                int current = (int) (currentPosition / 1000f);
                // Example: position 30500 of 90000 shows 30 seconds elapsed and -59 remaining,
                // since 59500 / 1000 truncates to 59.
                int remaining = (int) ((duration - currentPosition) / 1000f);

                String currentSecondsString = VideoUtils.formatDuration(current);
                currentText.setText(currentSecondsString);
                String durationString = VideoUtils.formatDuration(-remaining);
                textLeft.setText(durationString);

                // The first positive position also closes the dialog if the first-frame callback
                // has not already, and starts the icon sequence.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();

                    updatePlayIcon(PlayState.JUST_STARTED);
                }

                // firstFrameDrawn makes onPlaybackStarted fire once, whichever of this runnable or
                // firstFrameRunnable runs first.
                if (callbacks != null && !firstFrameDrawn) {
                    firstFrameDrawn = true;
                    callbacks.onPlaybackStarted();
                }
            }
        }
    };

    private Runnable firstFrameRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.i("First frame drawn");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (callbacks != null && !firstFrameDrawn) {
                // The surface format is switched only along with the first-frame report.
                glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
                firstFrameDrawn = true;
                callbacks.onPlaybackStarted();
            }

            updatePlayIcon(PlayState.JUST_STARTED);

            // Playback starts on its own once the first frame is drawn.
            playing = true;
            renderer.videoRenderer.play();
        }
    };

    /**
     * The single pending auto-hide task; each updatePlayIcon call cancels it before posting a new
     * one.
     */
    Runnable hidePlayIconRunnable = null;

    public void updatePlayIcon(PlayState playState) {
        if (hidePlayIconRunnable != null) {
            playButton.removeCallbacks(hidePlayIconRunnable);
        }

        if (playState == PlayState.JUST_STARTED) {
            playButton.setImageResource(R.drawable.preview_play);
            playButton.setVisibility(View.VISIBLE);
            // The tag records whether the pause icon has been shown yet. The task swaps play for
            // pause after 1 s, then hides the controls 3 s later, 4 s in all.
            playButton.setTag(false);
            progressContainer.setVisibility(View.VISIBLE);
            hidePlayIconRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!(boolean) playButton.getTag()) {
                        playButton.setImageResource(R.drawable.preview_pause);
                        playButton.setTag(true);
                        playButton.postDelayed(this, 3000);
                    } else {
                        playButton.setImageResource(R.drawable.preview_play);
                        playButton.setVisibility(View.GONE);
                        progressContainer.setVisibility(View.GONE);
                    }

                }
            };
            playButton.postDelayed(hidePlayIconRunnable, 1000);
        } else if (playState == PlayState.PAUSED) {
            playButton.setImageResource(R.drawable.preview_play);
            playButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        } else if (playState == PlayState.PLAYING) {
            playButton.setImageResource(R.drawable.preview_pause);
            playButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            hidePlayIconRunnable = new Runnable() {
                @Override
                public void run() {
                    playButton.setImageResource(R.drawable.preview_pause);
                    playButton.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                }
            };
            playButton.postDelayed(hidePlayIconRunnable, 4000);
        }
    }
}
