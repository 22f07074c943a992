/*
 * Lets the user pick GIFs and returns their paths to the caller. The limit is six minus the number
 * of paths passed in the "filters" extra. onCreate sizes the grid and starts loadGifs, which
 * queries the image store on an io thread; the main-thread subscriber installs the result as
 * gifPaths behind a MediaAdapter, then loadCachedGifs appends cached files after a delay. Taps
 * toggle adapter positions in selected, and the done item maps them back to paths. A RESULT_OK
 * return from GiphyActivity reloads the whole list.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class PickerGifActivity extends PPPBaseActivity implements View.OnClickListener {

    private final String tag = PickerGifActivity.class.getSimpleName();

    /**
     * These four views are set by PickerGifActivity$$ViewInjector through ButterKnife.inject,
     * which is why they are package-visible and not private.
     */
    TextView text;

    BouncyGridView bouncyGridView;

    ProgressBar progressBar;

    TextView maxLabel;

    /**
     * Sent with the GiphyActivity request; onActivityResult matches it with the literal case 100,
     * so both must change together.
     */
    private final int requestCode = 100;
    /**
     * Null until the first load finishes. Each load replaces it, and the adapter is built on this
     * same list, so items appended later by loadCachedGifs appear after notifyDataSetChanged.
     */
    private ArrayList<String> gifPaths;
    /**
     * Paths the caller has already chosen. They are left out of both the store list and the cached
     * list, and each one lowers maxSelectable by one.
     */
    private ArrayList<String> filters;
    private Handler handler;
    /**
     * Set to this, so inner classes can use the activity as the row click listener and as a
     * context.
     */
    private PickerGifActivity hostActivity;
    /**
     * Stays "NoActivity" unless the intent carries an "activity" extra; onClick checks it for
     * "StitchingMediaEditorActivity".
     */
    private String sourceActivity;
    private OnlineContentCachingUtil contentCache;
    private MenuItem giphyItem;
    private int maxSelectable;
    private MenuItem doneItem;
    /**
     * Adapter positions into gifPaths, in the order they were tapped. It is null until the first
     * tap.
     */
    private ArrayList<Integer> selected;
    /**
     * Holds the current load so onDestroy can stop it.
     */
    private Subscription loadSubscription;
    private ArrayAdapter<String> adapter;

    /***********************************************************************************************
     * Overridden methods
     **********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        setContentView(R.layout.activity_picker_gif);
        // Must run after setContentView so the views exist; the lines below use bouncyGridView and
        // text right away.
        ButterKnife.inject(this);
        Timber.tag(tag);

        hostActivity = this;
        handler = new Handler();
        selected = null;
        gifPaths = null;
        sourceActivity = "NoActivity";

        ApplicationState applicationState = (ApplicationState) this.getApplicationContext();

        // The cache helper is rooted at the external storage path; loadCachedGifs later reads its
        // directory from it.
        contentCache = PicPlayPostModule.getInstance().createOnlineContentCachingUtil(getApplicationContext(), Environment.getExternalStorageDirectory().getPath());

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        // Before API 17 the raw width comes from the hidden Display.getRawWidth method, called
        // through reflection. From API 17 on, getRealMetrics is used. Either way, a width under
        // 800 pixels gives two columns; otherwise the layout's own count stays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Integer realWidth = (Integer) mGetRawW.invoke(display);

                // 800x480 resolution will use a column size of 2 by default
                if (realWidth < 800) {
                    bouncyGridView.setNumColumns(2);
                }
            } catch (Exception ex) {
            }
        } else {
            display.getRealMetrics(metrics);
            //only realign on smaller screens.
            if (metrics.widthPixels < 800) {
                bouncyGridView.setNumColumns(2);
            }
        }

        // For example, with two filter paths the user can add 6 - 2 = 4 more GIFs.
        maxSelectable = 6;
        text.setText(getResources().getString(R.string.max_gifs_to_select));
        filters = null;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("filters")) {
                filters = intent.getStringArrayListExtra("filters");
                int filterCount = filters.size();
                maxSelectable -= filterCount;
                // When filters are present, the label shows their count instead of the string
                // resource set above.
                text.setText(String.valueOf(filterCount));
            }
            if (intent.hasExtra("activity")) {
                sourceActivity = intent.getStringExtra("activity");
            }
        }

        trackScreen();
        // trackScreen is posted first, so the analytics event is queued before the load starts.
        loadSubscription = loadGifs();
    }

    private Subscription loadGifs() {
        // bindActivity ties delivery to this activity. The query runs on an io thread, and results
        // arrive on the main thread where views may be touched.
        return AndroidObservable.bindActivity(this, createGifObservable())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object successMessage) {
                        // The new list replaces gifPaths here, on the main thread, together with
                        // the adapter that shows it.
                        gifPaths = (ArrayList<String>)successMessage;

                        // The adapter keeps gifPaths itself as its data, which lets loadCachedGifs
                        // grow the same list.
                        adapter = new MediaAdapter(hostActivity.getApplicationContext(), 0, gifPaths);
                        bouncyGridView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // Called only after gifPaths and adapter exist, since the cached pass
                        // appends to both.
                        hostActivity.loadCachedGifs();
                    }
                }, new Action1() {
                    @Override
                    public void call(Object errorMessage) {
                        // On failure the error is logged and the spinner hidden; no adapter is
                        // set, so the grid stays empty.
                        Throwable t = (Throwable)errorMessage;
                        Timber.e("", t);
                        progressBar.setVisibility(View.GONE);
                    }
                });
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
    public void onBackPressed() {
        // Backing out returns RESULT_CANCELED with an empty intent.
        Intent myData = new Intent();
        setResult(RESULT_CANCELED, myData);
        this.finish();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops a pending load from touching views after destroy.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }
        super.onDestroy();
    }

    /***********************************************************************************************
     * Menu
     **********************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picker_gif_menu, menu);

        // The menu items are kept in fields because onClick later enables or disables doneItem.
        giphyItem = menu.findItem(R.id.menu_giphy);
        giphyItem.setVisible(true);

        giphyItem.setTitle(getResources().getString(R.string.giphy_menu_title));

        doneItem = menu.findItem(R.id.menu_done);
        doneItem.setVisible(true);

        doneItem.setTitle(getResources().getString(R.string.done_menu_title));
        // Done starts disabled; onClick enables it once the selection rules are met.
        doneItem.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_done) {
            ArrayList<String> list = new ArrayList<String>();
            // Each position indexes gifPaths, so this relies on gifPaths not being replaced
            // between the taps and this press. Entries of -1 or lower are skipped.
            for (int s : selected) {
                if (s > -1) {
                    list.add(gifPaths.get(s));
                }
            }

            Intent i = new Intent();
            i.putStringArrayListExtra("list", list);
            // The caller gets the chosen paths under "list" and the type marker ".gif" under
            // "mime".
            i.putExtra("mime", ".gif");

            setResult(RESULT_OK, i);
            finish();

            return true;
        } else if (id == R.id.menu_giphy) {
            Intent startIntent = new Intent(this, GiphyActivity.class);
            // The result arrives in onActivityResult, which reloads the list on success.
            startActivityForResult(startIntent, requestCode);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        if (responseCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 100:
                // The store is queried again so GIFs saved during the Giphy screen appear; the new
                // load replaces gifPaths and the adapter.
                loadSubscription = loadGifs();

                break;
            default:
                break;
        }
    }

    @Override
    public void onAdViewCreated(View view, int position) {

    }

    /***********************************************************************************************
     * Helpers
     **********************************************************************************************/

    private class MediaAdapter extends ArrayAdapter<String> {
        /**
         * Shows one thumbnail per path, with a check mark on positions found in selected.
         */
        private LayoutInflater inflater;

        public MediaAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            this.inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_media_item, parent, false);
                // The click listener is attached only when a row is inflated; recycled rows
                // already carry it.
                view.setOnClickListener(hostActivity);
            }

            // The tag is reset on every bind, because a recycled row may have shown another
            // position. onClick reads it as the index.
            view.setTag(position);

            String constPath = getItem(position);

            ImageView thumb = (ImageView) view.findViewById(R.id.media_thumb);
            // Picasso decodes the file scaled to fit the thumbnail view.
            Picasso.with(getApplicationContext()).load(new File(constPath)).noFade().fit().into(thumb);

            Button checkThumb = (Button) view.findViewById(R.id.check_thumb);
            // The mark is hidden first and shown only for a selected position, so a recycled row
            // cannot keep a stale check.
            checkThumb.setVisibility(View.GONE);
            if (selected != null) {
                Iterator<Integer> i = selected.iterator();
                while (i.hasNext()) {
                    Integer value = i.next();

                    if (value.intValue() == position) {
                        checkThumb.setVisibility(View.VISIBLE);
                    }
                }
            }

            return view;
        }
    }

    private void loadCachedGifs() {
        // Waits 500 ms on the activity's handler before scanning the cache. The inner observable
        // also runs on the main thread, so gifPaths and the adapter are changed only there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Observable.just(true).subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean success) {

                                String path = (String) contentCache.getGiphyDirOptional().get();
                                // Lists the paths under the cache directory that contain ".gif",
                                // using the helper's own matching.
                                List<String> cachedMedia = contentCache.listPathsContaining(new File(path), ".gif");

                                Iterator<String> iterator = cachedMedia.iterator();
                                while (iterator.hasNext()) {
                                    String media = iterator.next();

                                    boolean shouldAdd = true;
                                    // Exact string equality against each filter path decides
                                    // exclusion, as in createGifObservable.
                                    if (filters != null) {
                                        Iterator<String> filterIterator = filters.iterator();
                                        while (filterIterator.hasNext()) {
                                            String filterPath = filterIterator.next();

                                            if (media.contentEquals(filterPath)) {
                                                shouldAdd = false;
                                            }

                                        }
                                    }

                                    if (shouldAdd) {
                                        // Cached paths go after the store results. A path found in
                                        // both places is added twice.
                                        gifPaths.add(media);
                                    }
                                }

                                // Updates the grid and ends the loading state only after the
                                // cached pass, so the spinner covers both passes.
                                adapter.notifyDataSetChanged();
                                progressBar.setVisibility(View.GONE);
                            }
                        }, new Action1() {
                            @Override
                            public void call(Object errorMessage) {
                                Throwable t = (Throwable)errorMessage;
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }, 500);
    }

    /**
     * Builds a new list of the GIF paths in the image store, emits it once and completes. The
     * subscriber makes it gifPaths.
     */
    private Observable<ArrayList<String>> createGifObservable() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<String>>() {
            @Override
            public void call(Subscriber<? super ArrayList<String>> observer) {
                // A fresh list on each subscription, so a reload never shares a list with the
                // adapter it replaces.
                final ArrayList<String> paths = new ArrayList<String>();

                String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                // Rows come sorted by _ID ascending.
                Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID);
                int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                // Walking from the last row to the first lists the highest ids first. For example,
                // rows with ids 1, 2 and 3 come out as 3, 2, 1.
                for (int i = cursor.getCount() - 1; i >= 0; i--) {
                    cursor.moveToPosition(i);

                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    // A substring test, so only the two listed case forms count as GIFs.
                    if (data.contains(".gif") || data.contains(".GIF")) {
                        boolean shouldAdd = true;
                        if (filters != null) {
                            Iterator<String> filterIterator = filters.iterator();
                            while (filterIterator.hasNext()) {
                                String filterPath = filterIterator.next();

                                if (data.contentEquals(filterPath)) {
                                    shouldAdd = false;
                                }

                            }
                        }

                        if (shouldAdd) {
                            paths.add(data);
                        }
                    }
                }
                // Emits exactly one list, then completes.
                observer.onNext(paths);
                observer.onCompleted();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (selected == null) {
            // Created on the first tap.
            selected = new ArrayList<Integer>();
        }

        int count = selected.size();

        // The tag holds the position set in getView.
        Integer valueObject = (Integer)view.getTag();
        Button checkButton = (Button) view.findViewById(R.id.check_thumb);
        // The check mark's visibility stands for the row's selected state.
        if (checkButton.getVisibility() == View.VISIBLE) {
            checkButton.setVisibility(View.GONE);
            Iterator<Integer> i = selected.iterator();
            while (i.hasNext()) {
                Integer value = i.next();

                if (value.intValue() == valueObject.intValue()) {
                    // Every entry equal to this position is removed.
                    i.remove();
                }
            }

            // Done is disabled only when nothing is left; going from two picks to one leaves it
            // enabled.
            if (selected.size() < 1) {
                doneItem.setEnabled(false);
            }
        } else {
            // At the limit the tap is ignored, and the label is left unchanged. For example, with
            // maxSelectable 4 and four picks, a fifth tap does nothing.
            if (count >= maxSelectable) {
                return;
            }

            selected.add(valueObject);

            checkButton.setVisibility(View.VISIBLE);
            // Done is enabled when the selection reaches two, or on any pick when the caller's
            // name contains "StitchingMediaEditorActivity".
            if ((doneItem != null && doneItem.isEnabled() == false && selected.size() > 1) || sourceActivity.contains("StitchingMediaEditorActivity")) {
                doneItem.setEnabled(true);
            }
        }

        // The label counts filter paths too. For example, three picks and two filters show "+5".
        int filterCount = (filters != null) ? filters.size() : 0;
        int totalCount = selected.size() + filterCount;
        text.setText("+" + String.valueOf(totalCount));
    }

    private void trackScreen() {
        // Posting defers the analytics event until after onCreate returns, still on the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MapBuilder myBuilder = MapBuilder.createEvent("MediaListActivity", "Slide Show", "GIF", null);
                EasyTracker.getInstance(hostActivity).send(myBuilder.build());
            }
        });
    }
}
