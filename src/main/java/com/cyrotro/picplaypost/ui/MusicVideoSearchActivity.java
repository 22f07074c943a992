package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.ui.adapters.MusicVideoAdapter;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.lorbelix.itunesmusicsdk.ITunesApi;
import com.lorbelix.itunesmusicsdk.model.ItemVideo;
import com.lorbelix.itunesmusicsdk.model.MusicVideo;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Lists music videos, the trending ones first and then those of a search, keeping only the videos
 * whose file is in the video preview bucket. A chosen video is downloaded into the cached audio
 * directory as the "musicvideo" file that MusicVideoViewActivity plays; the file that the viewer
 * hands back is this screen's result.
 */
public class MusicVideoSearchActivity extends Activity {

	/**
	 * Callbacks that the list rows (MusicVideoAdapter) send to this activity.
	 */
	public interface Observer {
		void onVideoSelected(ItemVideo item);
	}

	private static final int REQUEST_VIEWER = 300;

	// Views are bound by MusicVideoSearchActivity$$ViewInjector
	ListView listView;
	View progressBar;

	private MusicVideoSearchActivity activity;
	private ITunesApi iTunesApi;
	private OnlineContentCachingUtil contentCachingUtil;
	private MusicVideoAdapter adapter;
	private PublishSubject<Long> progressSubject;

	private Subscription listSubscription;
	private Subscription downloadSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_video_search);
		ButterKnife.inject(this);
		activity = this;

		iTunesApi = PicPlayPostModule.getInstance().getITunesApi();
		contentCachingUtil = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

		adapter = new MusicVideoAdapter(this, com.lorbelix.itunesmusicsdk.R.layout.item_music_video, new ArrayList<ItemVideo>(), observer);
		listView.setAdapter(adapter);

		// load trending music videos
		listSubscription = showVideos(iTunesApi.getTrendingMusicVideos());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.lorbelix.itunesmusicsdk.R.menu.menu_search, menu);

		final MenuItem menuItem = menu.findItem(com.lorbelix.itunesmusicsdk.R.id.menu_search);
		final SearchView searchView = (SearchView) menuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				if (listSubscription != null) listSubscription.unsubscribe();
				listSubscription = showVideos(iTunesApi.searchingMusicVideo(query));
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		});
		return true;
	}

	/**
	 * Replaces the list with the videos of the response that the bucket holds. The S3 check runs
	 * on the io scheduler; an empty list shows a message.
	 */
	private Subscription showVideos(Observable<MusicVideo> videos) {
		progressBar.setVisibility(View.VISIBLE);

		return AndroidObservable.bindActivity(activity, videos.flatMap(new Func1<MusicVideo, Observable<List<ItemVideo>>>() {
					@Override
					public Observable<List<ItemVideo>> call(MusicVideo musicVideo) {
						return iTunesApi.verifingMusicVideoWithAWS(getApplicationContext(), musicVideo.getResults());
					}
				}))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<List<ItemVideo>>() {
					@Override
					public void call(List<ItemVideo> found) {
						progressBar.setVisibility(View.GONE);
						adapter.clear();
						adapter.addAll(found);
						if (found.isEmpty()) {
							Toast.makeText(activity, R.string.music_video_empty, Toast.LENGTH_LONG).show();
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						Timber.e(throwable, "");
						progressBar.setVisibility(View.GONE);
						Toast.makeText(activity, R.string.music_video_empty, Toast.LENGTH_LONG).show();
					}
				});
	}

	private Observer observer = new Observer() {
		/**
		 * Finds the video's .mp4 under its track id in the bucket, downloads it over the previous
		 * music video and opens the player with the artist and the video's title.
		 */
		@Override
		public void onVideoSelected(final ItemVideo item) {
			progressBar.setVisibility(View.VISIBLE);
			// no second download while this one runs
			adapter.setClickable(false);

			if (progressSubject != null) progressSubject.onCompleted();
			progressSubject = PublishSubject.create();

			final File musicVideoFile = new File(contentCachingUtil.getAudioDirOptional().get(), "musicvideo.mp4");

			downloadSubscription = AndroidObservable.bindActivity(activity,
					iTunesApi.searchForMusicVideoAtAWS(getApplicationContext(), String.valueOf(item.getTrackId().intValue()))
							.flatMap(new Func1<List<S3ObjectSummary>, Observable<String>>() {
								@Override
								public Observable<String> call(List<S3ObjectSummary> summaries) {
									for (S3ObjectSummary summary : summaries) {
										if (summary.getKey().contains(".mp4")) {
											return iTunesApi.downLoadMedia(getApplicationContext(), progressSubject, summary.getKey(), musicVideoFile, true);
										}
									}
									return Observable.error(new FileNotFoundException("no music video for " + item.getTrackId()));
								}
							}))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<String>() {
						@Override
						public void call(String path) {
							progressBar.setVisibility(View.GONE);
							adapter.setClickable(true);

							Intent intent = new Intent(activity, MusicVideoViewActivity.class);
							intent.putExtra("album.artist.name", item.getArtistName());
							intent.putExtra("album.title", item.getTrackCensoredName());
							startActivityForResult(intent, REQUEST_VIEWER);
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							Timber.e(throwable, "");
							progressBar.setVisibility(View.GONE);
							adapter.setClickable(true);
						}
					});
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the viewer's file goes back to the caller, as YouTubeActivityB hands on the player's clip
		if (requestCode == REQUEST_VIEWER && resultCode == RESULT_OK && data != null && data.getData() != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		if (listSubscription != null) {
			listSubscription.unsubscribe();
			listSubscription = null;
		}
		if (downloadSubscription != null) {
			downloadSubscription.unsubscribe();
			downloadSubscription = null;
		}
		if (progressSubject != null) progressSubject.onCompleted();
		super.onDestroy();
	}
}
