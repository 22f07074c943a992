/*
 * Loads picked media into a placeholder cell and records it in the shared media cache. Video Uris
 * go through probeMedia: the file is used directly if a frame can be read from it, otherwise
 * FFMpeg converts it first. Either way, loadVideoInfo reads the video's info and validateVideo
 * checks it and stores it in applicationState, then the trimmer screen opens. importMedia trims
 * the clip, and finishImport puts the trimmed file and its first frame into the cell. importUri
 * handles photos, and convertGifToVideo turns a GIF into a moving clip through the same import and
 * finish steps.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.ui.VideoTrimmerActivity;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.MimeTypeUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class LoadManager {


    /**
     * ffmpegManager converts files with no readable frame, importManager does the import, trim,
     * orientation and GIF work, and applicationState holds the validated video info, the trimmer
     * state and the media cache.
     */
    private FFMpegManager ffmpegManager;
    private ImportManager importManager;
    private ApplicationState applicationState;

    public LoadManager(ApplicationState applicationState, FFMpegManager ffmpegManager,
                       ImportManager importManager) {
        this.ffmpegManager = ffmpegManager;
        this.importManager = importManager;
        this.applicationState = applicationState;

        Timber.tag("LoadManager");
    }


    /**
     * Trims the clip described by importInfo, then finishImport places the result in the instance
     * as a non-moving clip; the observable emits nothing and only completes or errors, and
     * progressSubject receives the import manager's progress.
     */
    public Observable<Object> importMedia(final Context context, final ImportVideoInfo importInfo,
                                          final PPPPlaceholderInstance instance,
                                          final PublishSubject<Integer> progressSubject) {
        // From API 18 the importAndTrimVideo route is used, and older devices take the legacy one;
        // both feed the same finishImport step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return importManager.importAndTrimVideo(context, importInfo, false, progressSubject)
                    .flatMap(new Func1<String, Observable<?>>() {
                        @Override
                        public Observable<Object> call(final String trimmedPath) {
                            return finishImport(context, trimmedPath, false, importInfo, instance);
                        }
                    });
        } else {
            return importManager.importAndTrimVideoLegacy(context, importInfo, false, progressSubject)
                    .flatMap(new Func1<String, Observable<?>>() {
                        @Override
                        public Observable<Object> call(final String trimmedPath) {
                            return finishImport(context, trimmedPath, false, importInfo, instance);
                        }
                    });
        }
    }

    /**
     * Validation stores the video info in applicationState as a side effect, and only after that
     * does the trimmer start; the intent carries no extras, so the info reaches the trimmer only
     * through that shared state.
     */
    public Observable<Object> loadMedia(final Context context, Uri imageUri, PPPPlaceholderInstance instance) throws IOException {
        return probeMedia(context, imageUri, false, instance)
                .flatMap(new Func1<ImportVideoInfo, Observable<?>>() {
                    @Override
                    public Observable<?> call(ImportVideoInfo processedUri) {
                        return openTrimmer(context);
                    }
                });
    }


    /**
     * Photo route: importManager emits the path of an orientation-corrected copy, which is decoded
     * and put into the cell with no video info, so putMedia builds a photo item with the file's
     * rotation; the corrected path is what gets emitted.
     */
    public Observable<Object> importUri(final Context context, Uri originalImageUri,
                                        final PPPPlaceholderInstance instance) {
        return importManager.correctImageOrientation(context, originalImageUri)
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String newUri) {
                        if (!putMedia(instance, newUri, BitmapFactory.decodeFile(newUri), null, false)) {
                            // A throw inside doOnNext becomes onError for the subscriber and skips
                            // the refresh flag and tracking below.
                            throw new IllegalStateException("Image file can't be decoded: " + newUri);
                        }
                        instance.setNeedsRefresh(false);
                        MixPanelManager.getInstance(context).trackImageImported(context);
                    }
                }).map(new Func1<String, Object>() {
                    @Override
                    public Object call(String importedUri) {
                        return importedUri;
                    }
                });
    }

    /**
     * GIF route: the mp4 produced by the conversion is loaded with isGif true, so the 2-second
     * minimum is skipped, and importGifVideo then trims and finishes it as a moving clip.
     */
    public Observable<Object> convertGifToVideo(final Context context, Uri gifUri, final PPPPlaceholderInstance instance,
                                                final PublishSubject<Integer> progressSubject) {

        Timber.i("Starting to convert GIF to video for %s", gifUri);
        // The output path depends only on the layer, so each layer has a single GIF conversion
        // target.
        String gifPath = ImageFileUtils.getGifToMp4Path(instance.getLayer());
        File gifFile = new File(gifPath);
        return importManager.convertGifToVideo(context, gifFile, gifUri, progressSubject)
                .flatMap(new Func1<Uri, Observable<?>>() {
                    @Override
                    public Observable<?> call(final Uri mp4Uri) {
                        Timber.i("Converted GIF to file %s", mp4Uri);
                        return loadVideoInfo(context, mp4Uri, true)
                                .flatMap(new Func1<ImportVideoInfo, Observable<?>>() {
                                    @Override
                                    public Observable<?> call(ImportVideoInfo videoInfo) {
                                        return importGifVideo(context, videoInfo, instance, progressSubject);
                                    }
                                });
                    }
                });
    }

    /**
     * Starts VideoTrimmerActivity and completes without emitting; subscribeOn makes startActivity
     * run on the main thread whatever thread subscribes.
     */
    private Observable<Object> openTrimmer(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {

                Intent trimmerIntent = new Intent(context,
                        VideoTrimmerActivity.class);
                context.startActivity(trimmerIntent);
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The frame check runs when probeMedia is called, not on subscription. NoFrameFoundException
     * selects the FFMpeg route, and an IOException passes to the caller.
     */
    private Observable<ImportVideoInfo> probeMedia(final Context context, final Uri uri,
                                                   final boolean isGif, PPPPlaceholderInstance instance) throws IOException {
        Timber.i("Loading media: %s", uri);
        try {
            VideoUtils.canReadFrame(context, uri);
            return loadVideoInfo(context, uri, isGif);
        } catch (VideoUtils.NoFrameFoundException nex) {
            Timber.i("Loading media using FFMpeg");
            return loadWithFfmpeg(context, uri, isGif, instance);
        }
    }

    private Observable<ImportVideoInfo> loadWithFfmpeg(final Context context, Uri uri,
                                                       final boolean isGif, final PPPPlaceholderInstance instance){
        // The converted mp4, not the original Uri, is what gets validated and recorded in the
        // video info.
        String mp4Path = ImageFileUtils.getConvertedMp4Path(instance.getLayer());
        File mp4File = new File(mp4Path);

        return ffmpegManager.convertVideo(context, uri, mp4File).flatMap(new Func1<Uri, Observable<ImportVideoInfo>>() {
            @Override
            public Observable<ImportVideoInfo> call(Uri convertedUri) {
                return loadVideoInfo(context, convertedUri, isGif);
            }
        });
    }

    private Observable<ImportVideoInfo> loadVideoInfo(final Context context, final Uri uri, final boolean isGif) {
        return importManager.importVideo(context, uri)
                .flatMap(new Func1<ImportVideoInfo, Observable<ImportVideoInfo>>() {
                    @Override public Observable<ImportVideoInfo> call(ImportVideoInfo importVideoInfo) {
                        Timber.i("Processed Video Uri %s into %s", uri, importVideoInfo);
                        // The source uri goes into validation because the audio check reads it and
                        // a passing info records it as its video Uri.
                        return validateVideo(context, importVideoInfo, isGif, uri);
                    }
                });
    }

    /**
     * Checks run in order: supported audio, then a codec, then length, and the first failure ends
     * with a MediaLoadingException. For example, a 1500 ms non-GIF clip fails with
     * import_video_not_long_enough, while a 1500 ms GIF clip passes.
     */
    private Observable<ImportVideoInfo> validateVideo(final Context context,
                                                      final ImportVideoInfo info,
                                                      final boolean isGif, final Uri uri) {
        return Observable.create(new Observable.OnSubscribe<ImportVideoInfo>() {
            @Override public void call(Subscriber<? super ImportVideoInfo> subscriber) {
                if (!MimeTypeUtils.hasOnlySupportedAudio(context, uri)) {
                    Timber.e("Unsupported MIME type for %s", info);
                    subscriber.onError(new MediaLoadingException("Mime type not supported for type: " + info.getMimeType(),
                            R.string.import_mime_not_supported));
                } else if (info.getBestCodec() == null) {
                    Timber.e("Unsupported codec type for %s", info);
                    subscriber.onError(new MediaLoadingException("No Codec found", R.string.import_no_codec_found));
                } else if (!isGif && info.getDurationMs() < 2000) {
                    Timber.e("Imported video less than 2 seconds for %s", info);
                    subscriber.onError(new MediaLoadingException("Imported video less than 2 seconds", R.string.import_video_not_long_enough));
                } else {
                    // For FFMpeg-converted files this is the converted mp4, which firstFrame later
                    // reads.
                    info.setVideoUri(uri);
                    subscriber.onNext(info);
                    subscriber.onCompleted();
                }
            }
        }).doOnNext(new Action1<ImportVideoInfo>() {
            @Override public void call(ImportVideoInfo result) {
                applicationState.setImportVideoInfo(result);
                Timber.i("Setting current videoInfo videoURI to %s", uri);
            }
        });
    }

    /**
     * The whole GIF is kept by setting the trim end to its full duration. The trimmer state
     * becomes importing when this method is called, and finishImport moves it to imported after a
     * successful put.
     */
    private Observable<Object> importGifVideo(final Context context, final ImportVideoInfo info,
                                              final PPPPlaceholderInstance instance,
                                              final PublishSubject<Integer> progressSubject) {
        info.setTrimEndMs(info.getDurationMs());

        applicationState.setTrimmerState(VideoTrimmerActivity.STATE_IMPORTING);
        return importManager.importAndTrimVideo(context, info, true, progressSubject)
                .flatMap(new Func1<String, Observable<Object>>() {
                    @Override
                    public Observable<Object> call(String filePath) {
                        Timber.i("Imported GIF %s into %s ", filePath, info);
                        return finishImport(context, filePath, true, info, instance);
                    }
                });
    }

    /**
     * The work runs on subscription and completes without emitting. A missing trimmed file gives
     * FileNotFoundException, and a null first frame gives MediaLoadingException, which stops
     * before tracking and the state changes.
     */
    private Observable<Object> finishImport(final Context context, final String trimmedPath,
                                            final boolean isGif, final ImportVideoInfo importInfo,
                                            final PPPPlaceholderInstance instance) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                File trimmedVideo = new File(trimmedPath);
                if (!trimmedVideo.exists()) {
                    subscriber.onError(new FileNotFoundException("Trimmed file doesn't exist"));
                } else {
                    instance.setMoving(isGif);
                    // The branches differ only in the GIF flag passed to putMedia, which the cache
                    // item records.
                    if (isGif) {
                        if (!putMedia(instance, trimmedPath, firstFrame(context, importInfo), importInfo, true)) {
                            subscriber.onError(new MediaLoadingException("Gif file doesn't exists", R.string.editor_gif_loading_error));
                            return;
                        }
                    } else {
                        if (!putMedia(instance, trimmedPath, firstFrame(context, importInfo), importInfo, false)) {
                            subscriber.onError(new MediaLoadingException("Trimmed file doesn't exist", R.string.editor_gif_loading_error));
                            return;
                        }
                    }


                    MixPanelManager.getInstance(context).trackVideoImported(context, importInfo);
                    instance.setNeedsRefresh(false);

                    // Only the GIF route set the trimmer state to importing, so only it is moved
                    // to imported here.
                    if (isGif) {
                        applicationState.setTrimmerState(VideoTrimmerActivity.STATE_IMPORTED);
                    }
                    subscriber.onCompleted();
                }
            }
        });
    }


    /**
     * Puts the imported file into the cell as a cache item: the frame instance keeps it, and the
     * media cache holds it for the next frame instance. A video without a readable frame, or a
     * photo that doesn't decode, is not put in and gives false.
     */
    private boolean putMedia(PPPPlaceholderInstance instance, String path, Bitmap frame,
                             ImportVideoInfo info, boolean isGif) {
        if (frame == null) {
            return false;
        }
        // Without video info the item is a photo and takes its rotation from the file; with info
        // it is a clip carrying the info and the GIF flag.
        CacheItem item = info == null ? new CacheItem(instance.getLayer(), path, frame, ImageFileUtils.getRotationDegrees(path))
                : new CacheItem(instance.getLayer(), path, frame, info, isGif);
        // The same item object goes to the frame instance, to the cell's media and to the shared
        // cache list.
        instance.getFrameInstance().keepMedia(item);
        instance.getMedia().setMediaItem(item);
        if (info != null) {
            // setMediaItem set the flag from the item; a clip keeps the one finishImport set
            instance.setMoving(isGif);
        }
        // Each successful put appends to the cache list; nothing here removes an earlier item for
        // the same layer.
        applicationState.getMediaCache().getMedia().add(item);
        return true;
    }

    /** The first frame of the trimmed clip: the source's frame at the trim start. */
    private Bitmap firstFrame(Context context, ImportVideoInfo info) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, info.getVideoUri());
            // getFrameAtTime takes microseconds, so the millisecond trim start is multiplied by
            // 1000: a trim start of 2500 ms asks for the frame at 2,500,000 µs.
            return retriever.getFrameAtTime(info.getTrimStartMs() * 1000);
        } catch (Exception e) {
            Timber.e(e, "No frame in %s", info.getVideoUri());
            return null;
        } finally {
            try {
                // Releasing in finally frees the retriever on both the success and failure paths;
                // the catch is needed because release declares IOException.
                retriever.release();
            } catch (IOException e) {
                Timber.e(e, "Retriever not released");
            }
        }
    }

    /**
     * Asks the FFMpeg manager to load FFMpeg, which the conversion route in loadWithFfmpeg goes
     * through.
     */
    public void init(Context context){
        ffmpegManager.loadFFMpeg(context);
    }

    /**
     * Inner class, so each instance belongs to a LoadManager. errorCode carries an R.string
     * resource id alongside the log message.
     */
    public class MediaLoadingException extends Exception {

        private int errorCode;

        MediaLoadingException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }


}
