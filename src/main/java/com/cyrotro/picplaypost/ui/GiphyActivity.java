/*
 * Shows a grid of Giphy GIFs, starting with trending ones and replacing them with search results
 * when the keyboard's search action fires. Tapping a cell downloads its original GIF on the io
 * scheduler and saves it to the Giphy cache, or plays its mp4 rendition in place. Each request and
 * download is added to one CompositeSubscription, and onDestroy clears it. The items list is
 * handed to the adapter once and is then refilled in place by load.
 */
package com.cyrotro.picplaypost.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.giphy.GiphyManager;
import com.cyrotro.picplaypost.manager.giphy.GiphyService;
import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.manager.giphy.models.GiphyResult;
import com.cyrotro.picplaypost.ui.adapters.GiphyAdapter;
import com.cyrotro.picplaypost.ui.controls.listview.GridViewForGiphy;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Searches Giphy and downloads the GIF the user taps into the Giphy cache folder, where
 * PickerGifActivity lists it. Opens with the trending GIFs. A download ends the screen with
 * RESULT_OK, so the picker reloads its list.
 */
public class GiphyActivity extends PPPBaseActivity implements GiphyAdapter.ItemClicked {

    /** Sent as the api_key of every request. */
    public static final String API_KEY = "YOUR_GIPHY_API_KEY";
    /** Results asked for per search. */
    private static final int RESULT_LIMIT = 24;
    /**
     * Used both as the grid's column count and as the divisor for the cell size: a 1080 px wide
     * screen gives 540 px square cells.
     */
    private static final int COLUMNS = 2;

    private GiphyService service;
    private OnlineContentCachingUtil contentCache;
    private GiphyAdapter adapter;
    /**
     * This same list instance is passed to the adapter, so load clears and refills it rather than
     * replacing it, then calls notifyDataSetChanged.
     */
    private final List<GiphyData> items = new ArrayList<GiphyData>();
    private EditText searchField;
    private ProgressBar progressBar;
    /**
     * Holds every request and download subscription, so clearing it in onDestroy stops all of them
     * at once.
     */
    private CompositeSubscription subscriptions;
    /** The latest trending or search request; a newer one replaces it. */
    private Subscription loadSubscription;
    /** Set while a download runs, so a second tap does not start another. */
    private boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy);

        // Must exist before load runs at the end of onCreate, because load adds its subscription
        // to it.
        subscriptions = new CompositeSubscription();
        service = GiphyManager.defaultService(API_KEY);
        // Rooted at the external storage path; it supplies the Giphy folder that downloads are
        // saved into and the trim that follows each save.
        contentCache = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

        progressBar = (ProgressBar) findViewById(R.id.giphy_progress);
        searchField = (EditText) findViewById(R.id.giphy_search);
        GridViewForGiphy gridView = (GridViewForGiphy) findViewById(R.id.giphy_grid);

        // Square cells, COLUMNS to the screen width.
        int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        gridView.setNumColumns(COLUMNS);
        // The layout params give every cell the square size computed above.
        adapter = new GiphyAdapter(this, 0, items, new AbsListView.LayoutParams(cellSize, cellSize), this);
        gridView.setAdapter(adapter);

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(view.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // The trending list is the first content shown, before any search.
        load(service.trending(RESULT_LIMIT));
    }

    @Override
    public void onDestroy() {
        subscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onAdViewCreated(View view, int position) {
    }

    /** Shows the GIFs that match query; a blank query shows the trending ones again. */
    private void search(String query) {
        // A query of only spaces counts as blank; otherwise the trimmed text is sent, so "  cats "
        // searches for "cats".
        if (query.trim().length() == 0) {
            load(service.trending(RESULT_LIMIT));
        } else {
            load(service.search(query.trim(), RESULT_LIMIT));
        }
    }

    /** Replaces the grid's items with the request's results; an error leaves them as they were. */
    private void load(Observable<GiphyResult> request) {
        progressBar.setVisibility(View.VISIBLE);
        // Cancelling the previous request means a slow earlier response cannot overwrite newer
        // results, and removing it keeps the composite from growing with each search.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
            subscriptions.remove(loadSubscription);
        }
        // The request runs on the io scheduler, and its result arrives on the main thread, where
        // items, the adapter and the progress bar are touched.
        loadSubscription = AndroidObservable.bindActivity(this, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GiphyResult>() {
                    @Override
                    public void call(GiphyResult result) {
                        // An empty result leaves the grid empty rather than keeping the old cells.
                        items.clear();
                        items.addAll(result.getData());
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure only the spinner is hidden; the grid keeps its previous
                        // items.
                        Timber.e(throwable, "Giphy request failed");
                        progressBar.setVisibility(View.GONE);
                    }
                });
        subscriptions.add(loadSubscription);
    }

    /**
     * A tap on a cell: downloads its GIF into the Giphy cache folder as <id>.gif, trims that folder
     * and returns RESULT_OK.
     */
    @Override
    public void onDownloadClicked(View view) {
        final GiphyAdapter.Holder holder = (GiphyAdapter.Holder) view.getTag();
        // Ignores taps on a cell without a holder or URL, and all taps while another download is
        // running.
        if (holder == null || holder.getOriginalUrl().length() == 0 || downloading) {
            return;
        }
        // Set on the main thread before the download starts and cleared in both the success and
        // error callbacks.
        downloading = true;
        holder.getProgressBar().setVisibility(View.VISIBLE);
        subscriptions.add(download(holder.getOriginalUrl())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        holder.getProgressBar().setVisibility(View.GONE);
                        // The file is named after the item id, so downloading the same GIF again
                        // writes to the same name.
                        File file = contentCache.saveBytes(bytes, holder.getItemId() + ".gif", contentCache.getGiphyDirOptional().get());
                        contentCache.trimGiphyCache();
                        // Cleared before the file check, so a failed save still lets the user tap
                        // again.
                        downloading = false;
                        if (file == null || !file.exists()) {
                            Toast.makeText(GiphyActivity.this, R.string.giphy_download_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Giphy download failed");
                        holder.getProgressBar().setVisibility(View.GONE);
                        downloading = false;
                        Toast.makeText(GiphyActivity.this, R.string.giphy_download_failed, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /** Plays the cell's mp4 rendition over its still, once; then the still shows again. */
    @Override
    public void onDetailClicked(View view) {
        // The buttons sit in the control group, a child of the cell that holds the holder.
        View cell = (View) view.getParent().getParent();
        // The holder is taken from the cell's tag, two levels above the tapped button.
        final GiphyAdapter.Holder holder = (GiphyAdapter.Holder) cell.getTag();
        if (holder == null || holder.getVideoUrl().length() == 0) {
            return;
        }
        final VideoView video = holder.getVideo();
        // The listeners are set before setVideoURI starts preparation, so the prepared callback is
        // in place when playback becomes ready.
        holder.prepareVideo();
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // The still stays visible until the player is prepared, which avoids an empty
                // frame while the video loads.
                holder.showVideo();
                video.start();
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                holder.showImage();
            }
        });
        video.setVideoURI(Uri.parse(holder.getVideoUrl()));
    }

    private Observable<byte[]> download(final String url) {
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                try {
                    // execute blocks until the response arrives, which is acceptable here because
                    // the observable is subscribed on the io scheduler.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    if (!response.isSuccessful()) {
                        // The body is closed before throwing so the connection is released; the
                        // IOException is caught below and delivered through onError.
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    // The whole GIF is read into memory as one byte array, which is then passed to
                    // the save step on the main thread.
                    subscriber.onNext(response.body().bytes());
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
