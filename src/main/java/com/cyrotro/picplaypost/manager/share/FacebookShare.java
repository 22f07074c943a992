/*
 * Shares links and photos to Facebook through the Facebook SDK, with fallbacks when the native
 * share dialog is unavailable. Each share call replaces eventSubject and opens one of three
 * things: a native FacebookDialog tracked by UiLifecycleHelper, a web feed dialog for links, or a
 * system chooser for images. The outcome later reaches the subject through onActivityResult or the
 * feed dialog listener. The hosting activity must forward onActivityResult and its lifecycle
 * callbacks here.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.picplaypost.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Dialog results arrive through onActivityResult and are pushed into eventSubject; callers
 * receive that subject as an observable.
 */
public class FacebookShare extends PlaygroundShare {

    /**
     * Keeps the pending native dialog call across activity recreation; created with no session
     * status callback.
     */
    private UiLifecycleHelper lifecycleHelper;
    /**
     * A PublishSubject delivers only to current subscribers, so callers must subscribe to the
     * returned observable before the dialog result comes back.
     */
    private PublishSubject<Event> eventSubject;

    /**
     * savedInstanceState lets the helper restore a dialog call that was pending before recreation;
     * packageName is set to the Facebook app id after super returns.
     */
    public FacebookShare(Activity activity, Bundle savedInstanceState, Playground playground) {
        super(activity, "Facebook", SocialService.FACEBOOK, playground);
        lifecycleHelper = new UiLifecycleHelper(activity, null);

        lifecycleHelper.onCreate(savedInstanceState);
        eventSubject = PublishSubject.create();
        packageName = ExternalIntentShare.facebookPackage;
        Timber.tag("FacebookShare");
    }

    @Override
    public Observable<Event> shareText(String url, String description, boolean addPayPlayTag) {
        // Completes the previous subject so its subscribers are released, then creates a fresh one
        // for this share; shareImage does the same.
        eventSubject.onCompleted();
        eventSubject = PublishSubject.create();
        // The native share dialog is used only when the installed Facebook app can present it;
        // otherwise the web feed dialog runs on the active session.
        if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
                    .setLink(url)
                    .build();
            // present launches the Facebook app; tracking the call lets the helper match its
            // result in onActivityResult.
            lifecycleHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            shareLinkDialog(url);
        }
        return eventSubject.asObservable();
    }

    @Override
    public Observable<Event> shareImage(String imagePath) {
        eventSubject.onCompleted();
        eventSubject = PublishSubject.create();
        // When native photo sharing is unavailable, falls back to a generic chooser whose result
        // comes back under request code 4.
        if (FacebookDialog.canPresentShareDialog(activity,
                FacebookDialog.ShareDialogFeature.PHOTOS)) {
            // Publish to facebook.
            List<File> photo = Arrays.asList(new File(imagePath));
            FacebookDialog shareDialog = new FacebookDialog.PhotoShareDialogBuilder(activity)
                    .addPhotoFiles(photo)
                    .build();
            lifecycleHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            createThumbnail(imagePath);
        }
        return eventSubject.asObservable();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is the fallback share chooser.
        if (requestCode == 4) {
            // Any result code other than RESULT_OK, such as a back press out of the chooser, is
            // emitted as CANCELED.
            if (resultCode == Activity.RESULT_OK) {
                eventSubject.onNext(Event.SHARED);
                eventSubject.onCompleted();
            } else {
                eventSubject.onNext(Event.CANCELED);
                eventSubject.onCompleted();
            }
        } else {
            // Other request codes are treated as native dialog results, which the helper reports
            // through this callback.
            lifecycleHelper.onActivityResult(requestCode, resultCode, data,
                    new FacebookDialog.Callback() {
                        @Override
                        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                            eventSubject.onError(error);
                        }

                        @Override
                        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                            eventSubject.onNext(Event.SHARED);
                            eventSubject.onCompleted();
                        }
                    });
        }
    }

    /**
     * Lifecycle forwards: the activity must call these so the helper can keep and restore the
     * pending dialog call.
     */
    @Override
    public void onResume() {
        lifecycleHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        lifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        lifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        lifecycleHelper.onDestroy();
    }

    /**
     * Builds an image ACTION_SEND with a file Uri and the Facebook application id extra, then
     * shows it in a system chooser.
     */
    private void createThumbnail(String imagePath) {
        Uri image_uri = Uri.fromFile(new File(imagePath));
        // The app_id string resource supplies the application id put in the extras below.
        String APP_ID = activity.getString(R.string.app_id);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, image_uri);
        shareIntent.putExtra("com.facebook.platform.extra.APPLICATION_ID", APP_ID);
        shareIntent.putExtra("com.facebook.platform.extra.APPLICATION_ID", APP_ID);

        // Request code 4 must stay in step with the check in onActivityResult.
        activity.startActivityForResult(Intent.createChooser(shareIntent, "Share"),
                4);
    }

    private void shareLinkDialog(String url) {
        Bundle params = new Bundle();
        params.putString("link", url);
        // Builds the web feed dialog on the current active Facebook session, with the link as its
        // only parameter.
        WebDialog fd = new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // No error plus a post_id is SHARED, and no error without one is CANCELED.
                        // A cancel exception is also CANCELED, and any other error goes to
                        // onError.
                        if (error == null) {
                            // A post id in the result means the story was published.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                eventSubject.onNext(Event.SHARED);
                                eventSubject.onCompleted();
                            } else {
                                eventSubject.onNext(Event.CANCELED);
                                eventSubject.onCompleted();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            eventSubject.onNext(Event.CANCELED);
                            eventSubject.onCompleted();
                        } else {
                            eventSubject.onError(error);
                        }
                    }
                })
                .build();
        fd.show();
    }

    @Override
    public boolean isPreferred() {
        return true;
    }
}
