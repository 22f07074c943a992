/*
 * Runs one share for the current frame: it renders the frame to a video or image file, uploads or
 * prepares that file through the chosen Share, waits for a resumed playground event, and then
 * hands the result to the share target. Progress, status text, error text and a busy flag go out
 * on subjects that the UI reads through the getters. The last rendered URL and the last uploaded
 * URL are kept in UrlShare holders, so a later share can skip rendering or uploading. The whole
 * chain is built in dispatchShare, and pauseShare, resumeShare and stopShare control its final
 * hand-off step through playgroundEvents.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.Event;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.imagerender.ImageRendererListener;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.RenderManager;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ShareViewModel {

    private Activity activity;

    /**
     * Set after every render (renderForShare) and after every upload for an allowed target
     * (dispatchShare). Both are null until the first share and are only ever reassigned, never
     * cleared, in this class.
     */
    private UrlShare renderedUrlShare;
    private UrlShare uploadedUrlShare;
    /**
     * PublishSubjects pass on only values emitted after a subscriber attaches, so the UI must
     * subscribe before calling share or it misses early progress and messages.
     */
    private PublishSubject<Integer> progress;
    private PublishSubject<String> statusMessages;
    private PublishSubject<Boolean> sharingState;
    private PublishSubject<String> errorMessages;
    /**
     * A BehaviorSubject replays its latest event to new subscribers. The resume sent at the start
     * of dispatchShare is therefore still seen by the hand-off filter that subscribes later, and a
     * later pause holds the hand-off until the next resume.
     */
    private BehaviorSubject<Event> playgroundEvents;
    private PPPFrameInstance frameInstance;
    private ApplicationState appState;
    /**
     * Holds only the most recent dispatch, which is the one stopShare unsubscribes.
     */
    private Subscription subscription;

    public ShareViewModel(Activity activity) {
        this.activity = activity;
        statusMessages = PublishSubject.create();
        progress = PublishSubject.create();
        sharingState = PublishSubject.create();
        // Requires the application context to be an ApplicationState, otherwise the cast throws.
        appState = ((ApplicationState) activity.getApplicationContext());
        // Read once, at construction. A null value makes share publish a session error instead of
        // rendering.
        frameInstance = appState.getFrameInstance();
        playgroundEvents = BehaviorSubject.create();
        errorMessages = PublishSubject.create();

        Timber.tag(ShareViewModel.class.getSimpleName());
    }

    public Observable<Integer> getProgress() {
        return progress.asObservable();
    }

    public Observable<String> getStatusMessages() {
        return statusMessages.asObservable();
    }

    public Observable<Boolean> getSharingState() {
        return sharingState.asObservable();
    }

    public Observable<String> getErrorMessages() {
        return errorMessages.asObservable();
    }

    public void share(final Share share) {
        // With no frame there is nothing to render. The error is published and sharingState is
        // left unchanged.
        if (frameInstance == null) {
            FlambeSDKException exception = FlambeSDKException.sessionException();
            errorMessages.onNext(exception.resolveMessage(activity));
            return;
        }

        // Reuses the cached render when an upload is also cached and this target is allowed for
        // the current unlock state. The flatMap in dispatchShare then returns the cached uploaded
        // URL instead of uploading again.
        if (renderedUrlShare != null && uploadedUrlShare != null && share.isAllowed(isUnlocked())) {
            dispatchShare(Observable.just(renderedUrlShare.renderedUrl), share);
        }
        else if (renderedUrlShare != null && renderedUrlShare.share.matchesFlags(share)) {
            dispatchShare(Observable.just(renderedUrlShare.renderedUrl), share);
        }
        else {
            // No usable cache exists, so the frame is rendered again for this share.
            Observable<String> observable = renderForShare(share);
            dispatchShare(observable, share);
        }
    }

    private Observable<String> renderForShare(final Share share) {
        // An unlocked frame (filled placeholder or music) is rendered as video, and any other
        // frame as an image.
        Observable<String> observable = isUnlocked() ? renderVideo(share) : renderImage(share);
        // Caches each rendered URL together with the share whose flags produced it, which is what
        // the matchesFlags check in share compares against next time.
        observable = observable.doOnNext(new Action1<String>() {
            @Override
            public void call(String url) {
                refreshThumbnails(url);
                renderedUrlShare = new UrlShare(url, share);
            }
        });
        return observable;
    }

    private Observable<String> renderImage(Share share) {
        statusMessages.onNext(activity.getResources().getString(R.string.rendering_photo));

        RenderManager renderManager = new RenderManager();
        ImageRenderer imageRenderer = new ImageRenderer(activity, frameInstance, share.isStandalone());
        // Each image progress value goes both to the progress stream and to a status text that
        // ends in a percent sign.
        imageRenderer.setListener(new ImageRendererListener() {
            @Override
            public void onProgress(int progressValue) {
                progress.onNext(progressValue);
                statusMessages.onNext(activity.getString(R.string.rendering_photo) + progressValue + "%");
            }
        });
        return renderManager.renderPhoto(activity, imageRenderer, share.requiresSocialLogin());
    }

    private Observable<String> renderVideo(Share share) {
        statusMessages.onNext(activity.getString(R.string.rendering_video));

        RenderManager renderManager = new RenderManager();

        final GLVideoFactory factory = new GLVideoFactory(activity, frameInstance, share.isStandalone(), share.requiresSocialLogin(), share.isSupported());
        VideoRenderer videoRenderer = new VideoRenderer(activity);

        // When no placeholder is filled but music exists, the music length sets the duration;
        // otherwise the frame duration from RenderingInfoFactory does.
        long duration = !frameInstance.hasFilledPlaceholder()
                && appState.getMediaManager().hasMusic()
                ? appState.getMediaManager().getMusic().getDuration() : RenderingInfoFactory.getFrameDuration(activity, frameInstance);
        // Clamping to at least 1 keeps the division in onProgress defined when the duration is 0
        // or negative.
        final long finalDuration = Math.max(duration, 1); // avoid dividing by zero

        videoRenderer.setListener(new IVideoRendererListener() {
            @Override
            public void onProgress(long progressMs) {
                if (progressMs == -2L) {
                    return;
                }
                // Converts elapsed time to a percentage: for example, 2500 of 10000 gives 25. A
                // value of 12000 of 10000 would give 120, which the next line caps to 100.
                long progressValue = Math.round(((double) progressMs / (double) finalDuration) * 100.0);
                // Cap progress at 100%
                progressValue = Math.min(100, progressValue);
                progress.onNext((int) progressValue);
                statusMessages.onNext(activity.getString(R.string.rendering_video) + progressValue + "%");
                Log.d(ShareViewModel.class.getSimpleName(), "Current video ms: " + progressMs);
            }

            @Override
            public void onRenderComplete() {

            }
        });

        float attachmentMax = share.getMaxSizeMb();
        // Integer division turns the duration into whole seconds before it is compared with the
        // target's size limit. With Vine's 6.5, a 5000 duration gives 5, which is below 6.5, so -1
        // is passed; a duration of 8000 gives 8, so 6.5 is kept.
        if ((finalDuration / 1000) < attachmentMax) {
            attachmentMax = -1;
        }
        // From API 18 the VideoRenderer with the listener above is used. Older devices receive the
        // progress and statusMessages subjects directly, and that listener is never attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return renderManager.renderVideo(activity, videoRenderer, share.requiresSocialLogin(), attachmentMax, factory);
        } else {
            return renderManager.renderVideoWithSubjects(activity, share.requiresSocialLogin(), attachmentMax, factory, progress, statusMessages);
        }
    }

    public boolean hasFrameInstance() {
        return frameInstance != null;
    }

    /**
     * True when a placeholder is filled or music is present. Any exception, including the
     * NullPointerException raised when frameInstance is null, is logged and treated as locked.
     */
    public boolean isUnlocked() {
        try {
            return !(!frameInstance.hasFilledPlaceholder()
                    && !appState.getMediaManager().hasMusic());
        } catch (Exception e) {
            Timber.e(ShareViewModel.class.getSimpleName(), e.getMessage());
            return false;
        }
    }

    private void dispatchShare(final Observable<String> renderingObservable, final Share share) {
        // Marks sharing as busy before subscribing. It becomes false again in onError, in
        // onCompleted, or in stopShare.
        sharingState.onNext(true);
        // Puts playgroundEvents in the resumed state, so the hand-off step runs right away unless
        // pauseShare is called first.
        playgroundEvents.onNext(Event.resume());

        subscription = AndroidObservable.bindActivity(activity, renderingObservable)
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String url) {
                        // The upload status is shown only for an allowed target that has no cached
                        // upload. Targets that are not allowed still reach the upload or prepare
                        // step, but without this message.
                        if (share.isAllowed(isUnlocked()) && uploadedUrlShare == null) {
                            statusMessages.onNext(activity.getString(R.string.uploading_to_server));
                        }
                    }
                })
                .flatMap(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(String url) {
                        // The cached uploaded URL is reused only for allowed targets. Otherwise a
                        // video is uploaded with analytics properties, or an image is prepared;
                        // both report to progress.
                        if (uploadedUrlShare != null && share.isAllowed(isUnlocked())) {
                            return Observable.just(uploadedUrlShare.uploadedUrl);
                        } else {
                            if (isUnlocked()) {
                                return share.uploadVideo(url, getMixPanelProperties(share), progress);
                            } else {
                                return share.prepareImage(url, progress);
                            }
                        }
                    }
                })
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String url) {
                        // Only uploads for allowed targets are cached, so the reuse checks in
                        // share and in the flatMap above apply to those targets alone.
                        if (share.isAllowed(isUnlocked())) {
                            uploadedUrlShare = new UrlShare(share, url);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<Share.Event>>() {
                    // Waits for the first resumed event. take(1) ensures the target's share call
                    // runs at most once per dispatch, even if resume is sent again.
                    @Override
                    public Observable<Share.Event> call(final String s) {
                        // wait until sharing is resumed before handing the result to the share target
                        return playgroundEvents
                                .asObservable()
                                .filter(new Func1<Event, Boolean>() {
                                    @Override
                                    public Boolean call(Event event) {
                                        return event.isResumed();
                                    }
                                })
                                .take(1)
                                .flatMap(new Func1<Event, Observable<Share.Event>>() {
                                    @Override
                                    public Observable<Share.Event> call(Event event) {
                                        Timber.i("Sharing to %s", share.toString());
                                        if (isUnlocked()) {
                                            return share.shareVideo(s);
                                        } else {
                                            return share.shareImage(s);
                                        }
                                    }
                                });
                    }
                })
                .subscribe(new Action1<Share.Event>() {
                    @Override
                    public void call(Share.Event event) {
                        Timber.i("%s was %s", share.getName(), event.toString());

                        // Only SHARED records the share with ApplicationState. Every other event
                        // is only logged.
                        switch (event) {
                            case SHARED:
                                ApplicationState appState = (ApplicationState) activity.getApplication();
                                appState.onShared(share.toString());
                                break;
                            default:
                                break;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, throwable.getMessage());
                        FlambeSDKException exception;
                        // Errors that are not FlambeSDKException are wrapped as a session
                        // exception with the cause, so resolveMessage always has a message to
                        // show.
                        if (throwable instanceof FlambeSDKException) {
                            exception = (FlambeSDKException) throwable;
                        } else {
                            exception = FlambeSDKException.sessionExceptionWithCause(throwable);
                        }
                        errorMessages.onNext(exception.resolveMessage(activity));
                        sharingState.onNext(false);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        Timber.i("Finished sharing %s", share.toString());
                        sharingState.onNext(false);
                    }
                });
    }

    /**
     * Creates micro, mini and full-screen thumbnails for the rendered file and keeps none of them:
     * each non-null bitmap is recycled at once. A failure is logged and does not interrupt the
     * share.
     */
    private void refreshThumbnails(String url) {
        try {
            Bitmap micro = ThumbnailUtils.createVideoThumbnail(url,
                    MediaStore.Video.Thumbnails.MICRO_KIND);
            Bitmap mini = ThumbnailUtils.createVideoThumbnail(url,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            Bitmap full = ThumbnailUtils.createVideoThumbnail(url,
                    MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

            if (micro != null) {
                micro.recycle();
            }
            if (mini != null) {
                mini.recycle();
            }
            if (full != null) {
                full.recycle();
            }
        } catch (Exception e) {
            Timber.e(e, "Refreshing thumbnails failed");
        }
    }

    /**
     * Any pause event holds a pending hand-off at the filter until resumeShare emits a resume.
     */
    public void pauseShare() {
        playgroundEvents.onNext(Event.pause());
    }

    public void resumeShare() {
        playgroundEvents.onNext(Event.resume());
    }

    public void stopShare() {
        // Sends cancel first, then unsubscribes the latest chain, then clears the busy flag, even
        // when nothing is running.
        playgroundEvents.onNext(Event.cancel());
        if (subscription != null) {
            subscription.unsubscribe();
        }
        sharingState.onNext(false);
    }

    /**
     * Visible targets can always be used. Hidden ones, such as Vine and YouTube, can be used only
     * once the frame is unlocked.
     */
    public boolean canShareVia(Share share) {
        return share.isVisible() || isUnlocked();
    }

    public Map<String, Object> getMixPanelProperties(Share share) {
        return MixPanelManager.getInstance(activity)
                .getShareProperties(activity, share.getName());
    }

    /**
     * The two constructors differ only in argument order: (Share, String) fills uploadedUrl and
     * (String, Share) fills renderedUrl. The other URL stays null.
     */
    private class UrlShare {
        String uploadedUrl;
        String renderedUrl;
        Share share;

        private UrlShare(Share share, String uploadedUrl) {
            this.share = share;
            this.uploadedUrl = uploadedUrl;
        }

        private UrlShare(String renderedUrl, Share share) {
            this.renderedUrl = renderedUrl;
            this.share = share;
        }
    }

}
