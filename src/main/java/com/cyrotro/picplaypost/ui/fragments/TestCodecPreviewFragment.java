/*
 * Plays the imported video in a GLSurfaceView preview with a play/pause button, a seek bar,
 * elapsed and remaining time, and controls that hide themselves after a few seconds. onCreateView
 * reads the import info from the ApplicationState application object, and initViews sizes the
 * surface with computeSurfaceSize and builds an OutputRenderer that holds a VideoRenderer. The
 * renderer's listener stores each timestamp in currentPositionMs and posts updateProgressTask or
 * firstFrameTask to the UI thread, which update the views and start playback. The host activity
 * must implement Callbacks (checked in onAttach). It hears onPreviewReady at most once per
 * initViews and onPlaybackEnded when the renderer reports -2. The fragment_width and
 * fragment_height arguments are read in onCreate, so they must be set before the view is created.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.rendering.OutputRenderer;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.VideoUtils;

public class TestCodecPreviewFragment extends Fragment {

  /**
   * JUST_STARTED shows the play icon, swaps it to pause after 1 s and hides the controls 3 s
   * later. PAUSED leaves the controls up with the play icon. PLAYING shows the pause icon and
   * hides the controls after 4 s.
   */
  public enum PlayState {
    JUST_STARTED,
    PLAYING,
    PAUSED
  }

  public interface Callbacks {
    void onPreviewReady();

    void onPlaybackEnded();
  }

  private ImportVideoInfo videoInfo;
  private ApplicationState appState;
  /**
   * These come only from the arguments. Without them both stay 0, and computeSurfaceSize then
   * yields a scale of 0 for any video with a positive size.
   */
  private int fragmentWidth, fragmentHeight; // size available to draw the video
  // video attributes
  private long durationMs;
  private RelativeLayout playerLayout;
  GLSurfaceView surfaceView;
  private ProgressDialog progressDialog;
  private OutputRenderer outputRenderer;

  private RelativeLayout controlsLayout;
  private ImageView playButton;
  private SeekBar seekBar;
  private TextView elapsedTimeView;
  private TextView remainingTimeView;

  /**
   * This is written in the renderer listener's onProgress and read on the UI thread by
   * updateProgressTask. volatile makes the latest write visible across those threads.
   */
  private volatile long currentPositionMs;
  /**
   * Once set, progress updates and play button taps are ignored. Nothing in this class clears it.
   */
  private boolean playbackEnded = false;
  /**
   * Whichever of updateProgressTask or firstFrameTask runs first fires onPreviewReady, and this
   * flag stops the other one from firing it again.
   */
  private boolean previewReadyNotified = false;

  /**
   * This is read by onResume to decide whether to restart the renderer, and by the touch and seek
   * handlers to pick the state to re-show.
   */
  private boolean playing; // playing or paused
  private Callbacks callbacks;
  /**
   * onDetach installs this in place of the activity, so later callbacks do nothing instead of
   * reaching a detached activity.
   */
  private Callbacks emptyCallbacks =
      new Callbacks() {
        @Override
        public void onPreviewReady() {}

        @Override
        public void onPlaybackEnded() {}
      };

  // update progressbar and the rest
  private Runnable updateProgressTask =
      new Runnable() {
        @Override
        public void run() {
          Log.d(getTag(), "Current video ms: " + currentPositionMs);
          // -2 is the renderer's end marker. The end callback is delayed 1 s through playButton's
          // handler, and playbackEnded makes it fire only once.
          if (currentPositionMs == -2L && !playbackEnded) {
            // Render completed.
            playbackEnded = true;
            playButton.postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    if (callbacks != null) callbacks.onPlaybackEnded();
                  }
                },
                1000L);

          } else if (currentPositionMs > 0 && !playbackEnded) {
            seekBar.setProgress((int) currentPositionMs);
            int currentSeconds = (int) currentPositionMs / 1000;
            int remaining = (int) (durationMs - currentPositionMs) / 1000;
            String elap = VideoUtils.formatDuration(currentSeconds);
            elapsedTimeView.setText(elap);
            // The remaining time is passed negated so that it shows as a count-down. For example,
            // 44 is passed as -44.
            String rem = VideoUtils.formatDuration(-remaining);
            remainingTimeView.setText(rem);
            // If firstFrameTask has not closed the loading dialog yet, the first progress tick
            // closes it and starts the controls animation.
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.cancel();
              setPlayState(PlayState.JUST_STARTED);
            }
            if (callbacks != null && !previewReadyNotified) {
              previewReadyNotified = true;
              callbacks.onPreviewReady();
            }
          }
        }
      };
  /**
   * This is posted from onRenderComplete. It closes the loading dialog, notifies readiness if that
   * has not happened yet, and starts playback.
   */
  private Runnable firstFrameTask =
      new Runnable() {
        @Override
        public void run() {
          Log.d(getTag(), "FIRST FRAME DRAWN");
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
          }
          if (callbacks != null && !previewReadyNotified) {
            previewReadyNotified = true;
            callbacks.onPreviewReady();
          }
          setPlayState(PlayState.JUST_STARTED);
          playing = true;
          // initViews assigns videoRenderer before it registers the listener that posts this task,
          // so the reference is set when this runs.
          outputRenderer.videoRenderer.play();
        }
      };

  public TestCodecPreviewFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // computeSurfaceSize depends on these values, and onCreateView calls it after onCreate.
    if (getArguments() != null) {
      fragmentWidth = getArguments().getInt("fragment_width");
      fragmentHeight = getArguments().getInt("fragment_height");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View thisView = inflater.inflate(R.layout.fragment_test_codec_preview, container, false);
    playerLayout = (RelativeLayout) thisView.findViewById(R.id.player_layout);
    playButton = (ImageView) thisView.findViewById(R.id.play_button);
    controlsLayout = (RelativeLayout) thisView.findViewById(R.id.controlsLayout);
    elapsedTimeView = (TextView) thisView.findViewById(R.id.elapsedTimeView);
    remainingTimeView = (TextView) thisView.findViewById(R.id.remainingTimeView);
    seekBar = (SeekBar) thisView.findViewById(R.id.seekbar);
    seekBar.setIndeterminate(false);
    // The application object must be an ApplicationState that already holds the import info.
    // getDurationMs and the trim size are read from it right away.
    appState = (ApplicationState) getActivity().getApplicationContext();
    videoInfo = appState.getImportVideoInfo();

    durationMs = videoInfo.getDurationMs();
    initViews(thisView);
    seekBar.setMax((int) durationMs);
    // The button stays hidden until the first frame or the first progress tick calls
    // setPlayState(JUST_STARTED).
    playButton.setVisibility(View.GONE);
    seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              Log.d("PPP-TestCodecPreviewFragment", "Seeking to " + progress);
              // Seeks happen only for user drags and only while the renderer is not finished. The
              // progress value is a position in milliseconds.
              if (outputRenderer != null && !outputRenderer.videoRenderer.isFinished()) {
                outputRenderer.videoRenderer.seekPreviewTo(progress);
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Dragging cancels any pending auto-hide, so the controls stay visible while the thumb
            // is held.
            if (hideControlsTask != null) {
              playButton.removeCallbacks(hideControlsTask);
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            try {
              // Re-entering the current state restarts the hide timer when playing, or keeps the
              // controls up when paused.
              setPlayState(playing ? PlayState.PLAYING : PlayState.PAUSED);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
    return thisView;
  }

  /**
   * This holds the pending auto-hide runnable, posted on playButton. setPlayState removes it and
   * replaces it, so at most one is queued.
   */
  Runnable hideControlsTask = null;

  /**
   * play and pause flip the flag and the controls right away, but touch the renderer only if
   * initViews has created it.
   */
  public void play() {
    playing = true;
    setPlayState(PlayState.JUST_STARTED);
    if (outputRenderer != null && outputRenderer.videoRenderer != null) {
      outputRenderer.videoRenderer.play();
    }
  }

  public void pause() {
    playing = false;
    setPlayState(PlayState.PAUSED);
    if (outputRenderer != null && outputRenderer.videoRenderer != null) {
      outputRenderer.videoRenderer.pause();
    }
  }

  /**
   * Creates the GL surface and renderers and shows the loading dialog. It resets
   * previewReadyNotified and calls stopPreview before outputRenderer is replaced, so a previous
   * renderer is stopped first.
   */
  public void initViews(View container) {
    playButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View view) {
            // Once playback has ended, the button no longer toggles anything.
            if (playbackEnded) return;
            if (playing) {
              pause();
            } else {
              play();
            }
          }
        });
    surfaceView = new GLSurfaceView(getActivity());
    // GLSurfaceView requires the client version to be set before setRenderer. This requests an
    // OpenGL ES 2.0 context.
    surfaceView.setEGLContextClientVersion(2);
    computeSurfaceSize();
    Log.d("PPP-TestCodecPreviewFragment", "Surface width : " + surfaceWidth + " height: " + surfaceHeight);
    RelativeLayout.LayoutParams relParams =
        new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
    relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    GLFrameInputInfo info = RenderingInfoFactory.createFrameInputInfo(getActivity(), videoInfo);
    // The frame info gets a 2x2 placeholder bitmap. The video frames come from the VideoRenderer.
    Bitmap bunny = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888); // dummy image
    info.setBitmap(bunny);
    info.getOutput().setWidth(surfaceWidth);
    info.getOutput().setHeight(surfaceHeight);
    previewReadyNotified = false;
    // This stops the renderer that outputRenderer still refers to before a new one replaces it.
    stopPreview();
    outputRenderer = new OutputRenderer(info);
    outputRenderer.useSurfaceCallback = true;
    surfaceView.setRenderer(outputRenderer);
    surfaceView.onResume();
    playerLayout.setOnTouchListener(
        new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent e) {
            if (playing) {
              setPlayState(PlayState.PLAYING);
            } else {
              setPlayState(PlayState.PAUSED);
            }
            // Returning false leaves the touch unconsumed. The tap only re-shows the controls and
            // restarts their hide timer.
            return false;
          }
        });
    outputRenderer.videoRenderer = new VideoRenderer(getActivity());
    outputRenderer.videoRenderer.setListener(
        new IVideoRendererListener() {
          @Override
          public void onProgress(long timestampMs) {
            currentPositionMs = timestampMs;
            // The listener may be called off the UI thread, so view updates are posted with
            // runOnUiThread.
            getActivity().runOnUiThread(updateProgressTask);
          }

          @Override
          public void onRenderComplete() {
            getActivity().runOnUiThread(firstFrameTask);
          }
        });
    // Index 0 draws the surface beneath the player layout's other children, such as the controls.
    playerLayout.addView(surfaceView, 0, relParams);
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(getResources().getString(R.string.loading_video));
    progressDialog.show();
  }

  int surfaceWidth, surfaceHeight;
  float videoScale;

  /**
   * Shrinks the trimmed video to fit the fragment while keeping its aspect ratio, and never
   * enlarges it. Example: a 1920x1080 video in a 1080x1500 area gives a scale of min(0.5625, 1.39)
   * = 0.5625, so the surface is 1080x607.
   */
  private void computeSurfaceSize() {
    int width = videoInfo.getTrimWidth();
    int height = videoInfo.getTrimHeight();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // If preserve aspect ratio, scale has to be aspect ratio preserving
    if (fragmentHeight < height || fragmentWidth < width) {
      videoScale = 0.0f;
      // max(…, 0) keeps the scale from going negative, and min(1, …) caps it at 1:1.
      videoScale = Math.max(Math.min(fragmentWidth / (float) width, fragmentHeight / (float)height), videoScale);
      videoScale = Math.min(1.0f, videoScale);
    } else {
      videoScale = 1.0f; // keep it at maximum (this means pixel to screen is 1:1)
    }
    // The cast to int truncates. 0.5625 × 1080 = 607.5 becomes 607.
    surfaceWidth = (int)(videoScale * width);
    surfaceHeight = (int)(videoScale * height);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Playback restarts only if the user was playing and it had not ended. onPause leaves the
    // playing flag unchanged.
    if (playing && !playbackEnded && outputRenderer != null && outputRenderer.videoRenderer != null) {
      outputRenderer.videoRenderer.play();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (outputRenderer != null && outputRenderer.videoRenderer != null) {
      outputRenderer.videoRenderer.pause();
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // An activity that does not implement Callbacks fails here with ClassCastException.
    if (activity instanceof Callbacks) {
      callbacks = (Callbacks) activity;
    } else {
      throw new ClassCastException("Activity must implement fragment's callbacks.");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    callbacks = emptyCallbacks;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d("PPP-TestCodecPreviewFragment", "onDestroy");
    this.stopPreview();
  }

  /**
   * Exceptions from stopping the renderer are printed and swallowed, and the loading dialog is
   * closed if it is still showing.
   */
  public void stopPreview() {
    Log.d("PPP-TestCodecPreviewFragment", "stopPreview");
    if (outputRenderer != null && outputRenderer.videoRenderer != null) {
      try {
        outputRenderer.videoRenderer.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.cancel();
    }
  }

  /**
   * Any pending hide task is cancelled first, so the timers of earlier states cannot hide the
   * controls early.
   */
  public void setPlayState(PlayState state) {
    if (hideControlsTask != null) {
      playButton.removeCallbacks(hideControlsTask);
    }
    if (state == PlayState.JUST_STARTED) {
      playButton.setImageResource(R.drawable.play);
      playButton.setVisibility(View.VISIBLE);
      // The tag gives the hide task two steps. On the first run, false swaps the icon to pause and
      // posts again after 3 s. On the second run, true hides everything, about 4 s after start in
      // total.
      playButton.setTag(false);
      controlsLayout.setVisibility(View.VISIBLE);
      hideControlsTask =
          new Runnable() {
            @Override
            public void run() {
              boolean isPlaying = (boolean) playButton.getTag();
              if (!isPlaying) {
                playButton.setImageResource(R.drawable.pause);
                playButton.setTag(true);
                playButton.postDelayed(this, 3000);
              } else {
                playButton.setImageResource(R.drawable.play);
                playButton.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.GONE);
              }
            }
          };
      playButton.postDelayed(hideControlsTask, 1000);

    } else if (state == PlayState.PAUSED) {
      playButton.setImageResource(R.drawable.play);
      playButton.setVisibility(View.VISIBLE);
      controlsLayout.setVisibility(View.VISIBLE);
    } else if (state == PlayState.PLAYING) {
      playButton.setImageResource(R.drawable.pause);
      playButton.setVisibility(View.VISIBLE);
      controlsLayout.setVisibility(View.VISIBLE);
      hideControlsTask =
          new Runnable() {
            @Override
            public void run() {
              playButton.setImageResource(R.drawable.pause);
              playButton.setVisibility(View.GONE);
              controlsLayout.setVisibility(View.GONE);
            }
          };
      playButton.postDelayed(hideControlsTask, 4000);
    }
  }
}
