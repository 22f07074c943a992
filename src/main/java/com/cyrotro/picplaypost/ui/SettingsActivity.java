/*
 * Shows the settings screen as a list of rows and carries out the action each row stands for.
 * buildSettingsList builds the rows off the main thread, and loadSettingsList hands them to a
 * fresh adapter on the main thread. The list loads after a permission result is logged, and again
 * when the upgrades screen returns. A row click fades the row and waits 300 ms, then
 * handleItemClick switches on the clicked view's tag, read as an Integer and compared with the tag
 * constants that also serve as each ItemSetting id. The list load, log export and analytics
 * subscriptions all go into one CompositeSubscription, which onDestroy clears.
 */
package com.cyrotro.picplaypost.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.adapters.AdapterSettingsBouncyRecyclerView;
import com.cyrotro.picplaypost.databinding.ActivitySettingsBBinding;
import com.cyrotro.picplaypost.ui.anim.AnimBuilder;
import com.cyrotro.picplaypost.utils.DialogFactory;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.analytics.EasyTrackerParam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class SettingsActivity extends PPPBaseActivity {

    /**
     * Each row is identified by one of these constants, passed as its ItemSetting id and compared
     * with the clicked view's tag. As final ints with constant initializers they are compile-time
     * constants, which is what lets these instance fields serve as switch case labels in
     * handleItemClick.
     */
    private final int tagNone = 0;
    private final int tagEditWatermark = 1;
    private final int tagHelp = 2;
    private final int tagProducts = 3;
    private final int tagShare = 4;
    private final int tagAcapella = 5;
    private final int tagSquareVideo = 6;
    private final int tagTerms = 7;
    private final int tagPrivacy = 8;
    private final int tagRateUs = 9;
    private final int tagFacebook = 10;
    private final int tagInstagram = 11;
    private final int tagFeedback = 12;
    private final int tagCodecTest = 13;
    private final int tagAbout = 14;

    /**
     * Gives access to rootLayout, which receives the ad view, and recyclerView, which shows the
     * rows.
     */
    private ActivitySettingsBBinding binding;
    private CompositeSubscription subscriptions;
    /**
     * Replaced by a new instance on every list load, so it always holds the rows of the latest
     * build.
     */
    private AdapterSettingsBouncyRecyclerView adapter;
    /**
     * Shared by every row through the adapter. The action runs only after the fade and delay from
     * animateOutDelayed have finished.
     */
    private final IOnClickListener clickListener = new IOnClickListener() {
        @Override
        public void onClick(View view) {
            // delay emits on RxJava's computation scheduler, so observeOn is needed to bring the
            // view back to the main thread before handleItemClick starts activities or finishes
            // this one.
            animateOutDelayed(view)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<View>() {
                        @Override
                        public void call(View view) {
                            handleItemClick(view);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // RxJava routes an exception thrown in the onNext action to this error
                            // action. A view whose tag is null or not an Integer is therefore
                            // logged here rather than crashing.
                            Timber.e(throwable, "Settings row not handled");
                        }
                    });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView inflates the layout and returns its binding, which is the only handle to
        // rootLayout and recyclerView used below.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_b);
        // Must exist before loadSettingsList or trackEvent run, since both add to it.
        subscriptions = new CompositeSubscription();
        // The list is not built here. It appears only once loadSettingsList runs, from
        // logPermissionResult or after returning from the upgrades screen.
        requestMissingPermissions();
        // Only R.id.adView is requested, and onAdViewCreated checks for that same id before
        // inserting a view.
        super.showInterstitialAd(new int[]{R.id.adView}, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (subscriptions.isUnsubscribed()) subscriptions.unsubscribe();
    }

    @Override
    public void onDestroy() {
        // clear unsubscribes every held subscription, stopping pending list builds, exports and
        // analytics events, and leaves the composite itself usable.
        subscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void logPermissionResult(String log) {
        super.logPermissionResult(log);
        // Runs each time a permission result is logged, so this is where the first list load
        // happens. Every call builds the rows again and sets a new adapter.
        loadSettingsList();
    }

    @Override
    public void onAdViewCreated(View adView, int resId) {
        // A null view or a view for any other id is ignored.
        if (adView != null && resId == R.id.adView) {
            adView.setAlpha(0.0F);
            // Index 0 places the ad view first among rootLayout's children. It starts fully
            // transparent and fades in through alpha 0, 0.5 and 1.
            binding.rootLayout.addView(adView, 0);
            AnimBuilder.getInstance()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .addAlphaAnimator(200, 0, adView, 0.0F, 0.5f, 1.0f)
                    .play()
                    .start();
        }
    }

    /**
     * Loads the settings items and shows them in the list.
     */
    private void loadSettingsList() {
        // buildSettingsList does its work on background threads, so observeOn brings the finished
        // list back to the main thread before any view is touched.
        subscriptions.add(buildSettingsList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<AdapterSettingsBouncyRecyclerView.ItemSetting>>() {
                               @Override
                               public void call(List<AdapterSettingsBouncyRecyclerView.ItemSetting> settingList) {
                                   setupList(settingList);
                               }

                               private void setupList(List<AdapterSettingsBouncyRecyclerView.ItemSetting> settingList) {
                                   // A new adapter, layout manager and item animator are set on
                                   // each load, so the previous list is replaced outright rather
                                   // than updated.
                                   adapter = new AdapterSettingsBouncyRecyclerView(SettingsActivity.this, settingList, clickListener);
                                   LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
                                   binding.recyclerView.setLayoutManager(llm);
                                   binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
                                   binding.recyclerView.setAdapter(adapter);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   Timber.e(throwable, "Settings list not built");
                               }
                           }
                ));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Consumes the Up action by returning to the parent in this task with a custom
                // transition. Any other item falls through to the superclass.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.from_left_in, R.anim.fade_out);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            String action = data.getExtras().getString("action");
            if (action != null) {
                if (action.equals("edit_watermark")) {
                }
            }
        } else if (requestCode == 101) {
            // 101 is the request code that tagProducts passes when it opens the upgrades screen.
            // Reloading lets the watermark row appear or disappear to match the current state.
            loadSettingsList();
        }
    }

    /**
     * Creates a delay of 300 millis for the boucing animation.
     *
     * @param view The item view to execute the animation on.
     * @return Observable For the current view item
     */
    private Observable<View> animateOutDelayed(final View view) {
        // subscribeOn the main thread makes the map step start its animation on the UI thread at
        // subscribe time. The row's alpha goes 1, 0, 1, and the view reaches the subscriber only
        // after a further 300 ms, which is longer than the 200 passed to the animator.
        return Observable.just(view)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(new Func1<View, View>() {
                    @Override
                    public View call(View view) {
                        AnimBuilder.getInstance().addAlphaAnimator(200L, 0L, view, 1.0f, 0.0f, 1.0f).play().start();
                        return view;
                    }
                })
                .delay(300L, TimeUnit.MILLISECONDS);
    }

    /**
     * Executes an action based on the passed view item tag.
     *
     * @param view The view item that is clicked.
     *             {@link #animateOutDelayed(View)}
     */
    private void handleItemClick(View view) {
        Intent intent;
        // Unboxing throws if the tag is null or not an Integer. tagNone (the header row) and
        // unknown tags fall to default, so nothing happens after the fade.
        switch ((Integer) view.getTag()) {
            // Returns RESULT_OK with action set to edit_watermark to whichever activity started
            // this screen for a result, then closes this screen.
            case tagEditWatermark:
                intent = new Intent();
                intent.putExtra("action", "edit_watermark");
                setResult(RESULT_OK, intent);
                finish();
                break;
            case tagHelp:
                intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            case tagProducts:
                // onActivityResult watches for request code 101 and rebuilds the list when it sees
                // it.
                startActivityForResult(new Intent(this, InAppProductsActivity.class), 101);
                break;
            case tagShare:
                exportAndShare();
                break;
            case tagAcapella:
                /**
                 * Open in Google Play.
                 */
                trackEvent("Get Acapella App", "https://play.google.com/store/apps/details?id=com.example.acapella");
                // The same store URL is used both as the analytics action and as the VIEW target,
                // and the event is sent before the page opens.
                intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.acapella"));
                startActivity(intent);
                break;
            case tagSquareVideo:
                /**
                 * Open in Google Play.
                 */
                trackEvent("Get Square Video App", "https://play.google.com/store/apps/details?id=com.example.squarevideo");
                intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.squarevideo"));
                startActivity(intent);
                break;
            case tagTerms:
                intent = new Intent(this, TermsOfServiceActivity.class);
                startActivity(intent);
                break;
            case tagPrivacy:
                intent = new Intent(this, PrivacyPolicyActivity.class);
                startActivity(intent);
                break;
            case tagRateUs:
                UIUtils.openAppStoreListing(this);
                break;
            case tagFacebook:
                try {
                    // getPackageInfo throws when the native app package is not installed, and the
                    // catch then falls back to the web page. The app-scheme URI is used only when
                    // that package is present.
                    this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000"));
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp"));
                }
                startActivity(intent);
                break;
            case tagInstagram:
                // Opens the web URL directly, with no installed-app check.
                Uri uri = Uri.parse("http://instagram.com/sampleapp");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case tagFeedback:
                // Passes null as the log path, the same value exportAndShare ends up passing when
                // no log file was produced.
                UIUtils.sendFeedbackEmail(this, null);
                break;
            case tagCodecTest:
                intent = new Intent(this, CodecTestActivity.class);
                startActivity(intent);
                break;
            case tagAbout:
                intent = new Intent(this, AboutThisVersion.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog asking to export the logs and shares the exported log file.
     */
    private void exportAndShare() {
        // The dialog emits the label of the button the user chose. For OK, the chain shows a
        // progress dialog, waits 1000 ms, zips the log on a new thread, and then opens the
        // feedback email on the main thread.
        Observable<String> observable = DialogFactory.createDialog(new DialogFactory.Param(this)
                .setTitle(getResources().getString(R.string.export_t))
                .setMessage(getResources().getString(R.string.export_m)));
        subscriptions.add(observable.subscribeOn(AndroidSchedulers.mainThread())
                .concatMap(new Func1<String, Observable<Pair<ProgressDialog, String>>>() {
                    @Override
                    public Observable<Pair<ProgressDialog, String>> call(String action) {
                        return prepareDialog(action);
                    }

                    private Observable<Pair<ProgressDialog, String>> prepareDialog(String action) {
                        // Only a label equal to OK (ignoring case) starts an export. Any other
                        // choice passes a pair of nulls, which later becomes a null path for
                        // sendFeedbackEmail.
                        if (action.equalsIgnoreCase(getResources().getString(R.string.ok))) {
                            ProgressDialog dialog = new ProgressDialog(SettingsActivity.this);
                            dialog.setMessage(getResources().getString(R.string.exporting_log_t));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.show();
                            // The dialog travels down the chain inside the pair so that the
                            // background step can dismiss it.
                            return Observable.just(new Pair(dialog, action));
                        }
                        return Observable.just(new Pair(null, null));
                    }
                })
                .delay(1000L, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.newThread())
                .map(new Func1<Pair<ProgressDialog, String>, String>() {
                    @Override
                    public String call(Pair<ProgressDialog, String> dialog) {
                        return resolveLogPath(dialog);
                    }

                    // Runs on a new thread after the 1000 ms delay, which applies to both
                    // branches, so even a declined export waits a second before the email step.
                    // With no dialog it returns the empty string. Otherwise it returns the zip
                    // file's absolute path, or the empty string when zipLogFile returns null. The
                    // finally dismisses the progress dialog even if zipping throws, and in that
                    // case the error goes to the logging action instead of the email.
                    private String resolveLogPath(Pair<ProgressDialog, String> dialog) {
                        String logPath = "";
                        if (dialog.first == null) return logPath;
                        try {
                            File file = UIUtils.zipLogFile(SettingsActivity.this);
                            if (file != null) logPath = file.getAbsolutePath();
                        } finally {
                            dialog.first.dismiss();
                        }
                        return logPath;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String log) {
                        sendFeedback(log);
                    }

                    private void sendFeedback(String log) {
                        // Both null and empty collapse to null, so sendFeedbackEmail gets either a
                        // real path or null.
                        String path = log == null ? null : log.isEmpty() ? null : log;
                        UIUtils.sendFeedbackEmail(SettingsActivity.this, path);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Sharing the logs failed");
                    }
                }));
    }

    /**
     * Sends an analytics event.
     *
     * @param category The first event value.
     * @param action   The second event value.
     */
    private void trackEvent(String category, String action) {
        // setEvent receives the screen's simple class name followed by the category and action.
        // The base trackEvent returns a subscription, which is kept here so that onDestroy can
        // cancel it.
        EasyTrackerParam etp = new EasyTrackerParam(this);
        etp = etp.setEvent(SettingsActivity.class.getSimpleName(), category, action);
        subscriptions.add(trackEvent(etp));
    }

    /**
     * Builds a list of items which will be shown on the binding.
     * Note: the "Add watermark" item is only shown when pro editing
     * or a personal watermark is available.
     *
     * @return List of ItemSetting that will be displayed on the binding
     */
    private Observable<List<AdapterSettingsBouncyRecyclerView.ItemSetting>> buildSettingsList() {
        // defer runs the version lookup and the list building at subscribe time. Each call to
        // loadSettingsList therefore re-reads the pro editing and watermark state.
        return Observable.defer(new Func0<Observable<List<AdapterSettingsBouncyRecyclerView.ItemSetting>>>() {
            @Override
            public Observable<List<AdapterSettingsBouncyRecyclerView.ItemSetting>> call() {
                return loadSettings();
            }

            private Observable<List<AdapterSettingsBouncyRecyclerView.ItemSetting>> loadSettings() {
                // This fallback is shown when the package lookup fails. The lookup runs on the
                // subscribing thread inside defer, while only the list building below runs on the
                // new thread.
                String versionName = "0.0";
                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Timber.e(SettingsActivity.class.getSimpleName(), e.getMessage());
                }
                // String.format fills app_v's placeholder with the version, for example "0.0"
                // after a failed lookup. just receives the already formatted text, so formatting
                // also happens before subscribeOn takes effect.
                return Observable.just(String.format(getText(R.string.app_v).toString(), versionName))
                        .subscribeOn(Schedulers.newThread())
                        .map(new Func1<String, List<AdapterSettingsBouncyRecyclerView.ItemSetting>>() {
                            @Override
                            public List<AdapterSettingsBouncyRecyclerView.ItemSetting> call(String versionName) {
                                return createSettingsList(versionName);
                            }

                            /**
                             * Generates a new list of objects wrapped in ItemSetting.
                             *
                             * @param versionName String that will be display on the UI
                             * @return List of ItemSetting that will be displayed on the binding
                             */
                            private List<AdapterSettingsBouncyRecyclerView.ItemSetting> createSettingsList(String versionName){
                                // Array order is display order. The first row, tagNone, is the
                                // only one built with the version string and the larger icon, and
                                // clicking it does nothing.
                                AdapterSettingsBouncyRecyclerView.ItemSetting[] itemSettings = new AdapterSettingsBouncyRecyclerView.ItemSetting[]{
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagNone, getResources().getString(cyrotro.flambesdk.R.string.app_name), versionName, R.drawable.ic_flambe_grey600_48dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagEditWatermark, getResources().getString(R.string.add_watermark), R.drawable.ic_stamp_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagHelp, getResources().getString(R.string.help), R.drawable.ic_help_circle_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagProducts, getResources().getString(R.string.upgrades), R.drawable.ic_shopping_cart_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagShare, getResources().getString(R.string.share_logs), R.drawable.ic_share_variant_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagAcapella, getResources().getString(R.string.app_acapella), R.drawable.ic_play_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagTerms, getResources().getString(R.string.terms_of_service), R.drawable.ic_format_list_bulleted_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagPrivacy, getResources().getString(R.string.privacy), R.drawable.ic_fingerprint_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagRateUs, getResources().getString(R.string.rate_t), R.drawable.ic_star_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagFacebook, getResources().getString(R.string.connect_facebook), R.drawable.ic_facebook_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagInstagram, getResources().getString(R.string.connect_instagram), R.drawable.ic_instagram_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagFeedback, getResources().getString(R.string.send_feedback), R.drawable.ic_information_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagCodecTest, getResources().getString(R.string.codec_test), R.drawable.ic_check_circle_grey600_18dp),
                                        new AdapterSettingsBouncyRecyclerView.ItemSetting(tagAbout, getResources().getString(R.string.about), R.drawable.ic_book_open_page_variant_grey600_18dp),
                                };

                                // Check added watermark.
                                boolean showPersonalWatermark = isProEditing() || hasPersonalWatermark() ? true : false;

                                // Build a new list of items to display on SettingsActivity
                                List<AdapterSettingsBouncyRecyclerView.ItemSetting> settingList = new ArrayList<>();
                                for (AdapterSettingsBouncyRecyclerView.ItemSetting itemSetting : itemSettings) {
                                    // Every row is kept except tagEditWatermark, which also needs
                                    // showPersonalWatermark. With neither pro editing nor a
                                    // personal watermark, the 14 entries become 13 and the rest
                                    // keep their order.
                                    if (itemSetting.getId() != tagEditWatermark || showPersonalWatermark)
                                        settingList.add(itemSetting);
                                }
                                return settingList;
                            }
                        });
            }
        });
    }
}
