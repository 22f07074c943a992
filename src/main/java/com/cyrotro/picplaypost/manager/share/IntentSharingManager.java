/*
 * Shares files and prepared intents with other apps, either with one target package or through the
 * system chooser, and reports the outcome as an RxJava Observable of Share.Event. shareVideo and
 * shareImage both go through shareFile, and the only difference is whether the video or the image
 * MediaStore collection is searched. shareFile turns the path into a MediaStore content uri via
 * getMediaUri, attaches it as EXTRA_STREAM, then starts the activity; shareToPackage runs the same
 * launch step for an intent that already carries its payload. The installed-package check runs
 * when the method is called, but the lookup and launch run on each subscription.
 */
package com.cyrotro.picplaypost.manager.share;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.cyrotro.picplaypost.R;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class IntentSharingManager {

    public IntentSharingManager() {
        Timber.tag("ShareUtils");
    }

    public Observable<Share.Event> shareVideo(Context context, String path, Intent intent, String app) {
        return shareFile(context, path, intent, app, true);
    }

    public Observable<Share.Event> shareImage(Context context, String path, Intent intent, String app) {
        return shareFile(context, path, intent, app, false);
    }

    /**
     * With a package, the intent is started as given, so the caller must set the target package
     * itself, and success completes without emitting SHARED; without a package, the chooser is
     * shown and SHARED is emitted before completion.
     */
    public Observable<Share.Event> shareToPackage(final Context context, final Intent intent, final String packageName) {
        // check if package is installed if provided
        if (packageName != null) {
            try {
                // An uninstalled package throws NameNotFoundException, which becomes an error
                // Observable so no launch is attempted.
                context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return Observable.error(e);
            }
        }

        return Observable.create(new Observable.OnSubscribe<Share.Event>() {
            @Override
            public void call(Subscriber<? super Share.Event> subscriber) {
                if (packageName != null) {
                    try {
                        context.startActivity(intent);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        // Any startActivity exception is reported to the subscriber first, then
                        // the large-attachment message is shown and logged.
                        subscriber.onError(e);
                        Toast.makeText(context, R.string.error_share_large_attachment, Toast.LENGTH_LONG).show();
                        Timber.e(e, "Sharing error, attachment to large");
                    }
                } else {
                    try {
                        context.startActivity(Intent.createChooser(intent, context.getText(R.string.share_with_others)));
                        subscriber.onNext(Share.Event.SHARED);
                        subscriber.onCompleted();
                    } catch (ActivityNotFoundException e) {
                        // With no chooser target the stream completes with no event, so callers
                        // see neither SHARED nor an error.
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    private Observable<Share.Event> shareFile(final Context context, final String path, final Intent intent, final String packageName, final boolean video) {
        // check if package is installed if provided
        if (packageName != null) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return Observable.error(e);
            }
        }

        return Observable.create(new Observable.OnSubscribe<Share.Event>() {
            @Override
            public void call(Subscriber<? super Share.Event> subscriber) {
                String fileUri = getMediaUri(context, path, video);
                if (fileUri == null) {
                    // A null uri means the path has no row in the chosen collection, so the stream
                    // ends with IllegalStateException before any launch.
                    subscriber.onError(new IllegalStateException("No media store row for " + path));
                    return;
                }
                // The caller's intent is modified in place, so reusing it keeps this EXTRA_STREAM
                // and the package set below.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri));

                if (packageName != null) {
                    intent.setPackage(packageName);
                    try {
                        context.startActivity(intent);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        subscriber.onError(e);
                        Toast.makeText(context, R.string.error_share_large_attachment, Toast.LENGTH_LONG).show();
                        Timber.e(e, "Sharing error, attachment to large");
                    }
                } else {
                    try {
                        context.startActivity(Intent.createChooser(intent, context.getText(R.string.share_with_others)));
                        subscriber.onNext(Share.Event.SHARED);
                        subscriber.onCompleted();
                    } catch (ActivityNotFoundException e) {
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * Finds the _ID of the row whose DATA column matches the path and appends it to the collection
     * uri; e.g. a video row with id 42 gives EXTERNAL_CONTENT_URI + "/42", while no match leaves
     * id at -1 and returns null.
     */
    private String getMediaUri(Context context, String filePath, boolean video) {
        ContentResolver cr = context.getContentResolver();

        Uri media = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Timber.i("Loading file %s", filePath);

        // Look up the media store id of the file to build its content uri
        String[] projection = {MediaStore.MediaColumns._ID};

        Timber.i("Media uri %s", media);
        Cursor cursor = cr.query(media, projection, MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{filePath}, null);
        long id = -1;
        try {
            // When several rows match, only the first is used.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(cursor.getColumnIndex(projection[0]));
            }
        } finally {
            // Closing in finally releases the cursor even if reading the column throws.
            cursor.close();
        }

        Timber.i("Media uri %d", id);
        return id != -1 ? media.toString() + "/" + id : null;
    }
}
