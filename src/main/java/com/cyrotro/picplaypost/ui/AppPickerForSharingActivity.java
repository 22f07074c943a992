/*
 * Shows a grid of apps that can receive a shared image or video, with an in-gallery entry first.
 * The query asks for video when the share view model reports unlocked, and for image otherwise.
 * onCreate sets up data binding, the share manager and the share view model. It subscribes to the
 * view model's error, sharing-state, progress and status streams, then loads the package list off
 * the main thread into AdapterForList. Tapping a row copies its package name into the activity
 * binding's ViewHolder, which PickerShare reads when the view model runs the share; the gallery
 * entry instead opens a quality chooser and shares through Gallery.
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
import android.databinding.DataBindingUtil;
import android.databinding.ObservableField;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.ActivityShareForPickerAppBinding;
import com.cyrotro.picplaypost.databinding.ItemPickerAppBinding;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.share.Gallery;
import com.cyrotro.picplaypost.manager.share.IntentSharingManager;
import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.manager.share.ShareManager;
import com.cyrotro.picplaypost.manager.share.ShareViewModel;
import com.cyrotro.picplaypost.ui.anim.AnimBuilder;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class AppPickerForSharingActivity extends PPPBaseActivity {


    /**
     * Both of these package names are left out of the list built by loadAppPackages, even when
     * they accept the intent type.
     */
    final String picPlayPostPackage = "com.cyrotro.picplaypost";

    final String squareVideoPackage = "com.cyrotro.squarevideo";

    /**
     * Gives a 5 ms vibration when an app row is tapped.
     */
    private Vibrator vibrator;

    /**
     * Built from the application context in setUpFields and used by the adapter to inflate row
     * bindings.
     */
    private LayoutInflater layoutInflater;

    /**
     * Root binding of the screen; its ViewHolder records the package of the last tapped row, and
     * its view model drives the progress overlay.
     */
    private ActivityShareForPickerAppBinding binding;

    /**
     * Receives forwarded activity results and saved instance state.
     */
    private ShareManager shareManager;

    /**
     * Runs the share and feeds the error, sharing-state, progress and status streams that
     * bindViewModel subscribes to.
     */
    private ShareViewModel shareViewModel;

    /**
     * The Share handed to the view model when a non-gallery row is tapped.
     */
    private PickerShare pickerShare;

    /**
     * Created in setUpFields, which onCreate must call before bindViewModel and the package query
     * add subscriptions to it.
     */
    private CompositeSubscription subscriptions;

    private boolean pending = false;

    /**
     * Assigned only when the package query delivers its list; the view-model callbacks and the
     * cancel dialog read its shared state from this field.
     */
    private AdapterForList adapter;

    /**
     * Carries one package name: each list row gets its own holder in getView, and the activity
     * binding holds one more that records the tapped row.
     */
    public static class ViewHolder {

        String packageName;
    }

    /**
     * A single instance lives in the adapter and is bound into every row, so one setAlpha call
     * dims or restores all rows at once (0.4 while sharing, 1 otherwise).
     */
    public static class ViewModelState {

        private ObservableField<Float> alpha = new ObservableField<>(1f);

        public ObservableField<Float> getAlpha() {
            return alpha;
        }

        public void setAlpha(Float value) {
            this.alpha.set(value);
        }
    }

    /**
     * Observable fields bound into layouts: each row uses the title and icon, and the activity
     * binding uses the visibility for the progress overlay, which setUpFields starts at View.GONE.
     */
    public static class ViewModelAppPickerForSharingActivity {

        private ObservableField<Integer> visibility = new ObservableField<>(View.VISIBLE);

        private ObservableField<String> title = new ObservableField<>("");

        private ObservableField<Drawable> icon = new ObservableField<>();

        private ObservableField<Float> alpha = new ObservableField<>(1f);

        public ObservableField<Integer> getVisibility() {
            return visibility;
        }

        public void setVisibility(Integer uri) {
            this.visibility.set(uri);
        }

        public ObservableField<String> getTitle() {
            return title;
        }

        public void setTitle(String uri) {
            this.title.set(uri);
        }

        public ObservableField<Drawable> getIcon() {
            return icon;
        }

        public void setIcon(Drawable uri) {
            this.icon.set(uri);
        }

        public ObservableField<Float> getAlpha() {
            return alpha;
        }
    }

    /**
     * Share that sends the file through ACTION_SEND, limited to the package stored in the activity
     * binding's ViewHolder.
     */
    public class PickerShare extends Share {

        public PickerShare(Activity actvity, IntentSharingManager intentSharingManager) {
            // The superclass always receives the enclosing activity and the label "Gallery",
            // whatever is passed in.
            super(AppPickerForSharingActivity.this, "Gallery", false, false);
        }

        /**
         * Emits a single Event: SHARED once the chooser has been started, or CANCELED if any step
         * throws, because onErrorReturn turns every error into CANCELED.
         */
        @Override
        public Observable<Event> shareVideo(String originalFilePath) {

            return Observable.just(originalFilePath)
                .map(new Func1<String, Event>() {

                    @Override
                    public Event call(String inputVideoPath) {
                        // Set by appClickListener before the share starts; the click handler
                        // copies it here before asking the view model to share.
                        String packageName = binding.getViewHolder().packageName;

                        ((ApplicationState) getApplication()).setLastSharedPackage(packageName);

                        File videoFile = new File(inputVideoPath);
                        // The FileProvider authority is this app's package name, so a provider
                        // with that authority must be declared; getUriForFile throws for a file
                        // outside its configured paths, and that error becomes CANCELED.
                        String authority = AppPickerForSharingActivity.this.getPackageName();
                        Uri uri = FileProvider.getUriForFile(AppPickerForSharingActivity.this, authority, videoFile);

                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(AppPickerForSharingActivity.this);
                        // setPackage restricts the send intent to the tapped app, and
                        // createChooser still wraps it in a chooser titled "Select Application".
                        Intent sendIntent = builder.getIntent()
                            .setAction(Intent.ACTION_SEND)
                            .setType("video/*")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .setPackage(packageName);
                        // This runs when the returned Observable is subscribed, not when
                        // shareVideo is called.
                        startActivity(Intent.createChooser(sendIntent, "Select Application"));
                        return Event.SHARED;
                    }
                }).onErrorReturn(new Func1<Throwable, Event>() {

                    @Override
                    public Event call(Throwable throwable) {

                        return Event.CANCELED;
                    }
                });
        }

        @Override
        public Observable<Event> shareImage(String originalFilePath) {
            return Observable.just(originalFilePath)
                    .map(new Func1<String, Event>() {

                        @Override
                        public Event call(String inputVideoPath) {
                            String packageName = binding.getViewHolder().packageName;

                            ((ApplicationState) getApplication()).setLastSharedPackage(packageName);

                            File file = new File(inputVideoPath);
                            String authority = AppPickerForSharingActivity.this.getPackageName();
                            Uri uri = FileProvider.getUriForFile(AppPickerForSharingActivity.this, authority, file);

                            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(AppPickerForSharingActivity.this);
                            Intent sendIntent = builder.getIntent()
                                    .setAction(Intent.ACTION_SEND)
                                    .setType("image/*")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .setPackage(packageName);
                            startActivity(Intent.createChooser(sendIntent, "Select Application"));
                            return Event.SHARED;
                        }
                    }).onErrorReturn(new Func1<Throwable, Event>() {

                        @Override
                        public Event call(Throwable throwable) {

                            return Event.CANCELED;
                        }
                    });
        }

        @Override
        public Observable<Event> shareText(String caption, String url, boolean shareToFacebook) {
            return null;
        }
    }

    /**
     * The order matters: setUpFields creates the subscriptions and the share view model that
     * bindViewModel and the package query then use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_share_for_picker_app);

        shareManager = PicPlayPostModule.getInstance().createShareManager(this, savedInstanceState);

        setUpFields();

        bindViewModel();

        // After recreation, a share view model without a frame instance sends the user back to
        // MainActivity.
        if (savedInstanceState != null) {
            if (shareViewModel == null || !shareViewModel.hasFrameInstance()) {
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and removes the activities
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }

        String intentType = "image/*";
        if (shareViewModel.isUnlocked()) {
            intentType = "video/*";
        }

        // The package query runs on the computation scheduler, and the list comes back on the main
        // thread, where the adapter is built and set on the grid.
        subscriptions.add(
                loadAppPackages(intentType)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<String>>() {
                            @Override
                            public void call(List<String> channels) {

                                adapter = new AdapterForList(AppPickerForSharingActivity.this, 0, channels);
                                binding.gridView.setAdapter(adapter);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // A failed query is only logged, and the grid stays without an
                                // adapter.
                                Timber.e(throwable, "Package query failed");
                            }
                        })
        );
    }

    private void setUpFields() {
        subscriptions = new CompositeSubscription();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        layoutInflater = LayoutInflater.from(getApplicationContext());

        shareViewModel = new ShareViewModel(this);

        pickerShare = new PickerShare(this, null);

        // cancelClickListener is a field initialised when the activity is constructed, so it
        // already exists at this point.
        binding.setListener(cancelClickListener);

        // This holder is what the tapped row's package name is copied into, and PickerShare reads
        // it.
        binding.setViewHolder(new ViewHolder());

        ViewModelAppPickerForSharingActivity viewModel = new ViewModelAppPickerForSharingActivity();
        binding.setViewModel(viewModel);

        // The progress overlay stays hidden until the sharing-state stream reports true.
        binding.getViewModel().setVisibility(View.GONE);

        // Lets the frame animate size changes of its children, not only views being added or
        // removed, so showing or hiding the overlay is animated.
        binding.frameLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // From API 18 the bar shows real progress from 0 to 100; on older versions it spins
        // indeterminately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            binding.progressBar.setIndeterminate(false);
        } else {
            binding.progressBar.setIndeterminate(true);
        }

        binding.progressBar.setProgress(0);

        binding.progressBar.setMax(100);
    }

    /**
     * Each stream is bound to the activity lifecycle with AndroidObservable.bindActivity and kept
     * in subscriptions so it can be cleared in onDestroy.
     */
    private void bindViewModel() {
        subscriptions.add(
                AndroidObservable.bindActivity(this, shareViewModel.getErrorMessages())
                        .subscribe(new Action1<String>() {

                            // On an error the message is toasted, the overlay is hidden and full
                            // opacity is restored to every row.
                            @Override
                            public void call(String message) {
                                Toast.makeText(AppPickerForSharingActivity.this, message, Toast.LENGTH_LONG).show();
                                binding.getViewModel().setVisibility(View.GONE);
                                adapter.state.setAlpha(1f);
                            }
                        }));

        subscriptions.add(
                AndroidObservable.bindActivity(this, shareViewModel.getSharingState())
                        .subscribe(new Action1<Boolean>() {

                            // While sharing, the overlay shows, rows dim to 0.4 and the screen is
                            // kept on; a false value reverses all three.
                            @Override
                            public void call(Boolean sharing) {
                                binding.getViewModel().setVisibility(sharing ? View.VISIBLE : View.GONE);
                                adapter.state.setAlpha(sharing ? 0.4f : 1f);
                                if (sharing) {
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                } else {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            }
                        }));

        subscriptions.add(
                AndroidObservable.bindActivity(this, shareViewModel.getProgress())
                        .subscribe(new Action1<Integer>() {

                            @Override
                            public void call(Integer progress) {
                                // Every emission above 50 calls showAds again; for example, 51 and
                                // 52 each trigger it, while 50 does not.
                                binding.progressBar.setProgress(progress);
                                if (progress > 50) {
                                    showAds();
                                }
                            }
                        }));

        subscriptions.add(
                AndroidObservable.bindActivity(this, shareViewModel.getStatusMessages())
                        .subscribe(new Action1<String>() {

                            @Override
                            public void call(String message) {
                                // Status text from the view model replaces the title view's text.
                                binding.titleView.setText(message);
                            }
                        }));
    }

    /**
     * A result with request code 555 and RESULT_OK is not forwarded to the share manager; every
     * other result is, including 555 with RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!(requestCode == 555 && resultCode == RESULT_OK)) {
            shareManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The share manager writes its state here, and onCreate passes savedInstanceState back to
        // createShareManager.
        shareManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (subscriptions != null && subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
    }

    /**
     * clear() unsubscribes every held subscription but leaves the composite itself usable.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.clear();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // The gallery entry first, then every allowed app that accepts the given type
    private Observable<List<String>> loadAppPackages(final String intentType) {
        // defer runs the query only on subscription, which places it on the computation scheduler
        // chosen in onCreate.
        return Observable.defer
            (new Func0<Observable<List<String>>>() {
                @Override
                public Observable<List<String>> call() {
                    List<String> packages = new ArrayList<>();
                    // The gallery label always comes first, and the adapter treats position 0 as
                    // the gallery row.
                    packages.add(getString(R.string.in_gallery));

                    // Only packages listed in the allowed array are kept, and they keep the order
                    // returned by queryIntentActivities, not the order of the array.
                    String alloweds[] = getResources().getStringArray(R.array.packages_allowed);
                    List<String> disalloweds = Arrays.asList(getResources().getStringArray(R.array.packages_XDisallowed));
                    List<String> systemApps = Arrays.asList(getResources().getStringArray(R.array.packages_allowed));
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(intentType);
                        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent, 0);
                        PackageManager pkgManager = getPackageManager();

                        // A package equal to the previous one is skipped, so an app whose matching
                        // activities come back next to each other is listed once; only adjacent
                        // repeats are dropped this way.
                        String lastPackageInstalled = "";
                        for (ResolveInfo resInfo : resInfos) {
                            String packageName = resInfo.activityInfo.packageName;

                            if (packageName.contentEquals(lastPackageInstalled)) {
                                continue;
                            } else if (packageName.contentEquals("@!><")) {
                                continue;
                            } else if (packageName.contentEquals(picPlayPostPackage)) {
                                continue;
                            } else if (packageName.contentEquals(squareVideoPackage)) {
                                continue;
                            }

                            // The package is added once for each equal entry in the allowed array.
                            for (String allowedPackage : alloweds) {
                                if (allowedPackage.contentEquals(packageName)) {
                                    packages.add(packageName);
                                }
                            }

                            // Only packages that get past the name checks update the
                            // previous-package marker.
                            lastPackageInstalled = packageName;
                        }
                    } catch (Exception e) {
                        // propagate wraps checked exceptions in a RuntimeException, and it reaches
                        // the subscriber's error action in onCreate.
                        throw Exceptions.propagate(e);
                    }

                    return Observable.just(packages);
                }
            });
    }

    /**
     * Opens a yes/no dialog. Yes stops the share and resets the overlay, the opacity and the
     * progress. No resumes the share.
     */
    public IOnClickListener cancelClickListener = new IOnClickListener() {

        @Override
        public void onClick(View v) {
            // The share is paused before the dialog opens and stays paused until one of the
            // buttons is pressed.
            shareViewModel.pauseShare();
            // The dialog text depends on unlocked: the video message when unlocked, the photo
            // message otherwise.
            int message = (shareViewModel.isUnlocked() ? R.string.confirmation_message_cancel_video :
                    R.string.confirmation_message_cancel_photo);

            new AlertDialog.Builder(AppPickerForSharingActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareViewModel.stopShare();
                            binding.getViewModel().setVisibility(View.GONE);
                            // Resetting the adapter's shared state restores full opacity to every
                            // row at once.
                            adapter.state.setAlpha(1f);
                            binding.progressBar.setProgress(0);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareViewModel.resumeShare();
                        }
                    }).show();
        }
    };

    /**
     * Handles a row tap. It copies the row's package name to the activity binding, vibrates and
     * fades the icon, then opens the gallery chooser or starts a PickerShare.
     */
    private IOnClickListener appClickListener = new IOnClickListener() {

        @Override
        public void onClick(View v) {
            loadAds();
            ItemPickerAppBinding clickbinding = DataBindingUtil.getBinding(v);

            try {
                ViewHolder holder = clickbinding.getHolder();
                // This must happen before the share runs, because PickerShare reads the package
                // name from the activity binding.
                binding.getViewHolder().packageName = holder.packageName;

                vibrator.vibrate(5);

                AnimBuilder.getInstance()
                        .addAlphaAnimator(200, 0, clickbinding.iconView, 1, 0, 1)
                        .play()
                        .start();

                String gallery_label = getString(R.string.in_gallery);
                // The gallery row is recognised by its label text, which loadAppPackages placed
                // first in the list.
                if (holder.packageName.contentEquals(gallery_label)) {
                    showGalleryChooser();
                } else {
                    // Routing through observeOn posts the share call to the main thread's queue,
                    // so it runs after this click handler returns rather than inside it.
                    Observable.just(0)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Integer>() {
                                @Override
                                public void call(Integer aVoid) {
                                    shareViewModel.share(pickerShare);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throw Exceptions.propagate(throwable);
                                }
                            });
                }
            } catch (NullPointerException e) {
                Timber.e(e, e.getMessage());
            }
        }
    };

    /**
     * Reuses a row's binding when convertView has one. Every row shares the same ViewModelState,
     * so opacity changes reach all rows together.
     */
    public class AdapterForList extends ArrayAdapter<String> {

        boolean selectable = true;

        final ViewModelState state = new ViewModelState();

        public AdapterForList(Context context, int textViewResourceId, List<String> values) {
            super(context, textViewResourceId, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            ItemPickerAppBinding binding = DataBindingUtil.getBinding(convertView);

            // Only rows without an existing binding are inflated and given the click listener, a
            // holder, a view model and the shared state.
            if (binding == null) {
                binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_picker_app, parent, false);
                binding.setClickListener(appClickListener);
                binding.setHolder(new ViewHolder());
                binding.setViewModel(new ViewModelAppPickerForSharingActivity());
                binding.setState(state);
                result = binding.getRoot();
            }

            ViewHolder holder = binding.getHolder();
            ViewModelAppPickerForSharingActivity viewModel = binding.getViewModel();

            String packageName = getItem(position);

            try {
                holder.packageName = packageName;

                // Position 0, or any entry containing the gallery label, shows the reel icon and
                // the raw label; other entries take their label and icon from PackageManager.
                if (packageName.contains(getString(R.string.in_gallery)) || position == 0) {
                    Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.reel_film_icon);
                    viewModel.setTitle(packageName);
                    viewModel.setIcon(drawable);
                } else {
                    PackageManager pkgManager = getContext().getPackageManager();
                    ApplicationInfo info = pkgManager.getApplicationInfo(packageName, 0);
                    String appName = (String) pkgManager.getApplicationLabel(info);
                    viewModel.setTitle(appName);
                    Drawable drawable = pkgManager.getApplicationIcon(packageName);
                    viewModel.setIcon(drawable);
                }
            } catch (NullPointerException e) {
                Timber.e(e, e.getMessage());
            } catch (PackageManager.NameNotFoundException e) {
                Timber.e(e, e.getMessage());
            }

            return result;
        }
    }

    /**
     * When locked, this always shares with Gallery(this, false). When unlocked on API 18 or later,
     * it first checks the camera's picture sizes and then lets the user pick an option; below API
     * 18 the second argument comes from UIUtils.isLgE450().
     */
    public void showGalleryChooser() {

        if (shareViewModel.isUnlocked()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Camera camera = null;

                boolean is4KSupported = false;
                try {
                    // Camera.open returns null when there is no back-facing camera and throws a
                    // RuntimeException when the camera cannot be opened; either way the flag stays
                    // false.
                    camera = Camera.open();
                    if (camera != null) {
                        List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
                        for (Camera.Size size : sizes) {
                            // The flag turns true as soon as any supported picture size is at
                            // least 1000 wide or high; for example, 1280x720 sets it.
                            if (size.width >= 1000 || size.height >= 1000) {
                                is4KSupported = true;
                                break;
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    Timber.e(e, e.getMessage());
                } finally {
                    // The camera is released in finally so that it is freed even when reading its
                    // parameters throws.
                    if (camera != null) {
                        camera.release();
                    }
                }

                final List<String> options = new ArrayList<>();

                // The 4K option appears only when the flag is set; the HD and automatic options
                // are always offered, in that order.
                if (is4KSupported) {
                    options.add(getString(R.string.share_im_gallery4K));
                }

                options.add(getString(R.string.share_im_galleryHD));
                options.add(getString(R.string.share_im_galleryAutomatic));

                ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1,
                        options);
                new AlertDialog.Builder(this).setAdapter(adapter1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is matched by comparing label text case-insensitively: 4K
                        // gives Gallery with false, HD gives Gallery with true, and automatic
                        // passes the result of UIUtils.isLgE450().
                        String option = options.get(which);
                        if (option.equalsIgnoreCase(getString(R.string.share_im_gallery4K))) {
                            shareViewModel.share(new Gallery(AppPickerForSharingActivity.this, false));
                        } else if (option.equalsIgnoreCase(getString(R.string.share_im_galleryHD))) {
                            shareViewModel.share(new Gallery(AppPickerForSharingActivity.this, true));
                        } else if (option.equalsIgnoreCase(getString(R.string.share_im_galleryAutomatic))) {
                            shareViewModel.share(new Gallery(AppPickerForSharingActivity.this, UIUtils.isLgE450()));
                        }
                    }
                }).show();
            } else {
                // Below API 18 no dialog is shown, and the Gallery flag is the result of
                // UIUtils.isLgE450().
                if (UIUtils.isLgE450()) {
                    shareViewModel.share(new Gallery(this, true));
                } else {
                    shareViewModel.share(new Gallery(this, false));
                }
            }
        } else {
            shareViewModel.share(new Gallery(this, false));
        }
    }

    @Override
    public void onAdViewCreated(View adView, int adType) {
    }
}
