/*
 * Shares text, images or videos by handing an ACTION_SEND intent to one specific installed app.
 * Each share method builds the intent (createIntent for media, an inline text/plain intent for
 * links) and passes it with the target package to IntentSharingManager. The resulting observable
 * goes through handleShareErrors, so a missing app becomes a toast and an empty result. The public
 * package constants are reused by InstagramShare and FacebookShare.
 */
package com.cyrotro.picplaypost.manager.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.utils.StoreUtils;

import rx.Observable;
import rx.functions.Func1;

public class ExternalIntentShare extends Share {

    /**
     * Android application ids of share targets, usable as the packageN argument.
     */
    public static String instagramPackage = "com.instagram.android";
    public static String tumblrPackage = "com.tumblr";
    public static String facebookPackage = "com.facebook.katana";
    public static String youtubePackage = "com.google.android.youtube";
    public static String renrenPackage = "com.renren.xiaonei.android";
    public static String weiboPackage = "com.sina.weibo";
    public static String vkontaktePackage = "com.vkontakte.android";
    public static String odnoklassnikiPackage = "ru.ok.android";
    public static String wechatPackage = "com.tencent.mm";
    public static String qqPackage = "com.tencent.mobileqq";
    public static String linePackage = "jp.naver.line.android";
    public static String mixiPackage = "jp.mixi";
    public static String kakaoTalkPackage = "com.kakao.talk";
    public static String snapchatPackage = "com.snapchat.android";
    public static String kikPackage = "kik.android";
    public static String messengerPackage = "com.facebook.orca";
    public static String pinterestPackage = "com.pinterest";
    public static String groupMePackage = "com.groupme.android";
    public static String whatsAppPackage = "com.whatsapp";
    public static String viberPackage = "com.viber.voip";

    protected final IntentSharingManager intentSharingManager;
    /**
     * Per instance, so log lines carry the package of this share.
     */
    private final String logTag;

    /**
     * packageN selects the target app and also feeds logTag; for example, tumblrPackage gives the
     * tag ExternalShare.com.tumblr.
     */
    protected ExternalIntentShare(Activity activity, boolean shareVideo, boolean supportsSharingVideos, String packageN, String name, IntentSharingManager intentSharingManager) {
        super(activity, name, packageN, shareVideo, supportsSharingVideos);
        logTag = "ExternalShare." + packageN;
        this.intentSharingManager = intentSharingManager;
    }

    /**
     * Passes a null package, so setPackage(null) leaves the intents without a target package, and
     * the log tag is just ExternalShare.
     */
    protected ExternalIntentShare(Activity activity, boolean shareVideo, boolean supportsSharingVideos, String name, IntentSharingManager intentSharingManager) {
        super(activity, name, null, shareVideo, supportsSharingVideos);
        logTag = "ExternalShare.";
        this.intentSharingManager = intentSharingManager;
    }

    @Override
    public Observable<Event> shareText(String url, String description, boolean addPayPlayTag) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Marks this point in the task so the receiving app's activity is cleared when the task is
        // reset, for example when the user relaunches from the home screen.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setPackage(packageName);
        return handleShareErrors(intentSharingManager.shareToPackage(activity, shareIntent, packageName));
    }

    @Override
    public Observable<Event> shareVideo(String videoPath) {
        // The intent carries only the type and hashtag text; IntentSharingManager receives the
        // file path and package separately.
        Intent tumblrIntent = createIntent("video/*");
        return handleShareErrors(intentSharingManager.shareVideo(activity, videoPath, tumblrIntent, packageName));
    }

    @Override
    public Observable<Event> shareImage(String imagePath) {
        Intent intent = createIntent("image/*");
        return handleShareErrors(intentSharingManager.shareImage(activity, imagePath, intent, packageName));
    }

    @Override
    public boolean isPreferred() {
        return true;
    }

    /**
     * A NameNotFoundException becomes a logged error, a long toast and an empty observable that
     * completes with no event. The toast names this share and the value of StoreUtils.getAppName.
     * Every other error passes through unchanged.
     */
    protected Observable<Event> handleShareErrors(Observable<Event> observable) {
        return observable.onErrorResumeNext(new Func1<Throwable, Observable<Event>>() {
            @Override
            @SuppressLint("StringFormatMatches")
            public Observable<Event> call(Throwable throwable) {
                if (throwable instanceof PackageManager.NameNotFoundException) {
                    Log.e(logTag, throwable.getMessage(), throwable);
                    // error_app_not_installed is filled with name first, then the StoreUtils app
                    // name; SuppressLint silences the format-argument lint check for this call.
                    Toast.makeText(activity, String.format(activity.getString(R.string.error_app_not_installed), name, StoreUtils.getAppName(activity)), Toast.LENGTH_LONG).show();
                    return Observable.empty();
                }
                return Observable.error(throwable);
            }
        });
    }

    protected Intent createIntent(String type) {
        Intent tumblrIntent = new Intent(Intent.ACTION_SEND);
        tumblrIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        tumblrIntent.putExtra(Intent.EXTRA_TEXT, "#picplaypost");
        tumblrIntent.setType(type);
        return tumblrIntent;
    }

    /**
     * Tumblr share with shareVideo and supportsSharingVideos both false.
     */
    public static Share createTumblrShare(Activity activity, IntentSharingManager intentSharingManager) {
        return new ExternalIntentShare(activity, false, false, tumblrPackage, "Tumblr", intentSharingManager);
    }
}
