/*
 * Plays a YouTube video whose id arrives in the launching intent, and can hand a local MP4 copy of
 * it back to the caller. onCreate calls loadVideo, which zips a stream-URL lookup with a snippet
 * query. It stores the id and chosen URL in ApplicationCache, initializes the embedded player and
 * fills a one-item list with the title and description. The auto-trim menu action later reads
 * those cached values and either reuses a saved file in the caching directory or downloads the URL
 * and saves it there, then finishes with the file's Uri as the result. Every Rx subscription
 * started here goes into one CompositeSubscription, and failures open an error or retry dialog.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.adapters.AdapterYoutubePlayerBouncyRecycler;
import com.cyrotro.picplaypost.databinding.ActivityYoutubePlayerBBinding;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.youtube.YouTubeApi;
import com.cyrotro.picplaypost.manager.youtube.YouTubeVideoInfoApi;
import com.cyrotro.picplaypost.manager.youtube.model.Snippet;
import com.cyrotro.picplaypost.utils.DialogFactory;
import com.cyrotro.picplaypost.utils.InternetStatus;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Extends YouTubeBaseActivity because the YouTube player view in the layout has to be hosted by
 * that activity type.
 */
public class YouTubePlayerActivityB extends YouTubeBaseActivity {

    /**
     * Set in onCreate; its view model's fullscreen flag and message resource are switched on
     * before each long-running step and off when it ends.
     */
    private ActivityYoutubePlayerBBinding binding;

    /**
     * Stays null until loadVideo succeeds, and onOptionsItemSelected treats null as the sign that
     * the cached id and URL are not ready yet.
     */
    private AdapterYoutubePlayerBouncyRecycler adapter;

    /**
     * Collects every subscription this activity starts, so onDestroy can unsubscribe pending
     * downloads, checks and dialogs in one call.
     */
    private CompositeSubscription subscriptions;

    /**
     * Rooted at the external storage path; the download handler clears its YouTube video-info
     * directory before saving, so that directory holds only the latest downloaded video.
     */
    private OnlineContentCachingUtil cachingUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.mainfadein, R.anim.abc_fade_out);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_youtube_player_b);

        YoutubePlayerViewModel viewModel = new YoutubePlayerViewModel();
        binding.setViewModel(viewModel);

        subscriptions = new CompositeSubscription();

        cachingUtil = new OnlineContentCachingUtil(getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

        Intent intent = getIntent();
        if (intent != null) {
            // A missing or empty "videoid" extra skips loading entirely, leaving adapter null so
            // the auto-trim action does nothing; the connection check below still runs.
            String videoId = intent.getStringExtra("videoid");
            if (videoId != null && !videoId.isEmpty()) {
                loadVideo(videoId);
            }
        }

        // Independent of loadVideo: when offline it only shows a message and does not cancel the
        // load.
        checkConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear() unsubscribes every pending subscription, so async results no longer reach this
        // activity once it is destroyed.
        subscriptions.clear();
        subscriptions = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_youtube_player, menu);

        MenuItem item = menu.findItem(R.id.action_auto_trim);
        item.setTitle(this.getResources().getString(R.string.auto_trim)); // change title
        item.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_auto_trim) {
            // The stored id and url refer to this video only once loading has finished.
            if (adapter == null) {
                return true;
            }

            // Disabled so a second tap cannot start a parallel download; success finishes the
            // activity, so only the error path re-enables it.
            item.setEnabled(false);

            // Built from the id that loadVideo cached, e.g. id "abc" gives "abc.mp4", which is
            // then looked up among files already in the caching directory.
            final String videoFileName = ApplicationCache.getInstance().getString("KEY.YOUTUBE.VIDEO.ID") + ".mp4";

            binding.getViewModel().setFullscreen(true);
            binding.getViewModel().setMessageRes(R.string.prepare_for_trimming);

            // A file left by an earlier download of the same video is returned directly, without
            // any network access.
            if (cachingUtil.hasFileContaining(videoFileName.toString(), cachingUtil.getYoutubeVideoInfoDir())) {
                StringBuffer filePath = new StringBuffer(cachingUtil.getYoutubeVideoInfoDir()).append("/").append(videoFileName);
                File fileTrimming = new File(filePath.toString());
                finishWithFile(fileTrimming);
            }
            else {
                // The URL chosen by extractStreamUrl during loadVideo; it can be null or empty
                // when no preferred mp4 quality was found.
                String rawUrl = ApplicationCache.getInstance().getString("KEY.YOUTUBE.VIDEO.DECODED.URL");

                // The download runs on the io scheduler, and both handlers run on the main thread
                // because they touch views and the menu item.
                subscriptions.add(new FlambeHttpClient(new OkHttpClient()).downloadSync(rawUrl)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<byte[]>() {
                            @Override
                            public void call(byte[] bytes) {
                                String dirName = cachingUtil.getYoutubeVideoInfoDir();

                                // Emptied first so the directory keeps only the video that is
                                // about to be saved.
                                cachingUtil.clearDirectory(dirName);

                                File fileTrimming = cachingUtil.saveBytes(bytes, videoFileName, dirName);

                                // If saveBytes returns null, finishWithFile returns early and the
                                // activity stays open.
                                finishWithFile(fileTrimming);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Re-enabled so the user can try again after the error dialog.
                                item.setEnabled(true);

                                binding.getViewModel().setFullscreen(false);

                                Timber.e(YouTubePlayerActivityB.class.getSimpleName(), throwable.getMessage());

                                showLoadError();
                            }
                        }));
            }
        }
        else {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        return true;
    }

    /**
     * Shows the preparing overlay, then waits for both the stream URL and the snippet; zip emits
     * once when both have emitted, and an error from either source goes to the retry dialog
     * handler.
     */
    private void loadVideo(final String videoId) {
        binding.getViewModel().setFullscreen(true);
        binding.getViewModel().setMessageRes(R.string.prepare_video);

        Observable<String> getVideoInfo = fetchVideoInfo(videoId);

        Observable<Snippet> queryYoutubeSnippet = fetchSnippet(videoId);

        // Observable.just(videoId) only passes the id into the zip function next to the two
        // fetched results.
        subscriptions.add(Observable.zip(getVideoInfo, queryYoutubeSnippet, Observable.just(videoId), new Func3<String, Snippet, String, Map<String, String>>() {
            @Override
            public Map<String, String> call(String rawVideo, Snippet snippet, String videoId) {
                Map<String, String> map = new HashMap<>();

                // rawVideo is already the URL returned by extractStreamUrl, because fetchVideoInfo
                // maps the raw response before zip sees it.
                String videoUrl = rawVideo;

                map.put("vidid", videoId);
                map.put("url", videoUrl);

                String videoTitle = snippet.title();
                String videoDescription = snippet.description();

                map.put("title", videoTitle);
                map.put("description", videoDescription);

                return map;
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .map(new Func1<Map<String, String>, List<AdapterYoutubePlayerBouncyRecycler.ItemModel>>() {
            // Runs on the main thread because of the observeOn above, which initPlayer needs since
            // it initializes the player view.
            @Override
            public List<AdapterYoutubePlayerBouncyRecycler.ItemModel> call(Map<String, String> map) {
                String videoId = map.get("vidid");
                String videoUrl = map.get("url");

                // Both keys are written in one edit and later read back by the auto-trim action in
                // onOptionsItemSelected.
                ApplicationCache.getInstance().edit()
                        .put("KEY.YOUTUBE.VIDEO.ID", videoId)
                        .put("KEY.YOUTUBE.VIDEO.DECODED.URL", videoUrl)
                        .apply();

                initPlayer(videoId);

                List<AdapterYoutubePlayerBouncyRecycler.ItemModel> items = new ArrayList<>();

                // Exactly one item of type 1 is produced, carrying the snippet's title and
                // description for the video.
                items.add(new AdapterYoutubePlayerBouncyRecycler.ItemModel().setType(1)
                        .setTitle(map.get("title"))
                        .setSubtitle(map.get("description"))
                        .setVideoId(videoId));

                return items;
            }
        })
        .subscribe(new Action1<List<AdapterYoutubePlayerBouncyRecycler.ItemModel>>() {
            @Override
            public void call(List<AdapterYoutubePlayerBouncyRecycler.ItemModel> items) {
                binding.getViewModel().setFullscreen(false);

                // Assigning adapter here is what enables the auto-trim action, since the cache
                // writes above have already run.
                adapter = new AdapterYoutubePlayerBouncyRecycler(YouTubePlayerActivityB.this, items);

                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

                binding.recyclerView.setLayoutManager(layoutManager);
                binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
                binding.recyclerView.setAdapter(adapter);

                adapter.refresh();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                binding.getViewModel().setFullscreen(false);

                Log.e(YouTubePlayerActivityB.class.getSimpleName(), String.valueOf(throwable.getMessage()));

                // Only a "no" answer has an effect, and it finishes the activity.
                showRetryDialog();
            }
        })
        );
    }

    /**
     * defer delays the getVideoInfo call until zip subscribes; the response bytes are then turned
     * into a stream URL on a new thread.
     */
    private Observable<String> fetchVideoInfo(final String videoId) {
        return Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                return YouTubeVideoInfoApi.getVideoInfo(videoId)
                        .observeOn(Schedulers.newThread())
                        .map(new Func1<byte[], String>() {
                            @Override
                            public String call(byte[] bytes) {
                                // new String(bytes) decodes with the platform default charset
                                // before the form-style parsing in extractStreamUrl.
                                return extractStreamUrl(new String(bytes));
                            }
                        });
            }
        });
    }

    private Observable<Snippet> fetchSnippet(final String videoId) {
        return YouTubeApi.queryYoutubeVideoSnippet(videoId);
    }

    /**
     * YTPlayerListener carries the id into the anonymous listener; on success cueVideo loads the
     * video without starting playback.
     */
    private void initPlayer(String videoId) {
        binding.playerView.initialize(YouTubeApi.KEY, new YTPlayerListener(videoId) {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                YouTubePlayer youTubePlayer, boolean wasRestored) {
                youTubePlayer.cueVideo(videoId);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                YouTubeInitializationResult errorReason) {
                Log.e(YouTubePlayerActivityB.class.getSimpleName(), errorReason.toString());

                showRetryDialog();
            }
        });
    }

    /**
     * Ignores a null file; otherwise it hides the overlay and returns RESULT_OK with the file Uri
     * as data and a "use" extra.
     */
    private void finishWithFile(File file) {
        if (file == null) {
            return;
        }

        binding.getViewModel().setFullscreen(false);

        try {
            Intent returnIntent = new Intent();
            returnIntent.setData(Uri.fromFile(file));
            returnIntent.putExtra("use", "use");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();

        } catch (Exception ex) {
            Timber.e(ex, "Exception toTrimmerActivity");
        }
    }

    /**
     * Parses the response as form-encoded pairs and splits any value whose name contains
     * url_encoded_fmt_stream_map on commas. Each piece is parsed again into url, quality, itag and
     * type. For example, the piece "quality=medium&type=video/mp4&url=U&itag=18" stores medium ->
     * "U&signature=18". The result is "" when nothing was stored, and otherwise the first of
     * medium, small or hd720 that is present.
     */
    private String extractStreamUrl(String rawVideo) {
        String downloadUrl = "";

        Pattern p = Pattern.compile(",");

        String url;
        String itag;
        String type;
        String quality;

        // FIND A SUITABLE VIDEO QUALITY AND RETURN ITS DOWNLOAD URL

        Map<String, String> videoLinksHashMap = new HashMap<String, String>();
        List<NameValuePair> decodedUrlAndSig = new ArrayList<NameValuePair>();

        // parse decodes percent-escapes, so the comma split below works on the decoded value.
        URLEncodedUtils.parse(decodedUrlAndSig, new Scanner(rawVideo), "UTF-8");

        Iterator<NameValuePair> it = decodedUrlAndSig.iterator();

        while (it.hasNext()) {
            NameValuePair pair = it.next();

            String name = pair.getName();
            String val = pair.getValue();

            if (name.contains("url_encoded_fmt_stream_map")) {
                String[] mapList = p.split(val);

                for (String s : mapList) {
                    List<NameValuePair> decodedStreamMap = new ArrayList<NameValuePair>();
                    URLEncodedUtils.parse(decodedStreamMap, new Scanner(s), "UTF-8");

                    Iterator<NameValuePair> it2 = decodedStreamMap.iterator();

                    // Reset for each piece so values from the previous stream entry cannot carry
                    // over.
                    url="";
                    itag="";
                    type="";
                    quality="";

                    while(it2.hasNext())
                    {
                        NameValuePair pair2 = it2.next();

                        String name2 = pair2.getName();

                        // Names are matched by substring, so a later pair whose name contains
                        // "url" overwrites an earlier one.
                        if (name2.contains("url")){
                            url = pair2.getValue();
                        }

                        if (name2.contains("quality")){
                            quality = pair2.getValue();
                        }

                        if (name2.contains("itag")){
                            itag = pair2.getValue();
                        }

                        if (name2.contains("type")){
                            type = pair2.getValue();
                        }
                    }

                    // Keeps the first entry of each quality whose type mentions mp4 and whose
                    // quality is not stereo3d.
                    if (quality.contains("stereo3d") || !type.contains("mp4")){
                        // Do nothing...
                    } else {
                        // The first entry seen for a quality wins; later entries with the same
                        // quality are dropped.
                        if (!videoLinksHashMap.containsKey(quality)) {
                            videoLinksHashMap.put (quality, url + "&signature=" + itag);
                        }
                    }
                }
            } else if (name.contains("live_playback")) {
                // No playback for live videos
            }
        }

        // With an empty map, downloadUrl keeps its initial "" value.
        if(videoLinksHashMap.size() > 0){
            // Array order is the preference order: medium beats small, which beats hd720.
            String [] preferredQualities = {"medium", "small", "hd720"};

            // Yields null when none of the preferred qualities is present
            for (String preferredQuality : preferredQualities){
                downloadUrl = videoLinksHashMap.get(preferredQuality);
                if (downloadUrl != null){
                    break;
                }
            }
        } else {
            // No suitable quality
        }

        return downloadUrl;
    }

    /**
     * Abstract holder that gives the anonymous listener in initPlayer access to the video id; the
     * two callback methods come from that subclass.
     */
    abstract private static class YTPlayerListener implements YouTubePlayer.OnInitializedListener {
        String videoId;
        public YTPlayerListener(String videoId){
            this.videoId = videoId;
        }
    }

    /**
     * Confirm dialog shown when the trimming download fails; the answer is read but not acted on.
     */
    private void showLoadError() {
        DialogFactory.Param param = new DialogFactory.Param(this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(getResources().getString(R.string.trimmer_load_error));

        subscriptions.add(DialogFactory.showConfirm(param)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                String result = (String)o;
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {

                            }
                        })
        );
    }

    /**
     * Shown when loading or player initialization fails; its subscription is kept with the others
     * so onDestroy cancels it.
     */
    private void showRetryDialog(){
        DialogFactory.Param param = new DialogFactory.Param(this)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(getResources().getString(R.string.retry_dialog_message));

        subscriptions.add(DialogFactory.showConfirm(param)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        String result = (String)o;

                        if (result.equalsIgnoreCase(getResources().getString(R.string.no))){
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                })
        );

    }

    /**
     * checkStatus runs on a new thread and the result is handled on the main thread, where an
     * offline result shows the connection error message.
     */
    private void checkConnection() {
        subscriptions.add(InternetStatus.getInstance()
                .checkStatus(this)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean connected) {
                        if (!connected) {
                            InternetStatus.getInstance().showMessage(YouTubePlayerActivityB.this, getResources().getString(R.string.connection_error));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(YouTubePlayerActivityB.class.getSimpleName(), throwable.getMessage());
                    }
                }));
    }
}
