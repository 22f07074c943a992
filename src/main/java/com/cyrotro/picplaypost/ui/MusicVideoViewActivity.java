package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;

import java.io.File;

import timber.log.Timber;

/**
 * Plays a music video found in the cached audio directory, labelled with the artist and album
 * taken from the launching intent; the file it plays is its result.
 */
public class MusicVideoViewActivity extends Activity {

	private MusicVideoViewActivity activity;
	private Handler handler;

	// Views are bound by MusicVideoViewActivity$$ViewInjector
	ProgressBar progressBar;
	VideoView videoViewer;
	ImageView playButton;
	TextView label1;
	TextView label2;

	private MediaController mediaController;
	private OnlineContentCachingUtil contentCachingUtil;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_video_viewer);
		// Must follow setContentView, because the injector looks the views up in the layout just
		// set, and the posted runnable reads those fields.
		ButterKnife.inject(this);
		activity = this;
		handler = new Handler();
		contentCachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(activity.getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

		Intent it = getIntent();
		if ( it != null ){
			final String artistName = it.getStringExtra("album.artist.name");
			final String albumTitle = it.getStringExtra("album.title");
			  // Posted to a handler made on the main thread, so this setup runs after onCreate
			  // returns. Missing extras leave the labels empty.
			  handler.post( new Runnable() {
				@Override
				public void run() {
					playButton.setClickable(false);
					playButton.setAlpha(0.8f);
					label1.setText(artistName);
					label2.setText(albumTitle);
					mediaController = new MediaController(activity);

					// Any failure, such as an empty Optional from getAudioDirOptional, is logged
					// and the screen keeps only its labels.
					try{
						// Looking for a musicvideo file in the cached audio directory:
						File musicVideoFile 	= null;
						final File audioDir 	= new File( contentCachingUtil.getAudioDirOptional().get() );
						if ( audioDir == null )
							return;
						// With no matching file, the video view gets no source and nothing plays.
						musicVideoFile = contentCachingUtil.findFileContaining(audioDir, "musicvideo");
						if (musicVideoFile == null)
							return;
						final String musicVideoFullpath = musicVideoFile.getAbsolutePath();
						if (musicVideoFullpath == null )
							return;
						// the caller gets the file played, as the YouTube player hands back its clip
						setResult(RESULT_OK, new Intent().setData(Uri.fromFile(musicVideoFile)).putExtra("use", "use"));

						videoViewer.setMediaController(mediaController);
						videoViewer.setVideoURI(Uri.parse(musicVideoFullpath));
						videoViewer.requestFocus();
						// Playback starts only once the player is prepared, from position 0.
						videoViewer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.seekTo(0);
								mp.start();
							}
						});

					} catch (Exception ex) { Timber.e(ex, ""); }
				}
			  });
		}// Fin if null
	} // Fin OnCreate Method

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
