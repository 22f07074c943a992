/*
 * Shows a grid of apps that can receive the current post and runs the share through a view model.
 * After a 500 ms delay, buildShareGrid fills the grid from installed ACTION_SEND receivers,
 * filtered by a configured package list, plus an optional save-to-gallery entry. A tap lands in
 * onShareOptionSelected. The gallery entry picks GIF or full video and shares through Gallery. An
 * app entry stores its package as the container's tag, shows the progress panel and hands
 * PickerShare to the view model, which starts an intent aimed at that package. Status, progress
 * and error streams from the view model update the panel, and the grid is disabled during an app
 * share and re-enabled on resume or when a GIF conversion ends.
 */
package com.cyrotro.picplaypost.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.share.ExternalIntentShare;
import com.cyrotro.picplaypost.manager.share.Gallery;
import com.cyrotro.picplaypost.manager.share.IntentSharingManager;
import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.manager.share.ShareManager;
import com.cyrotro.picplaypost.manager.share.ShareViewModel;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;
import com.cyrotro.picplaypost.utils.MediaFFMpegUtil;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class SharePickerActivity extends PPPBaseActivity
{
    @Override
    public void onAdViewCreated(View adView, int layoutParamsIndex)
    {

    }

    @InjectView(R.id.bouncyGridView) BouncyGridView bouncyGridView;
    @InjectView(R.id.container)      View           container;
    @InjectView(R.id.progressBar)    ProgressBar    progressBar;
    @InjectView(R.id.textView)       TextView       textView;

    private static String logTag = "SharePickerActivity";
    private Share shareTarget;
    private ShareManager shareManager;
    /**
     * Sentinel entry placed in the grid list and compared against row entries and container tags
     * to mean saving to the gallery rather than sharing to an app package.
     */
    private final String galleryOptionKey = "save.video.to.gallery.asgif";
    /**
     * Grid entries in display order: the gallery key first when present, then package names;
     * replaced by each buildShareGrid call.
     */
    private List<String> packageNames;
    /**
     * Path of the media PickerShare was last asked to share; convertVideoToGif reads it.
     */
    private String selectedPath;
    private SharePickerActivity activity;
    private ShareViewModel viewModel;
    private Toast shareToast;
    /**
     * Passed to the GIF conversion as its progress channel.
     */
    private PublishSubject<Integer> progressSubject;
    private Subscription progressSubscription;
    private Subscription statusSubscription;
    private Subscription flagSubscription;
    private Subscription messageSubscription;
    private Subscription shareSubscription;
    private Subscription extraSubscription;
    /**
     * Created in onCreate, so posted runnables run on the main thread; background callbacks use it
     * to touch views.
     */
    private Handler handler;
    /**
     * Null until the delayed grid build succeeds, so onResume checks it.
     */
    private SPAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_2);

        activity = this;
        // Must follow setContentView so the annotated views exist to be bound.
        ButterKnife.inject(this);

        selectedPath = null;
        shareToast = null;
        handler = new Handler();
        // The share manager is built with the saved state and released first thing in onDestroy.
        shareManager = PicPlayPostModule.getInstance().createShareManager(this, savedInstanceState);
        viewModel = new ShareViewModel(this);
        progressSubject = PublishSubject.create();
        // Each view model stream is bound to this activity's lifecycle; the four subscriptions
        // created here are unsubscribed in onDestroy.
        statusSubscription = AndroidObservable.bindActivity(this, viewModel.getStatusMessages()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o)
            {
                updateStatus((String) o);
            }

            public void updateStatus(String status)
            {
                textView.setText(status);
            }
        });

        progressSubscription = AndroidObservable.bindActivity(this, viewModel.getProgress()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o)
            {
                updateProgress((Integer) o);
            }

            public void updateProgress(Integer progress)
            {
                progressBar.setProgress(progress);
            }
        });

        flagSubscription = AndroidObservable.bindActivity(this, viewModel.getSharingState()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o)
            {
                handleSharingState((Boolean) o);
            }

            public void handleSharingState(Boolean sharingFlag)
            {
                // the sharing state is read but not acted upon
                sharingFlag.booleanValue();
            }
        });

        messageSubscription = AndroidObservable.bindActivity(this, viewModel.getErrorMessages()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o)
            {
                showMessage((String) o);
            }

            public void showMessage(String message)
            {
                showStatusToast(message);
            }
        });

        // PickerShare is given no intent sharing manager; it builds and starts its intents itself.
        shareTarget = new PickerShare(this, null);
        // Grid building and toast creation wait 500 ms after creation, so until then adapter and
        // shareToast stay null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                buildShareGrid();

                shareToast = createProgressToast();
            }
        }, 500);

        loadAds();
    }

    @OnClick(R.id.cancelButton)
    public void OnCancelButtonClicked(View v)
    {
        // The share is paused before the dialog so nothing advances while the user decides.
        viewModel.pauseShare();

        // Unlocked and locked accounts get different warning text.
        int message = viewModel.isUnlocked() ? R.string.abandon_sharing : R.string.abandon_sharing_locked_account;

        new AlertDialog.Builder(SharePickerActivity.this).setTitle(R.string.cancel_sharing).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Confirming stops the share and hides the progress panel; choosing Continue
                // resumes the paused share.
                viewModel.stopShare();
                container.setVisibility(View.GONE);
            }
        }).setNegativeButton(R.string.Continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                viewModel.resumeShare();
            }
        }).show();
    }

    public void onShareOptionSelected(View v, final String state)
    {
        // contentEquals compares the whole string, so only the exact gallery key takes this
        // branch.
        if (state.contentEquals(galleryOptionKey))
        {
            // Becomes 1 once the camera reports a picture size with either side at least 1000
            // pixels, e.g. 1280x720 qualifies and 800x600 does not.
            int largeWidth = 0;

            Camera c = null;
            try
            {
                // Opening the camera can throw when it is unavailable. The exception is logged,
                // largeWidth stays 0, and on API 18+ that leads to the GIF-only choice.
                c = Camera.open();
                if (c != null)
                {
                    List<Camera.Size> vals = c.getParameters().getSupportedPictureSizes();
                    for (Camera.Size size : vals)
                    {
                        if (size.width >= 1000 || size.height >= 1000) { largeWidth = 1; break; }
                    }
                }
            }
            catch (RuntimeException e)
            {
                Timber.e(e, "");
            }
            finally
            {
                if (c != null)
                {
                    // Released in finally so the camera is freed whether or not the size scan
                    // succeeds.
                    c.release();
                }
            }

            // From API 18 the user picks the format; below it the format is fixed by a device
            // check.
            if (Build.VERSION.SDK_INT >= 18)
            {
                if (largeWidth == 1)
                {
                    // Full video, GIF, Cancel. The choice is matched by text against the same
                    // strings, so Cancel matches neither and the list just closes.
                    final List<String> options = new ArrayList<String>();
                    options.add(getString(R.string.gallery_full));
                    options.add(getString(R.string.gallery_as_gif));
                    options.add(getString(R.string.cancel));

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);

                    new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index)
                        {
                            String option = options.get(index);
                            if (option.equalsIgnoreCase(getString(R.string.gallery_full)))
                            {
                                // The boolean chooses the format: false shares the full video,
                                // true a GIF, as the menu text pairing shows.
                                viewModel.share(new Gallery(SharePickerActivity.this, false));
                            }
                            else if (option.equalsIgnoreCase(getString(R.string.gallery_as_gif)))
                            {
                                viewModel.share(new Gallery(SharePickerActivity.this, true));
                            }
                        }
                    }).show();
                }
                else
                {
                    // Without a large picture size only GIF is offered. Index 0 is the GIF entry,
                    // and index 1, Cancel, does nothing.
                    List<String> options = new ArrayList<String>();
                    options.add(getString(R.string.gallery_as_gif));
                    options.add(getString(R.string.cancel));

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
                    new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index)
                        {
                            int buttonIndex = index;
                            if (buttonIndex == 0) { viewModel.share(new Gallery(SharePickerActivity.this, true)); }
                        }
                    }).show();
                }
            }
            else
            {
                // On that one device check the gallery share is a GIF; otherwise it is the full
                // video.
                if (UIUtils.isLgE450())
                {
                    viewModel.share(new Gallery(this, true));
                }
                else
                {
                    viewModel.share(new Gallery(this, false));
                }
            }
        }
        else
        {
            // App path: the grid is disabled and the chosen package is stored as the container
            // tag. PickerShare reads that tag when its share observable is subscribed.
            adapter.setEnabledState(false);
            container.setTag(state);
            container.setVisibility(View.VISIBLE);

            viewModel.share(shareTarget);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Returning from the launched app hides the panel and re-enables the grid. adapter is
        // still null if resume arrives before the delayed build.
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }

        if (adapter != null)
        {
            adapter.setEnabledState(true);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Teardown order: share manager, the four view model subscriptions from onCreate, the
        // optional conversion subscriptions, then the share is stopped before the superclass runs.
        shareManager.onDestroy();

        progressSubscription.unsubscribe();
        statusSubscription.unsubscribe();
        flagSubscription.unsubscribe();
        messageSubscription.unsubscribe();

        // These two may be null, hence the checks.
        if (shareSubscription != null)
        {
            shareSubscription.unsubscribe();
        }
        shareSubscription = null;

        if (extraSubscription != null)
        {
            extraSubscription.unsubscribe();
        }
        extraSubscription = null;

        viewModel.stopShare();

        super.onDestroy();
    }

    private void convertVideoToGif(final Subscriber<? super Share.Event> subscriber)
    {
        // Converts the video at selectedPath, reporting through progressSubject; selectedPath must
        // already be set by shareVideo.
        MediaFFMpegUtil mediaUtil = new MediaFFMpegUtil(activity.getApplicationContext());
        Observable<String> gifObservable = mediaUtil.createGifFromVideo(selectedPath, progressSubject);

        // observeOn a new thread means the callbacks below run off the main thread, so view
        // changes go through handler.
        shareSubscription = AndroidObservable.bindActivity(activity, gifObservable).observeOn(Schedulers.newThread()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String path)
            {
                onVideoConverted(path);
            }

            public void onVideoConverted(String path)
            {
                // The subscriber from shareVideo completes only here or in the error callback,
                // after the conversion ends.
                subscriber.onNext(Share.Event.SHARED);
                subscriber.onCompleted();

                // shareToast is null if the delayed setup has not run yet.
                if (shareToast != null)
                {
                    shareToast.show();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // trackGallerySave posts again to the handler, so the analytics event is
                        // sent after this runnable finishes.
                        trackGallerySave();

                        // Hides the panel and re-enables the grid so another entry can be picked.
                        container.setVisibility(View.GONE);
                        adapter.setEnabledState(true);
                    }
                });
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable)
            {
                onConversionError(throwable);
            }

            public void onConversionError(Throwable throwable)
            {
                Timber.e(throwable, "");

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        container.setVisibility(View.GONE);
                        adapter.setEnabledState(true);
                    }
                });

                // The panel and grid are reset on the main thread, so the user can pick
                // again.
                subscriber.onError(throwable);
            }
        });
    }

    /**
     * Returns true when no placeholder in the current frame holds video media, and false as soon
     * as one does; an empty list gives true.
     */
    private boolean noPlaceholderReady()
    {
        boolean notReady = true;

        List<PPPPlaceholderInstance> list = ((ApplicationState) getApplicationContext()).getFrameInstance().getPlaceholders();
        for (PPPPlaceholderInstance instance : list)
        {
            if (instance.getMedia().isVideo()) { notReady = false; break; }
        }

        return notReady;
    }

    /**
     * Builds the grid's entries. A failed package lookup skips that app; any other exception
     * aborts the whole build, leaving adapter null and the grid unset.
     */
    public void buildShareGrid()
    {
        try
        {
            // Configured whitelist entries; a package must be matched by one of them to appear.
            String[] packages = getResources().getStringArray(R.array.share_social_packages);

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Unlocked accounts query video receivers and others query image receivers; the
            // gallery option is only added for video.
            String shareType = viewModel.isUnlocked() ? "video/*" : "image/*";
            shareIntent.setType(shareType);

            PackageManager manager = getPackageManager();
            List<ResolveInfo> apps = manager.queryIntentActivities(shareIntent, 0);

            // A fresh list each build, so a rebuild never keeps old entries.
            packageNames = new ArrayList<String>();
            // The gallery entry goes first, and only when sharing video while at least one
            // placeholder holds a video.
            if (shareType.contains("video/*") && !noPlaceholderReady())
            {
                packageNames.add(galleryOptionKey);
            }

            // Holds the label of the last added app. An app whose label is contained in it is
            // skipped, so a second package with the same label as the one just added is dropped.
            String lName = "@!><";
            for (ResolveInfo app : apps)
            {
                // place only the match packages in the list
                String name = app.activityInfo.packageName;

                // Excludes this app's own package and any package containing that name.
                if (name.contains("com.cyrotro.picplaypost")) { continue; }

                PackageManager packageManager = getPackageManager();
                ApplicationInfo applicationInfo;
                try
                {
                    applicationInfo = packageManager.getApplicationInfo(name, 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Apps whose info cannot be found are skipped rather than aborting the build.
                    continue;
                }
                String label = (String) packageManager.getApplicationLabel(applicationInfo);

                if (lName != null && !lName.contains(label))
                {
                    // Whitelist check by substring: the package is kept if any configured entry
                    // contains its name, so a name that is a prefix of an entry also passes.
                    for (String m : packages)
                    {
                        if (m.contains(name))
                        {
                            lName = label;

                            packageNames.add(name);
                            break;
                        }
                    }
                }
            }

            // The grid is made visible only after the list is complete.
            adapter = new SPAdapter(activity, 0, packageNames);
            bouncyGridView.setVisibility(View.VISIBLE);
            bouncyGridView.setAdapter(adapter);
        }
        catch (Exception e)
        {
            Timber.e(e, "Package query failed");
        }
    }

    private Toast createProgressToast()
    {
        // Built once in the delayed setup and shown after each finished GIF conversion; the layout
        // transition animates changes inside the view.
        View view = View.inflate(this.getApplicationContext(), R.layout.message, null);
        view.setBackgroundResource(android.R.color.black);
        LinearLayout layout = (LinearLayout) view;
        layout.setLayoutTransition(new LayoutTransition());

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(activity.getResources().getString(R.string.sharing_done_and_converting));
        // 6 sp is converted to pixels with the display metrics and passed as the text size.
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));
        ImageView progress = (ImageView) view.findViewById(R.id.image);
        progress.setImageDrawable(activity.getResources().getDrawable(R.drawable.apptheme_progress_indeterminate_small_holo));

        Toast shareStatusToast = new Toast(this.getApplicationContext());
        shareStatusToast.setGravity(Gravity.CENTER, 0, 0);
        shareStatusToast.setDuration(Toast.LENGTH_SHORT);
        shareStatusToast.setView(view);

        return shareStatusToast;
    }

    private void showStatusToast(String message)
    {
        // Builds a new toast for every error message and shows it at once, so repeated errors
        // queue separate toasts.
        View view = View.inflate(this.getApplicationContext(), R.layout.message, null);
        view.setBackgroundResource(android.R.color.black);

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics()));
        text.setText(message);

        Toast shareStatusToast = new Toast(this.getApplicationContext());
        shareStatusToast.setGravity(Gravity.CENTER, 0, 0);
        shareStatusToast.setDuration(Toast.LENGTH_SHORT);
        shareStatusToast.setView(view);

        shareStatusToast.show();
    }

    private void trackGallerySave()
    {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                // Category, action and label identify a video-to-GIF save; the value is null.
                final MapBuilder eventBuilder = MapBuilder.createEvent("SharePickerActivity", "Save-To-CameraRoll", "Video-To-Gif", null);
                EasyTracker.getInstance(activity).send(eventBuilder.build());
            }
        });
    }

    /**
     * Share used for app entries. Each share observable emits SHARED, completes, then starts an
     * ACTION_SEND intent aimed at the package stored on container.
     */
    public class PickerShare extends ExternalIntentShare
    {
        PickerShare self = this;

        public PickerShare(Activity activity, IntentSharingManager intentSharingManager)
        {
            super(activity,
                  false,
                  false,
                  "PickerShare",
                  "PickerShare",
                  intentSharingManager);
        }

        @Override
        public Observable<Event> shareImage(final String path)
        {
            // selectedPath is set as soon as the observable is requested, before any subscription.
            SharePickerActivity.this.selectedPath = path;
            return Observable.create(new Observable.OnSubscribe<Event>() {
                @Override
                public void call(Subscriber<? super Event> subscriber)
                {
                    emit(subscriber);
                }

                public void emit(Subscriber<? super Event> subscriber)
                {
                    // SHARED and completion are signalled before the intent starts, and each
                    // subscription launches the intent again.
                    subscriber.onNext(Share.Event.SHARED);
                    subscriber.onCompleted();

                    // The tag set in onShareOptionSelected supplies the target package; setPackage
                    // restricts the intent to that app.
                    String packageName = (String) container.getTag();

                    ((ApplicationState) activity.getApplication()).setLastSharedPackage(packageName);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    shareIntent.setPackage(packageName);
                    activity.startActivity(shareIntent);
                }
            });
        }

        @Override
        public Observable<Share.Event> shareVideo(final String path)
        {
            // convertVideoToGif reads this path, so it must be set before the observable is
            // subscribed.
            SharePickerActivity.this.selectedPath = path;
            return Observable.create(new Observable.OnSubscribe<Share.Event>() {
                @Override
                public void call(Subscriber<? super Share.Event> subscriber)
                {
                    emit(subscriber);
                }

                public void emit(final Subscriber<? super Share.Event> subscriber)
                {
                    String packageName = (String) container.getTag();

                    // A tag containing the gallery key converts to GIF instead. That subscriber
                    // completes later, from the conversion callbacks.
                    if (packageName.contains(galleryOptionKey))
                    {
                        convertVideoToGif(subscriber);
                    }
                    else
                    {
                        subscriber.onNext(Share.Event.SHARED);
                        subscriber.onCompleted();

                        ((ApplicationState) activity.getApplication()).setLastSharedPackage(packageName);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                        shareIntent.setPackage(packageName);
                        activity.startActivity(shareIntent);
                    }
                }
            });
        }

        @Override
        public boolean requiresSocialLogin()
        {
            return false;
        }

        @Override
        public boolean isVisible()
        {
            return true;
        }
    }

    /**
     * Grid adapter over packageNames. enabledState is applied to every row it binds, so toggling
     * it dims or restores the whole grid.
     */
    public class SPAdapter extends ArrayAdapter<String>
    {
        private LayoutInflater inflater;
        private Vibrator       vibrator;
        private boolean        enabledState;

        public void setEnabledState(boolean state)
        {
            enabledState = state;
            // Rebinds visible rows so the new state shows at once.
            notifyDataSetChanged();
        }

        public SPAdapter(Context context, int textViewResourceId, List<String> objects)
        {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            enabledState = true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            try
            {
                if (v == null)
                {
                    // The listener is attached only when inflating; recycled rows keep it and
                    // learn their entry from the tag.
                    v = inflater.inflate(R.layout.row_share_option, parent, false);

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // A click gives 20 ms of vibration, then dims and disables the row so
                            // it cannot fire twice. It then passes the entry at the tagged
                            // position on.
                            vibrator.vibrate(20);

                            v.setAlpha(0.4f);
                            v.setClickable(false);
                            int scaleOption = (Integer) v.getTag();
                            String state = getItem(scaleOption);
                            activity.onShareOptionSelected(v, state);
                        }
                    });
                }
                // The row's position is stored on every bind. The click handler reads it back to
                // find the entry.
                v.setTag(position);
                v.setAlpha(1);

                TextView gridValue = (TextView) v.findViewById(R.id.grid_text_item);
                ImageView gridImage = (ImageView) v.findViewById(R.id.list_icon);

                String state = getItem(position);

                // The gallery key gets a fixed label and icon; other entries are package names
                // resolved through PackageManager.
                if (state.contains(galleryOptionKey))
                {
                    gridValue.setText(activity.getResources().getString(R.string.save_to_gallery));
                    gridImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.gallery_share));
                }
                else
                {
                    PackageManager pm = getContext().getPackageManager();
                    // getApplicationInfo throws NameNotFoundException for a missing package, which
                    // lands in the catch below.
                    ApplicationInfo app = pm.getApplicationInfo(state, 0);
                    gridValue.setText((String) pm.getApplicationLabel(app));
                    gridImage.setImageDrawable(pm.getApplicationIcon(state));
                }
            }
            catch (Exception e)
            {
                // A lookup failure, such as an uninstalled package, is logged, and the row keeps
                // its previous or empty text.
                Log.e("PickerAdapter", e.getMessage());
            }

            // Applied after binding and outside the try, so the enabled state wins over the alpha
            // set above and over the dimming from a click.
            v.setClickable(enabledState);
            v.setEnabled(enabledState);
            v.setAlpha(enabledState ? 1.0f : 0.4f);

            return v;
        }
    }
}
