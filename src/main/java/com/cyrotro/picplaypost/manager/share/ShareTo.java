/*
 * Launches Android share choosers for text, an image file or a video file. Each share is wrapped
 * in a deferred RxJava Observable that emits a single Event. Nothing happens until a caller
 * subscribes. Then the captured Bucket passes through map steps that build an ACTION_SEND intent
 * limited to the inherited targetPackage and start a chooser from the inherited activity. Any
 * exception along the way becomes Event.CANCELED instead of an error, so subscribers see only
 * SHARED or CANCELED. The image and video paths also record targetPackage as the last shared
 * package on the ApplicationState application object.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;

import java.io.File;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public class ShareTo extends Share {

    /**
     * Passes the builder's values to the Share superclass. The constructor can read the builder's
     * private fields because the builder is nested in this class. The builder has no setter for
     * quietFlag, so from here it always arrives as false.
     */
    public ShareTo(ConstrucParamForShareTo c) {
        super(c.activity, c.text, c.subject, c.quietFlag, c.chooserFlag, c.resolution);
    }

    @Override
    public Observable<Event> shareText(String text, String subject, boolean flag) {
        // Only the text reaches the intent below; subject and flag are stored in the Bucket, but
        // shareBucket does not read them.
        final Bucket bucket = new Bucket().setText(text).setSubject(subject).setFlag(flag);

        // Because of defer, the intent is built and the chooser started once per subscription, not
        // when shareText is called.
        return Observable.defer(new Func0<Observable<Event>>() {

            public Observable<Event> call() {
                return build();
            }

            public Observable<Event> build() {
                return Observable.just(bucket)
                        .map(new Func1<Bucket, Event>() {
                            @Override
                            public Event call(Bucket bucket) {
                                return shareBucket(bucket);
                            }
                            
                            private Event shareBucket(Bucket b) {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                // Marks the launched activity to be cleared from the task when the
                                // task is reset, so reopening the app from the launcher does not
                                // land back in the share target.
                                share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, b.text);
                                // Limits resolution to targetPackage, so the chooser offers only
                                // that package's matching activities.
                                share.setPackage(targetPackage);
                                activity.startActivity(Intent.createChooser(share, "Select Application"));
                                return Event.SHARED;
                            }
                        })
                        .onErrorReturn(new Func1<Throwable, Event>() {
                            @Override
                            public Event call(Throwable throwable) {
                                // Every throwable maps to CANCELED, so subscribers cannot tell a
                                // failure from a cancel.
                                return toCanceled(throwable);
                            }
                            
                            private Event toCanceled(Throwable t) {
                                return Event.CANCELED;
                            }
                        });

            }
        });
    }

    @Override
    public Observable<Event> shareVideo(String s) { // video
        // Same deferred shape as shareText. The extra flatMap step shows a toast before the intent
        // is built.
        final Bucket bucket = new Bucket().setFilePath(s);

        return Observable.defer(new Func0<Observable<Event>>() {

            public Observable<Event> call() {
                return build();
            }

            public Observable<Event> build() {
                return Observable.just(bucket)
                        .flatMap(new Func1<Bucket, Observable<Bucket>>() {
                            @Override
                            public Observable<Bucket> call(Bucket bucket) {
                                return notifyShared(bucket);
                            }

                            // Passes the bucket through unchanged. A Toast needs a thread with a
                            // Looper, so this chain has to be subscribed where one exists, since
                            // no scheduler is set here.
                            private Observable<Bucket> notifyShared(Bucket b) {
                                // In quiet mode the toast is the only visible feedback.
                                // shareBucket below skips the chooser but still records the
                                // package and returns SHARED.
                                if (isQuiet()) {
                                    Toast.makeText(activity, "Shared to " + targetName, Toast.LENGTH_SHORT).show();
                                }
                                return Observable.just(b);
                            }
                        } )
                        .map(new Func1<Bucket, Event>() {
                            @Override
                            public Event call(Bucket b) {
                                return shareBucket(b);
                            }

                            private Event shareBucket(Bucket b) {
                                ((ApplicationState)activity.getApplication()).setLastSharedPackage(targetPackage);

                                if (!isQuiet()) {
                                    File imgFile = new File(b.filePath);
                                    String packageName = activity.getPackageName();
                                    // The authority is the app's package name, so a FileProvider
                                    // must be declared under exactly that authority with paths
                                    // covering this file. Otherwise getUriForFile throws
                                    // IllegalArgumentException, which onErrorReturn turns into
                                    // CANCELED.
                                    Uri photoURI = FileProvider.getUriForFile(activity, packageName, imgFile);
                                    // Action, MIME type, stream URI and target package are set on
                                    // the intent that ShareCompat's builder produces.
                                    Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                                            .getIntent().setAction(Intent.ACTION_SEND)
                                            .setType("video/*")
                                            .putExtra(Intent.EXTRA_STREAM, photoURI)
                                            .setPackage(targetPackage);
                                    activity.startActivity(Intent.createChooser(shareIntent, "Select Application"));
                                }
                                return Event.SHARED;
                            }
                        })
                        .onErrorReturn(new Func1<Throwable, Event>() {
                            @Override
                            public Event call(Throwable throwable) {
                                return toCanceled(throwable);
                            }

                            private Event toCanceled(Throwable t) {
                                return Event.CANCELED;
                            }
                        });

            }
        });
    }



    @Override
    public Observable<Event> shareImage(String s) { // image
        final Bucket bucket = new Bucket().setFilePath(s);

        return Observable.defer(new Func0<Observable<Event>>() {

            public Observable<Event> call() {
                return build();
            }

            public Observable<Event> build() {
               return Observable.just(bucket)
                        .map(new Func1<Bucket, Event>() {
                            @Override
                            public Event call(Bucket b) {
                                return shareBucket(b);
                            }

                            private Event shareBucket(Bucket b) {
                                ((ApplicationState)activity.getApplication()).setLastSharedPackage(targetPackage);

                                // A missing file or a path outside the provider's configured roots
                                // makes the next call throw, which is reported as CANCELED.
                                File imgFile = new File(b.filePath);

                                String packageName = activity.getPackageName();
                                Uri photoURI = FileProvider.getUriForFile(activity, packageName, imgFile);
                                Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                                        .getIntent().setAction(Intent.ACTION_SEND)
                                        .setType("image/*")
                                        .putExtra(Intent.EXTRA_STREAM, photoURI)
                                        .setPackage(targetPackage);
                                activity.startActivity(Intent.createChooser(shareIntent, "Select Application"));
                                return Event.SHARED;
                            }
                        })
                        .onErrorReturn(new Func1<Throwable, Event>() {
                            @Override
                            public Event call(Throwable throwable) {
                                return toCanceled(throwable);
                            }

                            private Event toCanceled(Throwable t) {
                                return Event.CANCELED;
                            }
                        });

            }
        });
    }

    /**
     * A mutable holder captured by the deferred pipeline. Each share call creates one, so repeated
     * subscriptions to the same Observable reuse the same values.
     */
    private static class Bucket {
        boolean flag;
        String subject;
        String text;
        String filePath;

        public Bucket setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }
        public Bucket setFlag(boolean flag) {
            this.flag = flag;
            return this;
        }
        public Bucket setText(String text) {
            this.text = text;
            return this;
        }
        public Bucket setSubject(String subject) {
            this.subject = subject;
            return this;
        }
    }


    /**
     * Fluent builder for the ShareTo constructor. activity starts as null, text and subject start
     * empty, and both flags start false.
     */
    public static class ConstrucParamForShareTo {
        private Activity activity = null;
        private String text = "", subject = "";
        private boolean chooserFlag = false, quietFlag = false;
        private VideoUtils.VIDEORESOLUTION resolution;

        public ConstrucParamForShareTo() {}

        public ConstrucParamForShareTo setResolution(VideoUtils.VIDEORESOLUTION resolution) {
            // On low-end devices the requested resolution is replaced by P480. If setResolution is
            // never called, resolution stays null.
            this.resolution = UIUtils.isLowEndDevice() ? VideoUtils.VIDEORESOLUTION.P480 : resolution;
            return this;
        }
        public ConstrucParamForShareTo setChooserFlag(boolean chooserFlag) {
            this.chooserFlag = chooserFlag;
            return this;
        }
        public ConstrucParamForShareTo setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }
        public ConstrucParamForShareTo setText(String text) {
            this.text = text;
            return this;
        }
        public ConstrucParamForShareTo setSubject(String subject) {
            this.subject = subject;
            return this;
        }
    }
}
