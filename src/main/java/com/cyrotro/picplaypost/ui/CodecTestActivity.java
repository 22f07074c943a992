/*
 * Hosts a screen for trying video decoders on one picked video. The pick button starts a system
 * video picker, and onActivityResult passes the returned URI to loadVideo. loadVideo imports the
 * video through ImportManager, stores the result in ApplicationState, lists the decoder names in a
 * horizontal list and selects the first one. Selecting a codec writes it into the shared import
 * info and rebuilds a TestCodecPreviewFragment sized from the measured preview container. The done
 * menu item saves the chosen codec in default SharedPreferences, keyed by the video's MIME type,
 * and closes the screen. While the activity lives, it also installs a process-wide uncaught
 * exception handler that shows a toast.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportManager;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.ui.controls.listview.HorizontalListView;
import com.cyrotro.picplaypost.ui.fragments.TestCodecPreviewFragment;
import com.cyrotro.picplaypost.utils.MimeTypeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

import rx.android.observables.AndroidObservable;
import rx.functions.Action1;

public class CodecTestActivity extends Activity implements
        TestCodecPreviewFragment.Callbacks {
    /**
     * Measured size of the preview container, filled by ControlOnGlobalLayoutListener after the
     * first layout pass; both stay 0 until then and are passed as the fragment's size arguments.
     */
    public int previewWidth;
    public int previewHeight;
    private TextView deviceText;
    private TextView versionText;
    private TextView fileNameText;
    private TextView selectedCodecText;

    private ProgressDialog progressDialog;
    private Button pickButton;
    private RelativeLayout previewContainer;
    private Toast toast;
    private MenuItem doneMenuItem;
    private TestCodecPreviewFragment previewFragment;

    private ImportManager importManager;
    /**
     * Cached copy of the ApplicationState import info, refreshed only by refreshFileInfo;
     * saveSelectedCodec reads its MIME type.
     */
    private ImportVideoInfo videoInfo;

    private ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter();
    /**
     * Decoder names shown by ThumbnailAdapter, which reads this array directly; it starts empty so
     * the list has no items before a video is loaded, and loadVideo replaces it whole.
     */
    String codecNames[] = {};
    /**
     * Codec currently shown and saved on done; null means no choice, which makes saveSelectedCodec
     * remove the stored preference.
     */
    private String selectedCodec;
    private HorizontalListView thumbnailList;
    /**
     * Handler that was installed before this activity, kept so onDestroy can restore it and
     * MyExceptionHandler can forward main-thread crashes to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private MyExceptionHandler exceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        importManager = PicPlayPostModule.getInstance()
                .createImportManager();
        setContentView(R.layout.activity_codec_test);
        deviceText = (TextView) findViewById(R.id.device_line);
        versionText = (TextView) findViewById(R.id.version_line);
        fileNameText = (TextView) findViewById(R.id.file_name);
        selectedCodecText = (TextView) findViewById(R.id.selected_codec);
        previewContainer = (RelativeLayout) findViewById(R.id.preview_container);
        pickButton = (Button) findViewById(R.id.pick_button);
        pickButton.setOnClickListener(pickClickListener);
        thumbnailList = (HorizontalListView) findViewById(R.id.thumbnail_list_view);
        thumbnailList.setAdapter(this.thumbnailAdapter);
        thumbnailList.setOnItemClickListener(codecClickListener);

        // Runs before onCreateOptionsMenu, so doneMenuItem is still null here and
        // onCreateOptionsMenu sets the item's enabled state itself.
        refreshFileInfo();

        // Determine the size of the preview region
        ViewTreeObserver vto = previewContainer.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ControlOnGlobalLayoutListener(
                    this, previewContainer));
        }

        // Report uncaught exceptions with a toast
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionHandler = new MyExceptionHandler(this, getClass());
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    @Override
    protected void onDestroy() {
        // Restores the old handler only if ours is still the current default, so a handler
        // installed later by other code is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
        super.onDestroy();
    }

    /**
     * Records the preview container's size once its layout is known; weak references keep the
     * listener from holding the activity or view if the callback comes late.
     */
    private static class ControlOnGlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private final WeakReference<CodecTestActivity> activityRef;
        private final WeakReference<View> viewRef;

        ControlOnGlobalLayoutListener(CodecTestActivity activity, View control) {
            activityRef = new WeakReference<CodecTestActivity>(activity);
            viewRef = new WeakReference<View>(control);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            CodecTestActivity activity = activityRef.get();
            View view = viewRef.get();
            if (activity == null || view == null) {
                return;
            }

            // Removed on the first callback, so only the first measured size is stored and later
            // layout passes do not change previewWidth or previewHeight.
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            activity.previewWidth = view.getWidth();
            activity.previewHeight = view.getHeight();
        }
    }

    /**
     * Stops playback before removing the fragment, then clears the field; returns true only when a
     * fragment was present, and false with nothing done otherwise.
     */
    private boolean detachPreviewFragment() {
        if (previewFragment != null) {
            previewFragment.stopPreview();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();

            // Remove the old preview fragment
            fragmentTransaction.remove(previewFragment);

            fragmentTransaction.commit();
            previewFragment = null;
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the preview for the current codec. A fragment found under the tag is first stopped
     * and removed through detachPreviewFragment, which also sets previewFragment to null. The new
     * fragment gets the measured container size and the codec test flag as arguments.
     */
    private void attachPreviewFragment() {
        previewFragment = (TestCodecPreviewFragment) getFragmentManager()
                .findFragmentByTag("preview_codec_fragment");
        detachPreviewFragment();

        TestCodecPreviewFragment newFragment = new TestCodecPreviewFragment();
        newFragment.setRetainInstance(false);
        Bundle args = new Bundle();
        args.putInt("fragment_width", previewWidth);
        args.putInt("fragment_height", previewHeight);
        args.putBoolean("codec_test_mode", true);
        newFragment.setArguments(args);

        if (previewFragment == null) {
            previewFragment = newFragment;

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();

            // Attach the new preview fragment
            fragmentTransaction.add(R.id.preview_container, previewFragment,
                    "preview_codec_fragment");

            fragmentTransaction.commit();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    android.R.animator.fade_in, android.R.animator.fade_out);
            // Replace with the new preview fragment
            fragmentTransaction.replace(R.id.trackView, newFragment);

            fragmentTransaction.commit();
            previewFragment = newFragment;
        }
    }

    @Override
    public void onPreviewReady() {
    }

    @Override
    public void onPlaybackEnded() {
    }

    /**
     * Syncs the labels and done item with the import info in ApplicationState. With a video, it
     * shows its MIME type, enables done and shows any codec saved for that MIME type; if none is
     * saved, the codec label keeps its previous state. Without a video, it resets the labels and
     * disables done.
     */
    private void refreshFileInfo() {
        videoInfo = ((ApplicationState) getApplicationContext())
                .getImportVideoInfo();
        showDeviceInfo();
        if (videoInfo != null) {
            fileNameText
                    .setText(getString(R.string.filename) + " " + videoInfo.getMimeType());
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(true);
            }
            String prefCodecKey = MimeTypeUtils.getPreferredCodecKey(
                    videoInfo.getMimeType());

            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            selectedCodec = sharedPreferences.getString(prefCodecKey,
                    null);
            if (selectedCodec != null) {
                selectedCodecText
                        .setText(getString(R.string.selected_codec) + " "
                                + selectedCodec);
                selectedCodecText.setVisibility(View.VISIBLE);
            }
        } else {
            fileNameText.setText(R.string.filename);
            selectedCodecText.setVisibility(View.INVISIBLE);
            if (doneMenuItem != null) {
                doneMenuItem.setEnabled(false);
            }
        }
    }

    protected void showDeviceInfo() {
        int apiLevel = Build.VERSION.SDK_INT;
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        try {
            String pppVersionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String deviceId;
        // Avoids repeating the maker: manufacturer "ABC" with model "ABC 5" gives "ABC 5", while
        // model "Z5" gives "ABC Z5".
        if (model.startsWith(manufacturer)) {
            deviceId = model;
        } else {
            deviceId = manufacturer + " " + model;
        }

        deviceText.setText(getString(R.string.filename) + " " + deviceId);
        versionText.setText(String.format(getString(R.string.api_level),
                apiLevel));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent videoIntent) {
        super.onActivityResult(requestCode, resultCode, videoIntent);
        // 1100 is the request code used by pickClickListener; results for other codes and other
        // result codes are ignored here.
        if (requestCode == 1100) {
            if (resultCode == RESULT_OK) {
                if (videoIntent != null) {
                    Uri videoUri = videoIntent.getData();
                    Log.d("PPP-CodecTestActivity",
                            "Loading media: " + videoUri.toString());
                    loadVideo(videoUri);
                } else {
                    toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.media_picking_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.media_picking_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    private AdapterView.OnItemClickListener codecClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Positions come from ThumbnailAdapter, which indexes the same array, so a click maps
            // to the name shown on that button.
            String codecName = codecNames[position];
            if (codecName != null) {
                selectCodec(codecName);
            }
        }
    };

    private View.OnClickListener pickClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("video/*");
            // Asks the picker to return data; onActivityResult uses only the URI from getData.
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 1100);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.codec_test, menu);
        doneMenuItem = menu.findItem(R.id.menu_done);
        // Repeats refreshFileInfo's enable logic, because the menu is created after onCreate and
        // the item did not exist when the info was first shown.
        if (videoInfo != null) {
            doneMenuItem.setEnabled(true);
        } else {
            doneMenuItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        detachPreviewFragment();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Done saves the current codec and finishes; both this case and home still fall through to
        // the superclass handler.
        if (itemId == R.id.menu_done) {
            saveSelectedCodec();
            finish();

        }

        if (itemId == android.R.id.home) {
            detachPreviewFragment();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides updating the label, it writes the name into the ApplicationState import info, which
     * must already exist; it is only reached from a list click or from loadVideo, after loadVideo
     * has stored that info. It then rebuilds the preview with the new codec.
     */
    private void selectCodec(String codecName) {
        selectedCodec = codecName;
        if (selectedCodec == null) {
            selectedCodecText.setVisibility(View.INVISIBLE);
        } else {
            selectedCodecText.setText(getString(R.string.selected_codec) + " "
                    + codecName);
            selectedCodecText.setVisibility(View.VISIBLE);
        }

        ((ApplicationState) getApplicationContext()).getImportVideoInfo()
                .setTestCodec(codecName);
        attachPreviewFragment();
    }

    /**
     * Stores or clears the preferred codec under the key for the current video's MIME type. This
     * needs videoInfo to be set, which holds while the done item is enabled; commit writes
     * synchronously before finish runs.
     */
    private void saveSelectedCodec() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (selectedCodec == null) {
            pref.edit()
                    .remove(MimeTypeUtils.getPreferredCodecKey(videoInfo
                            .getMimeType())).commit();
        } else {
            pref.edit()
                    .putString(
                            MimeTypeUtils.getPreferredCodecKey(videoInfo
                                    .getMimeType()), selectedCodec).commit();
        }
    }

    /**
     * Imports the picked video and lists the decoders available for it.
     *
     * @param videoUri The URI of the video to import.
     */
    private void loadVideo(final Uri videoUri) {
        AndroidObservable
                .bindActivity(this, importManager.importVideo(this, videoUri))
                .subscribe(new Action1<ImportVideoInfo>() {
                               @Override
                               public void call(ImportVideoInfo importInfo) {

                                   // Both callbacks close the progress dialog that is created
                                   // after subscribing, checking it first so a missing or already
                                   // closed dialog is skipped.
                                   if (progressDialog != null
                                           && progressDialog.isShowing()) {
                                       progressDialog.cancel();
                                   }
                                   // Rejection order: no usable codec first, then duration; for
                                   // example, 1500 ms is refused as too short and 2000 ms is
                                   // accepted.
                                   if (importInfo.getBestCodec() == null) {
                                       toast = Toast.makeText(
                                               getApplicationContext(),
                                               R.string.incompatible_video_error,
                                               Toast.LENGTH_LONG);
                                       toast.show();
                                   } else if (importInfo.getDurationMs() < 2000) {
                                       toast = Toast.makeText(
                                               getApplicationContext(),
                                               R.string.video_too_short_error,
                                               Toast.LENGTH_LONG);
                                       toast.show();

                                   } else {
                                       // The URI is set before the info is published, so
                                       // refreshFileInfo and the decoder lookup below can read it
                                       // back through videoInfo.
                                       importInfo.setVideoUri(videoUri);

                                       ((ApplicationState) getApplicationContext())
                                               .setImportVideoInfo(importInfo);
                                       refreshFileInfo();
                                       String filePath = MimeTypeUtils.getVideoMimeType(CodecTestActivity.this, videoInfo.getVideoUri());
                                       // The MIME type found for the stored URI is passed to
                                       // findDecoderNames; the adapter must be notified because it
                                       // reads codecNames directly.
                                       codecNames = MimeTypeUtils.findDecoderNames(filePath, 0, false).toArray(new String[0]);
                                       thumbnailAdapter.notifyDataSetChanged();
                                       if (codecNames.length > 0) {
                                           // Auto-selects the first decoder and starts its
                                           // preview; this replaces any preferred codec that
                                           // refreshFileInfo just loaded from preferences.
                                           selectCodec(codecNames[0]);
                                       }
                                   }

                               }

                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable error) {
                                   if (progressDialog != null
                                           && progressDialog.isShowing()) {
                                       progressDialog.cancel();
                                   }
                                   toast = Toast.makeText(
                                           getApplicationContext(),
                                           R.string.media_processing_error,
                                           Toast.LENGTH_LONG);
                                   toast.show();
                               }
                           }

                );
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(
                R.string.importing_video));
        progressDialog.show();
    }

    /**
     * Installed in onCreate as the default handler for every thread. It prints the trace to
     * stderr, detaches the preview and shows the toast on the UI thread. An exception of the main
     * thread, whose loop has ended, is then passed on to the previous default handler.
     */
    public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Class<?> activityClass;

        public MyExceptionHandler(Context ctx, Class<?> cls) {
            context = ctx;
            activityClass = cls;
        }

        public void uncaughtException(Thread t, Throwable exc) {
            StringWriter stackTrace = new StringWriter();
            exc.printStackTrace(new PrintWriter(stackTrace));
            System.err.println(stackTrace);

            Intent intent = new Intent(context, activityClass);
            String s = stackTrace.toString();

            // The handler can run on any thread, so fragment and toast work is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {

                public void run() {
                    detachPreviewFragment();
                    // Toasts have to be shown on the UI thread
                    toast = Toast.makeText(context, getResources().getString(R.string.player_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            // Exceptions from other threads stop here: that thread ends, but the app keeps running
            // and only the toast is shown.
            if (defaultHandler != null && t == Looper.getMainLooper().getThread()) {
                defaultHandler.uncaughtException(t, exc);
            }
        }
    }

    /**
     * Shows each name in codecNames as a button; the item id is simply the position.
     */
    class ThumbnailAdapter extends BaseAdapter {

        public ThumbnailAdapter() {
        }

        @Override
        public int getCount() {
            return codecNames.length;
        }

        @Override
        public Object getItem(int position) {
            return codecNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled button or creates a new one, and tags it with its position; the
            // text is set only for non-null names.
            convertView = convertView != null ? convertView : new Button(parent.getContext());
            convertView.setTag(position);

            String url = (String) getItem(position);
            if (url != null) {
                ((Button) convertView).setText(url);
            }

            return convertView;
        }
    }
}
