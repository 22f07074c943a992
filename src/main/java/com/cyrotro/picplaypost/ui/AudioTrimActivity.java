/*
 * Lets the user pick a start and end time within the song held in the shared application state,
 * writes those bounds into that SongInfo, and returns RESULT_OK from the save menu item. onCreate
 * reads the song and the intent extras, binds the text and artwork, builds a RangeSeekBar in code
 * and prepares a MediaPlayer. onResume builds a new player each time and onPause releases it. The
 * songType extra picks one of two range listeners, and either keeps startMillis, endMillis, the
 * labels, the SongInfo and the progress bar in step. While playing, a Handler message reposts
 * itself every 300 ms to move the progress bar and to pause and rewind once the position passes
 * endMillis.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.controls.RangeSeekBar;
import com.cyrotro.picplaypost.utils.VideoUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class AudioTrimActivity extends Activity {

    /**
     * Shared object taken from ApplicationState; the chosen bounds are written straight into it,
     * so the caller reads them from there after RESULT_OK.
     */
    private SongInfo songInfo;
    private ApplicationState applicationState;
    private TextView titleText;
    private TextView detailText;
    private TextView usernameText;
    private ImageView artImage;
    private RelativeLayout seekBarContainer;
    private Button previewButton;
    private ImageView playIndicator;

    private RelativeLayout touchArea;
    private ProgressBar progressBar;
    private TextView startTimeText;
    private TextView endTimeText;
    private RangeSeekBar<Integer> trimSeekBar;

    /**
     * Indicator modes: JUST_STARTED shows the pause icon for one second and the play icon for one
     * more, then hides it; PAUSED keeps the pause icon shown; PLAYING shows the play icon and
     * hides it after two seconds.
     */
    public enum PlayState {
        JUST_STARTED, PLAYING, PAUSED
    }

    private Button firstButton;
    private Button secondButton;
    private MediaPlayer mediaPlayer;
    /**
     * Current selection in milliseconds; the progress bar counts from startMillis, and polling
     * pauses playback once the position passes endMillis.
     */
    private int startMillis = 0;
    private int endMillis = 0;
    /**
     * Window length that both preview paths force the selection to, and that previewRangeListener
     * keeps between the two thumbs.
     */
    private final int previewLength = 30 * 1000; // 30 seconds
    /**
     * True between startPlayback and pausePlayback; the indicator click and touch handlers use it
     * to choose between pausing and resuming.
     */
    private boolean playing;
    private boolean prepared; // true once the media player has been prepared
    /**
     * Read from the SONGTYPE extra and 0 when there are no extras; the value 2131427385 selects
     * the fixed-window preview behaviour in readIntentExtras and bindSongInfo.
     */
    private int songType;
    /**
     * Controls whether progressHandler reposts its message; pausePlayback clears it, which stops
     * the loop after the current tick.
     */
    private boolean polling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_trim);

        // Retrieve the shared object
        this.applicationState = (ApplicationState) getApplicationContext();
        // May be null; the else branch below then disables preview, and onCreateOptionsMenu
        // disables save.
        this.songInfo = applicationState.getSongInfo();

        // Initialize controls
        this.titleText = (TextView) findViewById(R.id.title_text);
        this.detailText = (TextView) findViewById(R.id.detail_text);
        this.usernameText = (TextView) findViewById(R.id.username_text);
        this.artImage = (ImageView) findViewById(R.id.cover_art_image);
        this.seekBarContainer = (RelativeLayout) findViewById(R.id.seekbar_ctr);
        this.touchArea = (RelativeLayout) findViewById(R.id.touch_area);
        this.playIndicator = (ImageView) findViewById(R.id.play_indicator);
        this.progressBar = (ProgressBar) findViewById(R.id.song_progressbar);

        previewButton = (Button) findViewById(R.id.preview_button);
        previewButton.setOnClickListener(previewClickListener);

        startTimeText = (TextView) findViewById(R.id.start_time_text);
        endTimeText = (TextView) findViewById(R.id.end_time_text);

        // Open the songinfo object
        if (songInfo != null) {
            // Start with the whole song selected and write it into SongInfo, so saving without
            // touching the bar keeps the full length.
            startMillis = 0;
            endMillis = songInfo.getDuration();
            songInfo.setStartTime(0);
            songInfo.setEndTime(songInfo.getDuration());
            // The app-wide media manager is stopped before this screen builds its own player.
            applicationState.getMediaManager().stop();
            Intent startingIntent = getIntent();
            Bundle startingBundle = startingIntent.getExtras();
            // Order matters: the extras decide songType and may replace title, artist and artwork
            // before bindSongInfo reads them, and bindSongInfo must create trimSeekBar before
            // applySelectionToSeekBar uses it.
            readIntentExtras(startingBundle);
            // Either preview path may narrow the selection here to 0 to 30000 ms.
            applyPreviewDefaults();

            // Bind song data to UI fields
            bindSongInfo();

            // Apply selection
            applySelectionToSeekBar();

            // Prepare the player
            preparePlayer();

        } else {
            previewButton.setEnabled(false);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_audio_data),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For a SongInfo whose type is 101, the selection becomes the first preview window:
     * startMillis 0, endMillis 30000.
     */
    private void applyPreviewDefaults() {
        if (songInfo.getType() == 101) {
            startMillis = 0;
            endMillis = startMillis + previewLength;
            byte[] albumArt = songInfo.getArtwork();

            if (albumArt != null) {
                songInfo.setArtwork(albumArt);
            }
        }
    }

    /**
     * A null bundle returns early and leaves songType at 0, so the free trim listener is used
     * later.
     */
    private void readIntentExtras(Bundle intentExtras) {
        if (intentExtras == null)
            return;

        // Bundle.getInt gives 0 when the SONGTYPE key is absent.
        songType = intentExtras != null ? intentExtras.getInt("SONGTYPE") : 0;

        // song type used for 30 second previews
        if (songType == 2131427385) {
            String title = intentExtras.getString("TITLE");
            if (title != null) {
                songInfo.setTitle(title);
            }
            titleText.setTextSize(12);

            String username = intentExtras.getString("USERNAME");
            if (username != null) {
                songInfo.setArtist(username);
            }
            songInfo.setDescription("Use 30 second preview");
            usernameText.setTextSize(12);

            startMillis = 0;
            endMillis = startMillis + previewLength;

            byte[] albumArt = intentExtras.getByteArray("BITMAP");

            if (albumArt != null) {
                songInfo.setArtwork(albumArt);
            }
        }
    }

    /**
     * Releases any earlier player before making a new one. Because onResume also runs after
     * onCreate, the player built in onCreate is released and replaced straight away.
     */
    private void preparePlayer() {
        // Build media player and prepare the songinfo
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            prepared = false;

            if (songInfo != null) {
                mediaPlayer.setDataSource(this, songInfo.getUri());
                // prepare() is synchronous, so prepared only becomes true if it returns without
                // throwing; on failure prepared stays false and the play, preview and indicator
                // handlers do nothing.
                mediaPlayer.prepare();
                prepared = true;
            }

            // Only sets the flag and shows the paused icon; no message is sent, so polling starts
            // only when startPlayback posts the first one.
            polling = true;
            setPlayState(PlayState.PAUSED);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Log.d("PPP-AudioTrimActivity", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Blank or whitespace-only titles and artists fall back to string resources, and missing
     * artwork falls back to a default drawable.
     */
    private void bindSongInfo() {
        if (songInfo != null) {

            // Title
            if (songInfo.getTitle() == null || songInfo.getTitle().trim().equals(""))
                titleText.setText(R.string.unknown_title);
            else
                titleText.setText(songInfo.getTitle());

            // Username
            if (songInfo.getArtist() == null || songInfo.getArtist().trim().equals(""))
                usernameText.setText(R.string.unknown_artist);
            else
                usernameText.setText(songInfo.getArtist());

            // Details
            if (songInfo.getDescription() != null)
                detailText.setText(songInfo.getDescription());
            else
                detailText.setText("");

            // Artwork
            if (songInfo.getArtwork() != null) {
                artImage.setImageBitmap(BitmapFactory.decodeByteArray(songInfo.getArtwork(), 0,
                        songInfo.getArtwork().length));
            } else
                artImage.setImageResource(R.drawable.album_art_medium_default);

            // The bar spans 0 to the song duration in milliseconds and is created in code, so it
            // exists only after this method runs.
            trimSeekBar = new RangeSeekBar<Integer>(0, songInfo.getDuration(), this);

            // Preview songs get the listener that keeps the two thumbs a fixed window apart; all
            // others get the listener that moves each thumb freely.
            if (songType == 2131427385) {
                trimSeekBar.setOnRangeSeekBarChangeListener(previewRangeListener);
            } else {
                trimSeekBar.setOnRangeSeekBarChangeListener(trimRangeListener);
            }

            trimSeekBar.setNotifyWhileDragging(true);
            trimSeekBar.setPadding(15, getResources().getDimensionPixelSize(R.dimen.play_progress_layout_top_ad),
                    15, getResources().getDimensionPixelSize(R.dimen.play_progress_layout_bottom_ad));
            // The id is needed so the preview button can be placed below the bar further down.
            trimSeekBar.setId(R.id.seekbar_range);
            trimSeekBar.setShowThumbsText(true);
            trimSeekBar.setThumbTextColor(0xFFFFFFFF);
            trimSeekBar.setThumbTextSize(20);

            trimSeekBar.setSelectedMaxValue(trimSeekBar.getAbsoluteMaxValue());

            // Duration
            String durationText = VideoUtils.formatDuration(songInfo.getDuration() / 1000);
            endTimeText.setText(durationText);

            // Add controls to the parent container
            RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
            seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            seekBarParams.addRule(RelativeLayout.LEFT_OF, startTimeText.getId());
            seekBarParams.setMargins(16, 0, 16, 15);
            seekBarContainer.addView(trimSeekBar, seekBarParams);

            // Fix layout
            RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) previewButton.getLayoutParams();
            // Passing 0 clears the button's earlier BELOW anchor before it is anchored to the new
            // seek bar.
            previewParams.addRule(RelativeLayout.BELOW, 0);
            previewParams.addRule(RelativeLayout.BELOW, trimSeekBar.getId());
            seekBarContainer.requestLayout();

            // Set up the click event
            playIndicator.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Resumes without seeking, so playback continues from where it was paused
                    // rather than from startMillis.
                    if (playing) {
                        pausePlayback(false);
                    } else if (prepared) {
                        startPlayback(false);
                    }
                }
            });

            // Set up touch event
            touchArea.setOnTouchListener(new View.OnTouchListener() {
                // Touching the area only shows the indicator again for the current state;
                // returning false leaves the event unconsumed.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (playing) {
                        setPlayState(PlayState.PLAYING);
                    } else {
                        setPlayState(PlayState.PAUSED);
                    }

                    return false;
                }
            });

        } else // No song info
        {
            // Ensure no controls are visible
            titleText.setVisibility(View.GONE);
            usernameText.setVisibility(View.GONE);
            detailText.setVisibility(View.GONE);
            artImage.setVisibility(View.GONE);
            trimSeekBar.setEnabled(false);
            previewButton.setEnabled(false);
            firstButton.setEnabled(false);
            secondButton.setEnabled(false);
        }
    }

    // On the event where a user interacts with the seekbar, we have
    // to make sure that the playback is paused/played appropriately
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar s) {
            try {
                setPlayState(playing ? PlayState.PLAYING : PlayState.PAUSED);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
            if (hideIndicatorTask != null) {
                playIndicator.removeCallbacks(hideIndicatorTask);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            // Progress is relative to the selection, so progress 5000 with startMillis 60000 seeks
            // to 65000.
            if (fromUser && mediaPlayer != null && prepared) {
                // when the user drags the seeker, modify the currentposition
                mediaPlayer.seekTo(progress + startMillis);
            }
        }
    };

    // Custom listener to ensure step based behavior for the preview functionality
    private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> previewRangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        // Moving one thumb drags the other so the window stays previewLength wide where the song
        // allows it; only one branch runs per callback.
        @Override
        public void onRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
            // user has dragged the first thumb and has moved it
            if (minValue != startMillis) {
                startMillis = minValue;

                // Apply the user selection
                String startTimeString = VideoUtils.formatDuration(startMillis / 1000);
                startTimeText.setText(startTimeString);
                songInfo.setStartTime(startMillis);
                trimSeekBar.setSelectedMinValue(startMillis);

                // Automtaically pick the end time
                endMillis = Math.min(startMillis + previewLength, songInfo.getDuration());

                // Apply the user selection
                String endTimeString = VideoUtils.formatDuration(endMillis / 1000);
                endTimeText.setText(endTimeString);
                songInfo.setEndTime(endMillis);
                trimSeekBar.setSelectedMaxValue(endMillis);

            } else if (maxValue != endMillis) {
                endMillis = maxValue;

                // Apply the user selection
                String endTimeString = VideoUtils.formatDuration(endMillis / 1000);
                endTimeText.setText(endTimeString);
                songInfo.setEndTime(endMillis);
                trimSeekBar.setSelectedMaxValue(endMillis);

                // Automtaically fix the start time
                startMillis = Math.max(endMillis - previewLength, 0);

                // Apply the user selection
                String startTimeString = VideoUtils.formatDuration(startMillis / 1000);
                startTimeText.setText(startTimeString);
                songInfo.setStartTime(startMillis);
                trimSeekBar.setSelectedMinValue(startMillis);
            }

            syncProgressBar();
        }
    };

    /**
     * Sets the bar's maximum to the width of the selection; for example, 60000 to 90000 gives
     * 30000.
     */
    private void syncProgressBar() {
        // SYNC THE PROGRESS BAR WITH UPDATED VALUES FROM TRIM BAR
        int progressWidth = endMillis - startMillis;
        progressBar.setMax(progressWidth);

        // progress was based on the old position, reset it if necessary
        if (progressBar.getProgress() > progressWidth) {
            progressBar.setProgress(0);
            // the value is not valid at all, reset the mediaplayer to the
            // startposition
            if (playing) {
                startPlayback(true);
            } else {
                mediaPlayer.seekTo(startMillis);
            }
        }
    }

    /**
     * Shows progress relative to startMillis; for example, position 75000 with start 60000 shows
     * 15000.
     */
    private void updateProgress(int currentPosition) {
        // A position before the start can happen just after the start thumb moves right; playback
        // is sent back to startMillis.
        if (currentPosition < startMillis) {
            // prevent oddity when the startMillis has changed and the progress
            // hasn't updated yet
            progressBar.setProgress(0);
            startPlayback(true);
        }
        progressBar.setProgress(currentPosition - startMillis);
    }

    // Custom listener to ensure step based behavior for the advanced selection functionality
    private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> trimRangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        @Override
        public void onRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
            // user has dragged the first thumb and has moved it
            if (minValue != startMillis) {
                startMillis = minValue;

                // Apply the user selection
                String startTimeString = VideoUtils.formatDuration(startMillis / 1000);
                startTimeText.setText(startTimeString);
                songInfo.setStartTime(startMillis);

            }

            if (maxValue != endMillis) {
                endMillis = maxValue;

                // Apply the user selection
                String endTimeString = VideoUtils.formatDuration(endMillis / 1000);
                endTimeText.setText(endTimeString);
                songInfo.setEndTime(endMillis);

            }
            if (prepared) {
            }

            syncProgressBar();
        }
    };

    /**
     * Needs trimSeekBar, so it must run after bindSongInfo.
     */
    private void applySelectionToSeekBar() {
        // Apply min/max appropriately
        trimSeekBar.setSelectedMinValue(startMillis);
        trimSeekBar.setSelectedMaxValue(endMillis);
        syncProgressBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_audio_trim, menu);

        // Disable saving if no songinfo is available
        MenuItem saveItem = menu.findItem(R.id.audio_trim_action_save);
        if (songInfo == null) {
            saveItem.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle selection
        int id = item.getItemId();
        // The result carries no extras; the caller reads the bounds already written into the
        // shared SongInfo.
        if (id == R.id.audio_trim_action_save) {
            // If there is a result, pass it back
            // Should have already been applied to the songinfo
            setResult(Activity.RESULT_OK);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Built while the activity is constructed, so it runs on the main thread's looper and may
     * touch views and the player directly.
     */
    protected Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the message code that startPlayback sends and this handler reposts is handled.
            if (msg.what == 12345) {
                if (prepared && (mediaPlayer != null) && mediaPlayer.isPlaying()) {
                    int current = mediaPlayer.getCurrentPosition();
                    long total = endMillis;

                    // Automatically pause after playing
                    if (current > total)
                        pausePlayback(true);

                    updateProgress(current);
                }

                if (polling) {
                    // Ticks every 300 ms while polling is set.
                    sendMessageDelayed(obtainMessage(12345), 300);
                }

            }
        }
    };

    /**
     * The most recent pending hide task; each state change removes it first, so an old timer
     * cannot hide an icon that a newer state has just shown.
     */
    Runnable hideIndicatorTask = null;

    public void setPlayState(PlayState playState) {
        if (hideIndicatorTask != null) {
            playIndicator.removeCallbacks(hideIndicatorTask);
        }
        if (playState == PlayState.JUST_STARTED) {
            playIndicator.setImageResource(R.drawable.vid_overlay_pause);
            playIndicator.setVisibility(View.VISIBLE);
            playIndicator.setTag(Boolean.valueOf(false));
            // The View tag is used as a step flag: the first run swaps to the play icon and posts
            // itself again, and the second run hides the indicator.
            hideIndicatorTask = new Runnable() {

                @Override
                public void run() {
                    Boolean tag = (Boolean) playIndicator.getTag();
                    if (!tag.booleanValue()) {
                        playIndicator.setImageResource(R.drawable.vid_overlay_play);
                        playIndicator.setTag(Boolean.valueOf(true));
                        playIndicator.postDelayed(this, 1000);
                    } else {
                        playIndicator.setImageResource(R.drawable.vid_overlay_pause);
                        playIndicator.setVisibility(View.GONE);

                    }
                }
            };
            playIndicator.postDelayed(hideIndicatorTask, 1000);
        } else if (playState == PlayState.PAUSED) {
            playIndicator.setImageResource(R.drawable.vid_overlay_pause);
            playIndicator.setVisibility(View.VISIBLE);
        } else if (playState == PlayState.PLAYING) {
            playIndicator.setImageResource(R.drawable.vid_overlay_play);
            playIndicator.setVisibility(View.VISIBLE);

            hideIndicatorTask = new Runnable() {

                @Override
                public void run() {
                    playIndicator.setImageResource(R.drawable.vid_overlay_play);
                    playIndicator.setVisibility(View.GONE);
                }
            };
            playIndicator.postDelayed(hideIndicatorTask, 2000);
        }

    }

    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (prepared) {
                startPlayback(true);
            }
        }
    };

    /**
     * With reset, playback starts from startMillis; without it, playback continues from the
     * current position. The message sent here starts the polling loop.
     */
    private void startPlayback(boolean reset) {
        if (reset) {
            mediaPlayer.seekTo(startMillis);
        }

        playing = true;
        setPlayState(PlayState.JUST_STARTED);
        mediaPlayer.start();
        polling = true;
        progressHandler.sendEmptyMessage(12345);
    }

    /**
     * With reset, the player is rewound to startMillis, ready for the next preview.
     */
    private void pausePlayback(boolean reset) {
        // Update UI
        playing = false;
        setPlayState(PlayState.PAUSED);

        mediaPlayer.pause();
        polling = false;

        if (reset) {
            mediaPlayer.seekTo(startMillis);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a prepared player is paused and rewound; any player is released. The reference is
        // cleared, and onResume builds a new player.
        if (prepared) {
            pausePlayback(true);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Any progress message still queued keeps reposting; the handler's null check on
        // mediaPlayer makes those ticks do nothing until onResume prepares a new player.
        polling = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the player that onPause released; this also runs right after onCreate.
        preparePlayer();
    }

    @Override
    protected void onDestroy() {
        // Release the media player
        super.onDestroy();
        // Stops the player only while one is referenced and marked prepared; clearing polling ends
        // the progress loop at its next tick.
        if (prepared && mediaPlayer != null) {
            mediaPlayer.stop();

        }

        polling = false;
    }
}
