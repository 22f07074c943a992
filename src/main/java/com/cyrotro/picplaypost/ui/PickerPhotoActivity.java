/*
 * Lets the user pick up to 25 JPEG or PNG images, fewer by the number of "filters" paths, and
 * returns their paths with mime ".jpg". The layout is data-bound: PickerPhotoModel holds the count
 * label and each grid row binds a MediaAdapterModel with its position and checked flag. loadPhotos
 * queries the image store on an io thread and installs the adapter on the main thread. The shared
 * clickListener reads each tapped row's model to toggle selected. The load and analytics
 * subscriptions share one CompositeSubscription, which onDestroy clears.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableField;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.ActivityPhotoPickerBinding;
import com.cyrotro.picplaypost.databinding.ItemImageviewWithCheckboxBinding;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PickerPhotoActivity extends PPPBaseActivity {

    private final String tag = PickerPhotoActivity.class.getSimpleName();

    /**
     * Adapter positions into photoPaths, in tap order. It starts empty, so the done handler and
     * getView can use it at once.
     */
    private ArrayList<Integer> selected;
    /**
     * Null until the load succeeds. It is the same list the adapter shows.
     */
    private List<String> photoPaths;
    private ArrayList<String> filters;
    private ArrayAdapter<String> adapter;
    private MenuItem doneItem;
    private String sourceActivity;
    private int maxSelectable;
    private ActivityPhotoPickerBinding binding;
    /**
     * Collects the load and analytics subscriptions so both can be stopped together.
     */
    private CompositeSubscription subscriptions;

    /***********************************************************************************************
     * Overridden methods
     **********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

        // setContentView through DataBindingUtil inflates the layout and returns its binding,
        // which later code uses to reach the grid, title, progress bar and model.
        binding = (ActivityPhotoPickerBinding) DataBindingUtil.setContentView(this, R.layout.activity_photo_picker);
        binding.setModel(new PickerPhotoModel());

        subscriptions = new CompositeSubscription();

        selected = new ArrayList<Integer>();
        photoPaths = null;

        sourceActivity = "NoActivity";

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        // Below API 17 the width comes from Display.getRawWidth via reflection; from API 17 on it
        // comes from getRealMetrics. Under 800 pixels the grid uses two columns, and a failed
        // reflection call leaves the layout default.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Integer realWidth = (Integer) mGetRawW.invoke(display);

                // 800x480 resolution will use a column size of 2 by default
                if (realWidth < 800) {
                    binding.photoGrid.setNumColumns(2);
                }
            } catch (Exception ex) { }
        } else {
            display.getRealMetrics(metrics);
            //only realign on smaller screens.
            if (metrics.widthPixels < 800) {
                binding.photoGrid.setNumColumns(2);
            }
        }

        // For example, three filter paths leave 25 - 3 = 22 picks.
        maxSelectable = 25;
        // The title starts at 0 or at the filter count. Later taps update the model's label
        // through setCount, not this text.
        binding.titleText.setText(String.valueOf(0));
        filters = null;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("filters")) {
                filters = intent.getStringArrayListExtra("filters");
                int filterCount = filters.size();
                maxSelectable -= filterCount;
                binding.titleText.setText(String.valueOf(filterCount));
            }
            if (intent.hasExtra("activity")) {
                sourceActivity = intent.getStringExtra("activity");
            }
        }

        trackScreen();
        loadPhotos();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        Intent myData = new Intent();
        setResult(RESULT_CANCELED, myData);
        this.finish();
    }

    @Override
    public void onDestroy() {
        // clear unsubscribes every held subscription, so a pending load or analytics timer does
        // not run after destroy.
        subscriptions.clear();
        super.onDestroy();
    }

    /***********************************************************************************************
     * Menu
     **********************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picker_photo_menu, menu);

        doneItem = menu.findItem(R.id.menu_select_photos);
        doneItem.setTitle(getResources().getString(R.string.done_menu_title));
        // Done starts disabled until the tap rules enable it.
        doneItem.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_select_photos) {
            Intent i = new Intent();

            ArrayList<String> list = new ArrayList<String>();
            // Positions map to photoPaths in tap order; no negative entries are added here, so
            // none are filtered out.
            for (int s : selected) {
                list.add(photoPaths.get(s));
            }
            i.putStringArrayListExtra("list", list);
            i.putExtra("mime", ".jpg");

            setResult(RESULT_OK, i);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /***********************************************************************************************
     * Helpers
     **********************************************************************************************/

    private void loadPhotos() {
        // defer postpones the query until subscription, so with subscribeOn(io) the query and scan
        // run off the main thread.
        Observable<ArrayList<String>> observable = Observable.defer(new Func0<Observable<ArrayList<String>>>() {
            @Override
            public Observable<ArrayList<String>> call() {
                String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
                // Rows are sorted by _ID ascending and read back to front below, so the highest
                // ids come first.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID);
                try {
                int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                ArrayList<String> pathArray = new ArrayList<String>();
                for (int i = cursor.getCount()-1; i >= 0; i--) {
                    cursor.moveToPosition(i);

                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // A substring test over the whole path, matching only the listed lower and
                    // upper case extensions.
                    boolean isImage = data.contains(".jpg") || data.contains(".JPG") || data.contains(".jpeg") || data.contains(".JPEG") || data.contains(".png") || data.contains(".PNG");
                    // Paths the caller already holds are left out.
                    if (isImage && !containsPath(filters, data)) {
                        pathArray.add(data);
                    }
                }

                return Observable.just(pathArray);
                } finally {
                    cursor.close();
                }
            }
        });

        // The result arrives on the main thread. The adapter is set up before photoPaths is
        // assigned, and both refer to the same list.
        subscriptions.add(observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<String>>() {
            @Override
            public void call(ArrayList<String> pathArray) {
                // Success!
                adapter = new MediaAdapter(getApplicationContext(), 0, pathArray);
                binding.photoGrid.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                binding.progressBar.setVisibility(View.GONE);
                photoPaths = pathArray;
            }
        }, new Action1<Throwable>() {
            // On failure the error is logged and the spinner hidden, leaving the grid without an
            // adapter.
            @Override
            public void call(Throwable e) {
                // Oops!
                Log.e(PickerPhotoActivity.class.getSimpleName(), String.valueOf(e.getMessage()), e);
                binding.progressBar.setVisibility(View.GONE);
            }
        }));
    }

    /**
     * True only for an exact string match; a null path or a null list gives false.
     */
    private boolean containsPath(ArrayList<String> pathArray, String path) {

        if (path == null || pathArray == null) {
            return false;
        }

        for (String pathToCheck : pathArray) {
            if (path.contentEquals(pathToCheck)) {
                return true;
            }
        }
        return false;
    }

    private void trackScreen() {
        // Sends the analytics event 50 ms later on the main thread. An error is rethrown through
        // Exceptions.propagate.
        subscriptions.add(Observable.timer(50, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long i) {
                MapBuilder myBuilder = MapBuilder.createEvent("PickerPhotoActivity", "Slide Show", "Photo", null);
                EasyTracker.getInstance(PickerPhotoActivity.this).send(myBuilder.build());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throw Exceptions.propagate(throwable);
            }
        }));
    }

    /**
     * Holds the count label. setCount(0) gives ": 0" and setCount(3) gives "+ 3"; notifyChange
     * then tells the label's observers.
     */
    public static class PickerPhotoModel {
        private ObservableField<String> label = new ObservableField<String>(": 0");

        public ObservableField<String> getLabel() {
            return label;
        }

        public void setCount(Integer count) {
            String prefix = count == 0 ? ": " : "+ " ;
            this.label.set(prefix + Integer.toString(count));
            this.label.notifyChange();
        }
    }

    /**
     * Per-row state bound into the item layout. getView sets both fields on each bind, and the
     * click listener reads them.
     */
    public static class MediaAdapterModel {
        private ObservableField<Integer> position = new ObservableField<Integer>(0);
        private ObservableField<Boolean> checked = new ObservableField<Boolean>(false);

        public ObservableField<Integer> getPosition() {
            return position;
        }

        public ObservableField<Boolean> getChecked() {
            return checked;
        }

        public void setChecked(Boolean checked) {
            this.checked.set(checked);
            this.checked.notifyChange();
        }
    }

    /**
     * One listener shared by every row. It finds the tapped row's binding from the view and
     * returns if the view has none.
     */
    private IOnClickListener clickListener = new IOnClickListener() {
        @Override
        public void onClick(View view) {

            ItemImageviewWithCheckboxBinding binding = (ItemImageviewWithCheckboxBinding) DataBindingUtil.getBinding(view);
            if (binding == null) {
                return;
            }

            int count = selected.size();

            Integer position = (Integer) binding.getMediaModel().getPosition().get();
            boolean checked = (Boolean)binding.getMediaModel().getChecked().get();
            // checked is the row's state before the tap. A checked row is removed from selected,
            // and an unchecked row is added within the limit.
            if (checked) {
                Iterator<Integer> i = selected.iterator();
                while (i.hasNext()) {
                    Integer value = i.next();
                    if (value.intValue() == position.intValue()) {
                        i.remove();
                    }
                }

                if (selected.size() < 1) {
                    // Disabled only when the selection is empty.
                    doneItem.setEnabled(false);
                }
            } else {
                // At the limit the tap is ignored, and the row and label stay unchanged.
                if (count >= maxSelectable) {
                    return;
                }

                selected.add(position);
                // Done is enabled once two are picked, or on any pick when the caller's name
                // contains "StitchingMediaEditorActivity".
                if ((doneItem != null && doneItem.isEnabled() == false && selected.size() > 1) || sourceActivity.contains("StitchingMediaEditorActivity")) {
                    doneItem.setEnabled(true);
                }
            }

            // Flipping the model and running the pending bindings at once updates the row now, not
            // on the next frame.
            binding.getMediaModel().setChecked(!checked);
            binding.executePendingBindings();
            // Unlike the title set in onCreate, this count leaves out the filter paths.
            PickerPhotoActivity.this.binding.getModel().setCount(selected.size());
        }
    };

    @Override
    public void onAdViewCreated(View view, int position) {

    }

    private class MediaAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public MediaAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            this.inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row already has a binding, so its listener and model are reused.
            ItemImageviewWithCheckboxBinding binding = (ItemImageviewWithCheckboxBinding) DataBindingUtil.getBinding(convertView);

            if (binding == null)
            {
                // A new row gets the shared listener and its own model once; later binds only
                // update that model.
                binding = (ItemImageviewWithCheckboxBinding) DataBindingUtil.inflate(inflater, R.layout.list_media_item, parent, false);
                binding.setClickListener(clickListener);
                binding.setMediaModel(new MediaAdapterModel());
            }

            // Position and checked state are set on every bind, because a recycled row may have
            // shown another position.
            binding.getMediaModel().position.set(Integer.valueOf(position));
            binding.getMediaModel().setChecked(selected.contains(position));

            String constPath = getItem(position);

            // Picasso loads the file scaled to fit the row's image view.
            Picasso.with(getApplicationContext()).load(new File(constPath)).noFade().fit().into(binding.imageView);

            return binding.getRoot();
        }
    }
}
