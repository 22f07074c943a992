/*
 * Shares media to Instagram by writing it into an app-specific folder on external storage and
 * sending an ACTION_SEND intent with a file Uri to the Instagram app. shareText downloads a URL,
 * clears the folder, writes the bytes as one temporary file and then starts the share on the main
 * thread. shareUrl instead opens a URL in Instagram's url handler activity.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.cyrotro.flambesdk.util.FlambeHttpClient;

import java.io.File;
import java.io.FileOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class InstagramShare extends ExternalIntentShare {

    /**
     * Resolved to external storage plus /Android/data/<app package>/instagram; used by both
     * writeFile and clearDirectory.
     */
    private String storageDirectory;
    private FlambeHttpClient httpClient;

    public InstagramShare(Activity activity, IntentSharingManager intentSharingManager, FlambeHttpClient httpClient) {
        super(activity, false, true, instagramPackage, "Instagram", intentSharingManager);
        this.httpClient = httpClient;
        // If the folder still does not exist after this, clearDirectory later returns its
        // not-a-directory error and shareText fails.
        storageDirectory = Environment.getExternalStorageDirectory() + "/Android/data/" + activity.getPackageName() + "/instagram";

        File storage = new File(storageDirectory);
        if (!storage.exists()) {
            storage.mkdirs();
        }
    }

    @Override
    public Observable<Event> shareText(final String url, final String description, final boolean addPayPlayTag) {
        // The download is subscribed on the io scheduler; only the intent launch is switched to
        // the main thread, in shareToInstagram.
        return httpClient.downloadSync(url)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<byte[], Observable<String>>() {
                    @Override
                    public Observable<String> call(byte[] bytes) {
                        Log.d("InstagramShare", "Downloaded bytes saving to disk");
                        // The extension is taken from the last dot of the URL, so the URL must
                        // contain one; a URL ending in giphy.gif gives instagramTemporary.gif in
                        // the storage folder.
                        String fileName = storageDirectory + "/instagramTemporary" + url.substring(url.lastIndexOf("."));
                        return saveBytes(bytes, fileName);
                    }
                })
                .flatMap(new Func1<String, Observable<Event>>() {
                    @Override
                    public Observable<Event> call(String temporaryFileName) {
                        Log.d("InstagramShare", "Bytes saved sharing " + temporaryFileName);
                        return shareToInstagram(temporaryFileName, description, addPayPlayTag);
                    }
                });
    }

    /**
     * Emits SHARED as soon as the activity is started, because startActivity gives no result back.
     */
    private Observable<Event> shareToInstagram(final String filepath, final String description, final boolean addPayPlayTag) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {
                Intent shareIntent = createShareIntent(filepath, description, addPayPlayTag);
                activity.startActivity(shareIntent);
                subscriber.onNext(Event.SHARED);
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Targets Instagram's UrlHandlerActivity explicitly and passes the URL as intent data rather
     * than text; a missing app is handled by handleShareErrors.
     */
    public Observable<Event> shareUrl(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setPackage(packageName);
        shareIntent.setComponent(new ComponentName(ExternalIntentShare.instagramPackage, "com.instagram.android.activity.UrlHandlerActivity"));
        shareIntent.setData(Uri.parse(url));
        return handleShareErrors(intentSharingManager.shareToPackage(activity, shareIntent, packageName));
    }

    private Intent createShareIntent(String filepath, String text, final boolean addPayPlayTag) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (addPayPlayTag) {
            shareIntent.setType("video/*");
        } else {
            shareIntent.setType("image/*");
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setPackage(packageName);
        return shareIntent;
    }

    /**
     * Clears the folder before writing, so it holds at most the one temporary file; a failed clear
     * skips the write and passes the error on.
     */
    private Observable<String> saveBytes(final byte[] bytes, final String fileName) {
        return clearDirectory(storageDirectory).flatMap(new Func1<Object, Observable<String>>() {
            @Override
            public Observable<String> call(Object o) {
                return writeFile(bytes, fileName);
            }
        });
    }

    /**
     * Emits the file name only when both the write and the close succeed. A write failure reports
     * its own error, and a close failure after it is dropped, so onError is sent at most once.
     */
    private Observable<String> writeFile(final byte[] bytes, final String fileName) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                FileOutputStream stream = null;
                boolean written = false;
                try {
                    File file = new File(fileName);
                    stream = new FileOutputStream(file);
                    stream.write(bytes, 0, bytes.length);
                    written = true;
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                        if (written) {
                            subscriber.onNext(fileName);
                            subscriber.onCompleted();
                        }
                    } catch (Exception e) {
                        if (written) {
                            subscriber.onError(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes each child of the folder and emits one placeholder object, also when the folder is
     * already empty. A child that cannot be deleted, such as a non-empty subfolder, ends it with
     * an error.
     */
    private Observable<Object> clearDirectory(String directoryPath) {
        try {
            File directory = new File(directoryPath);
            if (directory.isDirectory()) {
                File[] children = directory.listFiles();

                if (children.length < 1) {
                    return Observable.just(new Object());
                }

                for (File child : children) {
                    try {
                        if (!child.delete()) {
                            return Observable.error(new Exception("Could not delete file."));
                        }
                    } catch (Exception e) {
                        Log.e("", e.getMessage());
                    }
                }
            } else {
                return Observable.error(new Exception("File is not a directory!!"));
            }
        } catch (Exception e) {
            // Any other exception, such as a null listFiles result, is only logged, and the method
            // still emits success below.
            Log.d("", e.getMessage());
        }
        return Observable.just(new Object());
    }

    /**
     * Instagram media is capped at 60, a tenth of Gallery's 600.
     */
    @Override
    public float getMaxSizeMb() {
        return 60;
    }

}
