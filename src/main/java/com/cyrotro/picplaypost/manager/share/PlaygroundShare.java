/*
 * Base for share targets that post through the Playground service after logging in with a given
 * SocialService. Video upload is a chain: createThumbnail writes a PNG frame to the cache
 * directory, that file and the video are wrapped in a VideoUpload with the caller's metadata,
 * playground.login yields a Session, session.upload sends it while reporting to the progress
 * subject, and extractPaths maps the resulting FlambeVideo to its page URL. Image preparation only
 * logs in and passes the path through. Subclasses supply shareText and shareImage.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.playground.video.VideoUpload;
import com.cyrotro.flambesdk.social.SocialService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public abstract class PlaygroundShare extends Share {
    /**
     * Both fields are read only when a login is requested, and a login is requested on every
     * upload and every image preparation.
     */
    private Playground playground;
    private SocialService socialService;
    
    public PlaygroundShare(Activity activity, String name, SocialService socialService, Playground playground) {
        super(activity, name, false, false);

        this.playground = playground;
        this.socialService = socialService;
    }

    @Override
    public Observable<Event> shareVideo(String text) {
        // Video sharing is delegated to shareText with the given text, an empty link and showUI
        // true.
        return shareText(text, "", true);
    }

    @Override
    public Observable<String> uploadVideo(final String path, final Map<String, Object> metadata, final PublishSubject<Integer> progress) {
        return extractPaths(
            createThumbnail(path)
                .map(new Func1<File, VideoUpload>() {
                    @Override
                    public VideoUpload call(File thumbnail) {
                        File videoFile = new File(path);

                        // The video is always sent as video/mp4 and the thumbnail as image/png,
                        // which matches the PNG written by createThumbnail.
                        return new VideoUpload(metadata, "video/mp4", "image/png", thumbnail, videoFile);
                    }
                })
                .flatMap(new Func1<VideoUpload, Observable<FlambeVideo>>() {
                    @Override
                    public Observable<FlambeVideo> call(final VideoUpload upload) {
                        return playground.login(activity, socialService)
                            .flatMap(new Func1<Playground.Session, Observable<FlambeVideo>>() {
                                @Override
                                public Observable<FlambeVideo> call(Playground.Session session) {
                                    return session.upload(upload, progress);
                                }
                            });
                    }
                })
        );
    }

    /**
     * Protected, so subclasses may override the mapping; the default emits the page URL of each
     * uploaded video.
     */
    protected Observable<String> extractPaths(Observable<FlambeVideo> uploads) {
        return uploads.map(new Func1<FlambeVideo, String>() {
            @Override
            public String call(FlambeVideo flambeVideo) {
                return flambeVideo.getPage().getUrl();
            }
        });
    }

    @Override
    public Observable<String> prepareImage(final String path, final PublishSubject<Integer> progress) {
        // The session is discarded and the path is emitted unchanged, so the only effect is that a
        // login error stops the chain.
        return playground.login(activity, socialService)
            .map(new Func1<Playground.Session, String>() {
                @Override
                public String call(Playground.Session session) {
                    return path;
                }
            });
    }

    private Observable<File> createThumbnail(final String path) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriberNotConsumable) {
                final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

                FileOutputStream out = null;
                try {
                    // The temp file sits in the app cache directory and is marked for deletion at
                    // JVM exit; for PNG the quality value 100 has no effect because the format is
                    // lossless.
                    File thumbnail = File.createTempFile("thumbnail", ".png", activity.getCacheDir());
                    thumbnail.deleteOnExit();

                    out = new FileOutputStream(thumbnail);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                    subscriberNotConsumable.onNext(thumbnail);
                    subscriberNotConsumable.onCompleted();
                } catch (FileNotFoundException e) {
                    subscriberNotConsumable.onError(e);
                } catch (IOException e) {
                    subscriberNotConsumable.onError(e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            subscriberNotConsumable.onError(e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean isAllowed(boolean duetVideo) {
        // Returns the flag it is given, so these targets are allowed only for duet videos, while
        // Share's default allows none.
        return duetVideo;
    }
}
