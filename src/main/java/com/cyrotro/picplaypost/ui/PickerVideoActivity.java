/*
 * Lets the user pick MP4 videos from the device video store, up to three counting the paths the
 * caller already holds, and returns the picks. onCreate reads the caller's "filters" and
 * "activity" extras, which set the pick limit and when Done enables. It then starts loadVideos,
 * which queries the store off the main thread and fills the grid through MediaAdapter. Each cell
 * is tagged with its position in videoPaths, and onClick toggles that position in selected. The
 * Done item turns selected into the result and exports a frame of each picked video.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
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

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;
import com.cyrotro.picplaypost.utils.MediaFFMpegUtil;
import com.cyrotro.picplaypost.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Grid picker for MP4 videos in the device video store, the video counterpart of
 * PickerGifActivity. It returns the chosen paths to the caller under "list", with mime ".mp4".
 */
public class PickerVideoActivity extends PPPBaseActivity implements View.OnClickListener {

    private TextView text;
    private BouncyGridView gridView;
    private ProgressBar progressBar;

    /**
     * Null until the store query delivers. Grid positions and the entries of selected index into
     * this list.
     */
    private ArrayList<String> videoPaths;
    /**
     * Paths the caller already holds, or null without the "filters" extra. They are left out of
     * the grid and count toward the limit and the counter text.
     */
    private ArrayList<String> filters;
    /** Positions into videoPaths, in tap order. */
    private ArrayList<Integer> selected;
    /**
     * Only tested with contains, so any caller name that holds "StitchingMediaEditorActivity" lets
     * Done enable from the first pick.
     */
    private String sourceActivity;
    /**
     * Picks still allowed here: 3 minus the filter count, so with three or more filters it is zero
     * or less and every new pick is refused.
     */
    private int maxSelectable;
    private MenuItem doneItem;
    private Subscription loadSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        setContentView(R.layout.activity_picker_gif);
        text = (TextView) findViewById(R.id.text);
        gridView = (BouncyGridView) findViewById(R.id.gridview);
        progressBar = (ProgressBar) findViewById(R.id.load_progress);

        selected = new ArrayList<Integer>();
        sourceActivity = "NoActivity";

        // Three picks in total, shared with the videos the caller already holds.
        maxSelectable = 3;
        text.setText(getResources().getString(R.string.max_videos_to_select));
        filters = null;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("filters")) {
                filters = intent.getStringArrayListExtra("filters");
                // Example: two filters leave maxSelectable at 1.
                maxSelectable -= filters.size();
                text.setText(String.valueOf(filters.size()));
            }
            if (intent.hasExtra("activity")) {
                sourceActivity = intent.getStringExtra("activity");
            }
        }

        loadSubscription = loadVideos();
    }

    @Override
    public void onDestroy() {
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always ends with RESULT_CANCELED, so the caller gets no list even when cells are
        // checked.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onAdViewCreated(View view, int position) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picker_video_menu, menu);
        doneItem = menu.findItem(R.id.menu_done);
        doneItem.setTitle(getResources().getString(R.string.done_menu_title));
        // Starts disabled. Only onClick enables it, and a deselect that empties selected disables
        // it again.
        doneItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            ArrayList<String> list = new ArrayList<String>();
            // a frame of each, for the stitching editor's grid
            MediaFFMpegUtil ffmpegUtil = new MediaFFMpegUtil(this);
            // Iterates in tap order, so the returned list and the exported frames follow the order
            // of the picks, not grid order.
            for (int s : selected) {
                list.add(videoPaths.get(s));
                ffmpegUtil.exportVideoFrame(videoPaths.get(s));
            }
            Intent i = new Intent();
            i.putStringArrayListExtra("list", list);
            i.putExtra("mime", ".mp4");
            setResult(RESULT_OK, i);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists the store's .mp4 files, newest first, without the caller's filter paths. */
    private Subscription loadVideos() {
        // defer runs the query only on subscription, so it runs on the io scheduler chosen below
        // instead of on the main thread inside onCreate.
        Observable<ArrayList<String>> query = Observable.defer(new Func0<Observable<ArrayList<String>>>() {
            @Override
            public Observable<ArrayList<String>> call() {
                String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
                Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media._ID);
                ArrayList<String> paths = new ArrayList<String>();
                try {
                    // The query sorts by _ID ascending, so walking the rows from the end yields
                    // the highest IDs first.
                    for (int i = cursor.getCount() - 1; i >= 0; i--) {
                        cursor.moveToPosition(i);
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        // Matches ".mp4" or ".MP4" anywhere in the path, so a mixed-case ".Mp4" is
                        // skipped and a folder containing ".mp4" passes. Filter paths are matched
                        // exactly.
                        if ((data.contains(".mp4") || data.contains(".MP4")) && (filters == null || !filters.contains(data))) {
                            paths.add(data);
                        }
                    }
                } finally {
                    cursor.close();
                }
                return Observable.just(paths);
            }
        });

        // Results are observed on the main thread, where the grid and progress bar may be touched.
        return AndroidObservable.bindActivity(this, query)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<String>>() {
                    @Override
                    public void call(ArrayList<String> paths) {
                        videoPaths = paths;
                        gridView.setAdapter(new MediaAdapter(getApplicationContext(), 0, videoPaths));
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Video query failed");
                        // On failure the grid gets no adapter and stays empty; only the spinner is
                        // hidden.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /** Toggles the tapped cell, as the GIF picker does. */
    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        Button checkButton = (Button) view.findViewById(R.id.check_thumb);
        if (checkButton.getVisibility() == View.VISIBLE) {
            checkButton.setVisibility(View.GONE);
            // Integer.valueOf makes this remove by value; remove(int) would instead drop the
            // element at that index.
            selected.remove(Integer.valueOf(position));
            if (selected.size() < 1) {
                doneItem.setEnabled(false);
            }
        } else {
            // A new pick is ignored once the limit is reached.
            if (selected.size() >= maxSelectable) {
                return;
            }
            selected.add(position);
            checkButton.setVisibility(View.VISIBLE);
            // Done enables from the second pick onward, or once the limit is reached, or from the first for the stitching editor.
            if ((doneItem != null && (selected.size() > 1 || selected.size() >= maxSelectable)) || sourceActivity.contains("StitchingMediaEditorActivity")) {
                doneItem.setEnabled(true);
            }
        }
        int filterCount = (filters != null) ? filters.size() : 0;
        // Shows picks plus held paths: one filter and two picks give "+3". A refused pick returns
        // early and leaves the text unchanged.
        text.setText("+" + String.valueOf(selected.size() + filterCount));
    }

    private class MediaAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public MediaAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_media_item, parent, false);
                // Set only when the view is inflated; recycled views keep their listener.
                view.setOnClickListener(PickerVideoActivity.this);
            }
            // Set on every bind, because a recycled view may have been showing another position.
            view.setTag(Integer.valueOf(position));

            // The frame at one second stands for the video.
            ImageView thumb = (ImageView) view.findViewById(R.id.media_thumb);
            Bitmap frame = null;
            // A new retriever on each bind, on the thread calling getView, so a frame is decoded
            // before each cell shows.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getItem(position));
                frame = ThumbnailUtils.extractThumbnail(retriever, 1);
            } catch (RuntimeException e) {
                Timber.e(e, "No thumbnail for %s", getItem(position));
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Timber.e(e, "");
                }
            }
            // frame stays null when extraction fails, which clears any image a recycled view still
            // held.
            thumb.setImageBitmap(frame);

            Button checkButton = (Button) view.findViewById(R.id.check_thumb);
            // Restores the check mark from selected, so a recycled cell never shows another
            // position's mark.
            checkButton.setVisibility(selected.contains(position) ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
