/*
 * Drives one song row in a music list: it fills in the title, label and artwork for an ItemITune,
 * reveals a hidden player panel when the row is tapped, and streams the item's preview URL through
 * a MediaPlayer. Clicks arrive through onButtonClick. The first play creates and asynchronously
 * prepares the player through refresh, then the prepared listener starts it and enables the buy
 * and use buttons. A self-reposting MediaPlayerOnPlayTask then moves the seek bar and counts the
 * timer down from 30 seconds once a second on the shared Handler. Selection, store, use-song and
 * progress-indicator events all go to the Observer, and stop and resume release the player and
 * restore the buttons.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.ui.ItunesMusicActivity;
import com.cyrotro.picplaypost.ui.anim.AlphaSatColorMatrixEvaluator;
import com.cyrotro.picplaypost.ui.anim.AnimateColorMatrixColorFilter;
import com.cyrotro.picplaypost.utils.VideoUtils;
import com.lorbelix.itunesmusicsdk.R;
import com.lorbelix.itunesmusicsdk.model.ItemITune;

import java.io.File;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ITuneController implements ItunesMusicActivity.SubActivity {

	/**
	 * Marker tag: when an instance is set on the use-song button, the prepared listener shows that
	 * button even if showUseButton is false, then clears the tag so it takes effect once.
	 */
	public static class HasMediaTag {

	}

    public ImageButton mediaButton;
    public View useSongButton;
    public View buySongButton;
    public SeekBar seekBar;
    public TextView titleView;
    public TextView labelView;
    public TextView timerView;
    public ImageView artworkView;
    public View mediaControllerLayout;
    public int position;

    // Views ///////////////////////////////////////////////////////////////////

    private View container;

    private MediaPlayer mediaPlayer;

    private String previewUrl;
    private ItunesMusicActivity.Observer observer;

    // Objects /////////////////////////////////////////////////////////////////

    private Context context;
    /**
     * Holds this so anonymous listeners and lambdas can hand the controller to the observer.
     */
    private ITuneController controller;
    private ItemITune item;
    private Handler handler;

    /**
     * Playback position in milliseconds, written by the seek listener as progress times 1000 and
     * by the play task from the player.
     */
    private int playbackPosition;
	private boolean showUseButton;
    /**
     * Preview length in seconds; it is the seek bar maximum and the value the countdown timer
     * starts from.
     */
    private final int maxPreviewSeconds = 30;

    public ITuneController(
            Context context
            , View container
            , ItemITune item
            , int position
            , Handler handler
            , boolean showUseButton
            , ItunesMusicActivity.Observer observer) {
        controller = this;
        this.item = item;
        this.observer = observer;
        this.position = position;
        this.container = container;
        this.handler = handler;
        this.context = context;
        previewUrl = item.getPreviewUrl();
        playbackPosition = 0;
        this.showUseButton = showUseButton;

        // Fills the public view fields from the container; every view access below depends on this
        // running first.
        ButterKnife.inject(this, container);

        mediaControllerLayout.setVisibility(View.GONE);
		this.container.setClickable(true);
        // A tap fades the panel in over 1000 ms and makes the row unclickable so further taps do
        // not re-select it; stop makes it clickable again.
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaControllerLayout.setVisibility(View.VISIBLE);
                mediaControllerLayout.setAlpha(0.0f);
                mediaControllerLayout.animate()
                        .alpha(1.0f)
                        .setDuration(1000)
                        .start();
                v.setClickable(false);
                observer.onItemSelected(controller);
            }
        });

        loadArtwork();

        this.titleView.setText(item.getTrackCensoredName());
        String label = item.getArtistName() + " - " + item.getCollectionCensoredName();
        labelView.setText(label);

        // The use button stays hidden and the buy button dimmed to 0.3 and unclickable until the
        // preview is prepared, when the prepared listener enables them.
        useSongButton.setVisibility(View.GONE);
        useSongButton.setClickable(false);
        buySongButton.setClickable(false);
        buySongButton.setAlpha(0.3f);

        // With a maximum of 30, seek bar progress counts whole seconds, so progress and seconds
        // convert by a factor of 1000 only.
        seekBar.setMax(maxPreviewSeconds);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

    }

	@Override
	public ItemITune getTrack() { return item; }
    @Override
    public boolean isDownloaded() { return showUseButton; }

    @Override
    public void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaControllerLayout.setVisibility(View.GONE);
        container.setClickable(true);
        useSongButton.setClickable(true);
        useSongButton.setAlpha(1f);
        useSongButton.setSelected(false);
        buySongButton.setClickable(true);
        buySongButton.setAlpha(1f);
        buySongButton.setSelected(false);
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void resume() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (buySongButton.getVisibility() == View.VISIBLE) {
            buySongButton.setBackgroundResource(R.drawable.selector_box_rounded_edge_black_to_blue);
            buySongButton.setClickable(true);
            buySongButton.setAlpha(1f);
            buySongButton.setSelected(false);
        }

        if (useSongButton.getVisibility() == View.VISIBLE) {
            useSongButton.setBackgroundResource(R.drawable.selector_box_rounded_edge_black_to_blue);
            useSongButton.setClickable(true);
            useSongButton.setAlpha(1f);
            useSongButton.setSelected(false);
        }
    }

    @Override
    public View findViewById(int viewId) {
        if (viewId == R.id.idMSIBuyButton) {
            return buySongButton;
        } else if (viewId == R.id.idMSIUseSongButton) {
            return useSongButton;
        }
        return null;
    }

    /**
     * For buy or use-song, both buttons are disabled and dimmed so a second tap cannot fire again,
     * and running playback is paused. The observer call is posted to the handler rather than made
     * directly, so it runs as a separate message. For the media button, the selected state means
     * playing, so a tap pauses when selected and plays otherwise.
     */
    public void onButtonClick(View view) {
        final int id = view.getId();
        if (id == R.id.idMSIBuyButton) {
            useSongButton.setClickable(false);
            useSongButton.setAlpha(0.3f);
            buySongButton.setClickable(false);
            buySongButton.setAlpha(0.3f);
            buySongButton.setBackgroundResource(R.drawable.shape_box_rounded_edge_blue);
            if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                collapse();
            }
            handler.post(() -> observer.onOpenInStore(controller));
        } else if (id == R.id.idMSIUseSongButton) {
            useSongButton.setClickable(false);
            useSongButton.setAlpha(0.3f);
            useSongButton.setBackgroundResource(R.drawable.shape_box_rounded_edge_blue);
            buySongButton.setClickable(false);
            buySongButton.setAlpha(0.3f);
            if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                collapse();
            }
            handler.post(() -> observer.onUseSong(controller));
		} else if (id == R.id.idMSIMediaController) {
			ImageButton button = (ImageButton) view;
			if (button.isSelected()) {
				collapse();
			} else {
				play();
			}
		}
    }

	// Starts playback once the preview has been prepared
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		// The timer shows 30 s for any duration of at least 28000 ms (for example 29500 ms gives
		// 30), and whole seconds below that (15400 ms gives 15). A zero or negative duration
		// returns early, which skips starting playback, hiding the progress indicator and posting
		// the play task.
		@Override
		public void onPrepared(MediaPlayer player) {
			try {

                String timer;
				int millis = player.getDuration();
                if(millis >= ((maxPreviewSeconds*1000)-2000)) {
                    timer = VideoUtils.formatDuration(maxPreviewSeconds);
                }
				else if(millis > 0) {
                    timer = VideoUtils.formatDuration((int) (millis / 1000));
                }
				else return;

                timerView.setText(timer);

				// Use Handler to post UI changes to Main UI thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						mediaButton.setClickable(true);
						mediaButton.setSelected(true);
						mediaPlayer.start();
						buySongButton.setClickable(true);
						buySongButton.setAlpha(1f);
						final Object tag = useSongButton.getTag();
						if (showUseButton || (null != tag && tag instanceof HasMediaTag)) {
							useSongButton.setVisibility(View.VISIBLE);
							useSongButton.setClickable(true);
							useSongButton.setTag(null);
						}

						observer.setProgressVisibility(View.GONE);
					}
				});
			} catch (Exception ex) {
				Timber.e(ex, "");
				observer.setProgressVisibility(View.GONE);
			}
			handler.post(new MediaPlayerOnPlayTask());
		}
	};

	/**
	 * Reacts only to user drags while a player exists. It pauses through collapse and seeks to
	 * progress seconds; for example, progress 12 seeks to 12000 ms and shows 18 s left. Playback
	 * stays paused until the media button is pressed.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser || null == mediaPlayer) return;
			collapse();
			playbackPosition = progress * 1000;
			mediaPlayer.seekTo(playbackPosition);
			String time = VideoUtils.formatDuration(maxPreviewSeconds - progress);
			timerView.setText(time);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

    /**
     * Each run schedules a new instance 1000 ms later and stops rescheduling once the player is
     * null or paused, which is why play and onPrepared post a fresh task to restart updates. For
     * example, a position of 7400 ms sets progress 7 and shows 23 s; a position of 0 leaves the
     * views unchanged.
     */
    private class MediaPlayerOnPlayTask implements Runnable {
        @Override
        public void run() {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }
            playbackPosition = mediaPlayer.getCurrentPosition();
            if (playbackPosition > 0) {
                final int seconds = playbackPosition / 1000;
                seekBar.setProgress(seconds);
                String time = VideoUtils.formatDuration(maxPreviewSeconds - seconds);
                timerView.setText(time);
            }
            handler.postDelayed(new MediaPlayerOnPlayTask(), 1000);
        }
    }

    @Override
    public void refresh() {
        try {
            if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
            }

			// Create a player that reads the preview url and prepare for a preview.
            mediaPlayer = null;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(context, Uri.parse(previewUrl));
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Timber.e(e,"");
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * With no player this only prepares and returns, leaving the start to onPrepared. At 28000 ms
     * or later it rewinds to 0 and shows 30 s; otherwise it shows the remaining time, so 10500 ms
     * gives 30 - 10 = 20 s.
     */
    private void play() {
		if (mediaPlayer == null) {
			refresh();
			return;
		}

        String time;
        int millis = mediaPlayer.getCurrentPosition();
        if(millis >= ((maxPreviewSeconds*1000)-2000)) {
            mediaPlayer.seekTo(0);
            seekBar.setProgress(0);
            time = VideoUtils.formatDuration(maxPreviewSeconds);
        }
		else {
            time = VideoUtils.formatDuration(maxPreviewSeconds - millis / 1000);
        }
        timerView.setText(time);

		mediaButton.setSelected(true);
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            Timber.e(e, "");
        }
        handler.post(new MediaPlayerOnPlayTask());
    }

	@Override
    public void collapse() {
        if (mediaPlayer == null) return;

		mediaButton.setSelected(false);
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception ex) {
			Timber.e(ex, "");
        }
	}

    @Override
    public SongInfo createSongInfo(File file) {
        SongInfo songInfo = new SongInfo();
        try {
            songInfo.setVolume(101);
            songInfo.setDuration(mediaPlayer != null ? mediaPlayer.getDuration() : 0);
            String genre = item.getArtworkUrl100();
            if (genre.contains("100x100")) {
                genre = genre.replace("100x100", "600x600");
            }
            songInfo.setGenre(genre);
            songInfo.setArtwork((byte[]) null);
            songInfo.setTitle(item.getTrackCensoredName());
            songInfo.setArtist(item.getArtistName());
            songInfo.setAlbum(item.getCollectionCensoredName());
            songInfo.setUri(Uri.fromFile(file));
            // the render and the editor's music check read the song by its path
            songInfo.setPath(file.getPath());
        } catch (Exception e) {
            Timber.e(e, "");
        }
        return songInfo;
    }

    /**
     * Posts to the handler, downloads the artwork on the io scheduler and handles the result on
     * the main thread. On success it shows the image and animates a color filter on it over 900
     * ms; on error it shows a fallback drawable.
     */
    private void loadArtwork() {
        controller.handler.post(new Runnable() {
            @Override
            public void run() {
                PicPlayPostModule.getInstance().getITunesApi().downLoadWithUserAgent(controller.item.getArtworkUrl60())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<byte[]>() {
                            @Override
                            public void call(byte[] data) {
                                // decodeByteArray yields null for data it cannot decode, which
                                // leaves the drawable without a bitmap.
                                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                                BitmapDrawable imageDrawable = new BitmapDrawable(controller.context.getResources(), image);
                                artworkView.setImageDrawable(imageDrawable);
                                // Create a matrix evaluator and a color filter animated by it
                                final AlphaSatColorMatrixEvaluator evaluator = new AlphaSatColorMatrixEvaluator();
                                final AnimateColorMatrixColorFilter colorFilter =
                                        new AnimateColorMatrixColorFilter(
                                                evaluator.getMatrix());

                                // Set the starting color on the drawable
                                imageDrawable.setColorFilter(colorFilter.getColorFilter());

                                // Create the animation from start to finish
                                final ObjectAnimator colorChanger = ObjectAnimator.ofObject(colorFilter,
                                        "colorMatrix", evaluator, evaluator.getMatrix());

                                // Apply it to the drawable
                                colorChanger.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        // Reapplies the filter on every animation frame so the
                                        // drawable redraws with the current matrix.
                                        imageDrawable.setColorFilter(colorFilter.getColorFilter());
                                    }

                                });

                                // Supply a desired duration for the animation
                                colorChanger.setDuration(900);
                                // Start the animation
                                colorChanger.start();

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Timber.e(throwable, "");
                                artworkView.setImageResource(R.drawable.ic_orange_50);
                            }
                        });
            }
        });
    }
}
