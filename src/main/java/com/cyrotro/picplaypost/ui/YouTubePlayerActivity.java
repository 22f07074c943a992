/*
 * Shows a YouTube video whose id comes from the launching intent, and lets the user save it as an
 * MP4 file that is handed back to the caller. onCreate starts two independent background queries.
 * One fills the title and description and then initializes the player. The other fetches the video
 * info, from which parseVideoUrl picks a stream URL. The Save action returns a cached file when
 * one exists; otherwise it downloads the bytes from that URL, stores them and finishes with the
 * file's URI as result data. The three subscriptions are shared fields that onDestroy drops.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.youtube.YouTubeApi;
import com.cyrotro.picplaypost.manager.youtube.YouTubeVideoInfoApi;
import com.cyrotro.picplaypost.manager.youtube.model.Item;
import com.cyrotro.picplaypost.manager.youtube.model.Snippet;
import com.cyrotro.picplaypost.manager.youtube.model.Statistics;
import com.cyrotro.picplaypost.manager.youtube.model.Videos;
import com.cyrotro.picplaypost.utils.InternetStatus;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.common.base.Optional;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

@Deprecated
public class YouTubePlayerActivity extends YouTubeBaseActivity {

    /**
     * Passed to YouTubePlayerView.initialize when the statistics query emits.
     */
    private static final String YOU_TUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    private final String TAG = YouTubePlayerActivity.class.getSimpleName();
    /**
     * These four fields are filled by YouTubePlayerActivity$$ViewInjector when ButterKnife.inject
     * runs in onCreate.
     */
    YouTubePlayerView youTubePlayerView;
    TextView title;
    TextView description;
    View progressBarDownloadingVideo;

    /**
     * Alias for this, used inside anonymous callbacks and for the application context.
     */
    private YouTubePlayerActivity activity;
    private String videoId;
    /**
     * Stream URL chosen by parseVideoUrl. It stays null until the info query succeeds and is set
     * back to null if that query fails, in which case Save shows the error dialog instead of
     * downloading.
     */
    private String videoUrl = null;
    /**
     * Holds what the statistics query returned, or null when its Optional was absent.
     */
    private Videos videoStatistics;
    private Subscription statisticsSubscription;
    /**
     * Created at the end of onCreate, after both queries have started. Only the menu handler and
     * the download callback use it.
     */
    private OnlineContentCachingUtil cachingUtil;
    /**
     * Set in onCreateOptionsMenu. The info query may return before the menu exists, so its
     * callback checks for null.
     */
    private MenuItem downloadMenuItem;
    /**
     * Created on the main thread in onCreate, so posted runnables run on the UI thread.
     */
    private Handler handler;
    private Subscription downloadSubscription;
    private Subscription videoInfoSubscription;
    /**
     * Kept as a builder so that each failure calls create() and shows a fresh dialog.
     */
    private AlertDialog.Builder errorDialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_youtube_player);
        activity = this;

        Timber.tag(TAG);

        // Must come after setContentView; otherwise the required view lookups cannot find their
        // ids.
        ButterKnife.inject(this);
        // The overlay stays hidden until a download starts. Its listener returns true, which
        // consumes every touch it receives while it is shown.
        progressBarDownloadingVideo.setVisibility(View.GONE);
        progressBarDownloadingVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        handler = new Handler();
        downloadSubscription = null;

        Intent intent = getIntent();
        if (intent != null) {
            // May be null if the extra is missing; the null id is then passed to both queries
            // unchanged.
            videoId = intent.getStringExtra("videoid");
            // Starts the info query before the statistics query; neither waits for the other.
            loadVideoUrl();

            // The title and description are filled from the first item only. The player is
            // initialized once the statistics query returns. If the query fails, only the error is
            // logged and the player stays uninitialized.
            statisticsSubscription = YouTubeApi.queryVideosStatistics(videoId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .flatMap(new Func1<Optional<Videos>, Observable<Videos>>() {
                        // Because observeOn comes before flatMap in the chain, this step runs on
                        // the main thread, which the setText calls need. Example: title "Cats"
                        // with view count 42 gives the title text "Cats\n42"; with only the count
                        // present it is just "42".
                        public Observable<Videos> processStatistics(Optional<Videos> videoStatisticsOptional) {
                            videoStatistics = videoStatisticsOptional.isPresent() ? videoStatisticsOptional.get() : null;
                            if (videoStatistics != null) {
                                List<Item> items = videoStatistics.getItems().isPresent() ? videoStatistics.getItems().get() : null;
                                if (items != null && items.size() > 0) {
                                    Item item = items.get(0);
                                    if (item != null) {
                                        final Snippet snippet = item.getSnippet().isPresent() ? item.getSnippet().get() : null;
                                        final Statistics statistics = item.getStatistics().isPresent() ? item.getStatistics().get() : null;

                                        String titleStr = null;
                                        String desStr = null;
                                        if (snippet != null && snippet.getTitle().isPresent()) {
                                            titleStr = snippet.getTitle().get() + "\n";
                                            desStr = snippet.getDescription().get();
                                        }
                                        if (statistics != null && statistics.getViewCount().isPresent()) {
                                            titleStr = (titleStr != null ? titleStr : "") + statistics.getViewCount().get();
                                        }
                                        title.setText(titleStr);
                                        description.setText(desStr);
                                    }
                                }
                            }

                            // The result is emitted even when null, so the player is still
                            // initialized when no statistics came back.
                            return Observable.just(videoStatistics);
                        }

                        @Override public Observable<Videos> call(Optional<Videos> videoStatisticsOptional) {
                            return processStatistics(videoStatisticsOptional);
                        }
                    })
                    .subscribe(new Action1<Videos>() {
                        public void onStatisticsLoaded(Videos videoStatistics) {
                            // Runs once per emission. On success cueVideo loads the video without
                            // starting playback. The failure callback is empty, so a failed
                            // initialization leaves the player blank.
                            youTubePlayerView.initialize(YOU_TUBE_API_KEY, new YouTubePlayer.OnInitializedListener() {

                                @Override public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                                        boolean wasRestored) {
                                    player.cueVideo(videoId);
                                }

                                @Override public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {

                                }
                            });
                        }

                        @Override public void call(Videos videoStatistics) {
                            onStatisticsLoaded(videoStatistics);
                        }
                    }, new Action1<Throwable>() {
                        public void onStatisticsError(Throwable exception) {
                            Timber.e(exception, "Failed query video statistics");
                        }

                        @Override public void call(Throwable throwable) {
                            onStatisticsError(throwable);
                        }
                    });

            // The analytics event is posted rather than sent inline, so it goes out after onCreate
            // returns, tagged with the id read above.
            handler.post(new Runnable() {
                @Override public void run() {
                    MapBuilder eventBuilder = MapBuilder.createEvent("YouTubePlay", "PlayYouTubeVideo", YouTubePlayerActivity.this.videoId, null);
                    EasyTracker.getInstance(activity).send(eventBuilder.build());
                }
            });
        }
        cachingUtil = new OnlineContentCachingUtil(activity.getApplicationContext(), Environment.getExternalStorageDirectory().getPath());
        errorDialogBuilder = createErrorDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EasyTracker needs activityStart and activityStop paired across onStart and onStop to
        // track this screen.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * All subscriptions are dropped before the activity goes away, so late callbacks do not touch
     * its views or finish it again.
     */
    @Override
    protected void onDestroy() {
        if (statisticsSubscription != null) {
            statisticsSubscription.unsubscribe();
        }
        if (downloadSubscription != null) {
            downloadSubscription.unsubscribe();
        }
        if (videoInfoSubscription != null) {
            videoInfoSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_menu, menu);
        downloadMenuItem = menu.findItem(R.id.action_download);
        // The title comes from resources, and the item is made visible whether or not a URL has
        // been found yet.
        downloadMenuItem.setTitle(getResources().getString(R.string.generic_word_save_cap));
        downloadMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_download) {
            // For example, the id "abc" gives "abc.mp4". The same name is used for the cache
            // lookup path and for the saved download.
            final String fileName = videoId + ".mp4";
            // The cache is searched for a file whose name contains the id; the path built next
            // assumes that file is named <id>.mp4.
            if (cachingUtil.hasFileContaining(videoId, cachingUtil.getYoutubeVideoInfoDirOptional().get())) {
                String outFile = cachingUtil.getYoutubeVideoInfoDirOptional().get() + "/" + fileName;
                File file = new File(outFile);
                returnVideoFile(file);
            } else if (videoUrl == null) {
                errorDialogBuilder.create().show();
            } else {
                // Shown before the request starts and hidden again only on error, because a
                // successful download finishes the activity.
                progressBarDownloadingVideo.setVisibility(View.VISIBLE);
                //if file exist in caching directory we don't need to download it again
                downloadSubscription = new FlambeHttpClient(new OkHttpClient()).downloadSync(videoUrl)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<byte[]>() {
                            public void onVideoBytes(byte[] bytes) {
                                String outDir = cachingUtil.getYoutubeVideoInfoDirOptional().get();
                                // The directory is cleared before the new bytes are written, as
                                // its own comment says, and the saved file is then returned at
                                // once.
                                cachingUtil.clearDirectory(outDir); // first delete the internal caching directory
                                Optional<File> fileOptional = cachingUtil.saveBytesOptional(bytes, fileName, outDir);

                                File file = fileOptional.get();
                                returnVideoFile(file);
                            }

                            @Override public void call(byte[] bytes) {
                                onVideoBytes(bytes);
                            }
                        }, new Action1<Throwable>() {
                            public void onDownloadError(Throwable exception) {
                                Timber.e(exception, "Failed down load video to memory");
                                // Already on the main thread through observeOn; the post defers
                                // hiding the overlay and showing the dialog to the next loop pass.
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        progressBarDownloadingVideo.setVisibility(View.GONE);
                                        errorDialogBuilder.create().show();
                                    }
                                });
                            }

                            @Override public void call(Throwable throwable) {
                                onDownloadError(throwable);
                            }
                        });
            }
            return true;
        }
        // Any other item, such as the home button, finishes with RESULT_OK and an intent with no
        // data.
        this.setResult(RESULT_OK, new Intent());
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void returnVideoFile(final File file) {
        if (file == null) return;
        try {
            Intent returnIntent = new Intent();
            returnIntent.setData(Uri.fromFile(file));
            returnIntent.putExtra("use", "use");
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            Timber.e(e, "Exception toTrimmerActivity");
        }
    }

    /**
     * Runs the info request on the io scheduler and delivers the result on the main thread, where
     * it sets videoUrl and may reveal the Save item.
     */
    private void loadVideoUrl() {
        videoInfoSubscription = YouTubeVideoInfoApi.getVideoInfo(videoId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<byte[]>() {
                    public void onVideoInfo(byte[] videoBytes) {
                        // The bytes are decoded with the platform default charset before being
                        // parsed as form data.
                        String url = parseVideoUrl(new String(videoBytes));
                        videoUrl = url;
                        // The save item is shown even when parsing returned null, so videoUrl can
                        // still be null when Save is tapped.
                        if (downloadMenuItem != null) {
                            downloadMenuItem.setVisible(true);
                        }
                    }

                    @Override public void call(byte[] videoBytes) {
                        onVideoInfo(videoBytes);
                    }
                }, new Action1<Throwable>() {
                    public void onVideoInfoError(Throwable e) {
                        videoUrl = null;
                        Timber.e(e, "Failed queryYouTubeServerForVideoUrlInformation");
                    }

                    @Override public void call(Throwable throwable) {
                        onVideoInfoError(throwable);
                    }
                });
    }

    /**
     * Reads the form-encoded info response. Any key containing url_encoded_fmt_stream_map holds
     * comma-separated streams, each itself form-encoded. Example: the stream
     * "quality=medium&type=video/mp4&itag=18&url=U" passes the filter and stores "U&signature=18"
     * under "medium". Returns null when no stream qualifies.
     */
    private String parseVideoUrl(String infoString) {
        Pattern commaPattern = Pattern.compile(",");
        HashMap<String, String> streamMap = new HashMap<String, String>();
        List<NameValuePair> resultList = new ArrayList<NameValuePair>();
        // URLEncodedUtils decodes names and values as UTF-8, so the stream map value is already
        // decoded once before being split on commas.
        URLEncodedUtils.parse(resultList, new Scanner(infoString), "UTF-8");
        for (NameValuePair values : resultList) {
            String key = values.getName();
            String val = values.getValue();
            if (key.contains("url_encoded_fmt_stream_map")) {
                String[] streamQueries = commaPattern.split(val);
                for (String streamQuery : streamQueries) {
                    String url = "";
                    String type = "";
                    String quality = "";
                    String signature = "";
                    List<NameValuePair> streamQueryList = new ArrayList<NameValuePair>();
                    URLEncodedUtils.parse(streamQueryList, new Scanner(streamQuery), "UTF-8");
                    for (NameValuePair streamQueryValues : streamQueryList) {
                        String streamQueryKey = streamQueryValues.getName();
                        // Matching uses contains, so every key that holds these words is read, and
                        // a later match overwrites an earlier one.
                        if (streamQueryKey.contains("url")) {
                            url = streamQueryValues.getValue();
                        }
                        if (streamQueryKey.contains("quality")) {
                            quality = streamQueryValues.getValue();
                        }
                        if (streamQueryKey.contains("itag")) {
                            // The itag value is what ends up appended after "&signature=".
                            signature = streamQueryValues.getValue();
                        }
                        if (streamQueryKey.contains("type")) {
                            type = streamQueryValues.getValue();
                        }
                    }
                    // Drops 3D streams, non-MP4 types and any quality other than medium, small or
                    // hd720.
                    if (quality.contains("stereo3d") || !type.contains("mp4")
                            || !(quality.equals("medium") || quality.equals("small") || quality.equals("hd720"))) {
                        continue;
                    } else {
                        streamMap.put(quality, url + "&signature=" + signature);
                        // Only the first stream that qualifies under each stream-map key is kept.
                        break;
                    }
                }
            }
            if (key.contains("live_playback")) {
                // live streams are not handled
            }
        }

        // The order below only matters when several stream-map keys each left an entry. Only
        // medium, small and hd720 entries are kept, so any kept entry is found below.
        if (streamMap.size() > 0) {
            // On a mobile connection small is tried before hd720; otherwise hd720 comes before
            // small. Medium is first in both cases.
            if (InternetStatus.getInstance().isMobileConnection(activity.getApplicationContext())) {
                String url = streamMap.get("medium");
                if (url != null) {
                    return url;
                }

                url = streamMap.get("small");
                if (url != null) {
                    return url;
                }

                url = streamMap.get("hd720");
                if (url != null) {
                    return url;
                }
            } else {
                String url = streamMap.get("medium");
                if (url != null) {
                    return url;
                }

                url = streamMap.get("hd720");
                if (url != null) {
                    return url;
                }

                url = streamMap.get("small");
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    /**
     * The OK button only dismisses the dialog. The title and message are the same for both failure
     * paths: no URL and a failed download.
     */
    private AlertDialog.Builder createErrorDialog() {
        return new AlertDialog.Builder(this).setPositiveButton(R.string.ok_button_title, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setTitle(R.string.cant_download_video).setMessage(R.string.cant_download_video_not_working);
    }
}
