/*
 * Fills a music-video list row from an ItemVideo. It binds the row's views, shows the censored
 * track name as the title, and shows the artist plus an optional collection name as the subtitle.
 * It then fetches the item's artwork. The request is posted to the given Handler, downloaded on an
 * RxJava io thread and delivered on the Android main thread. There the bytes are decoded and faded
 * in through an animated colour-matrix filter, or a placeholder drawable is shown on failure.
 * Views must be bound before loadArtwork runs, since both result paths write to imageView.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.ui.anim.AlphaSatColorMatrixEvaluator;
import com.cyrotro.picplaypost.ui.anim.AnimateColorMatrixColorFilter;
import com.lorbelix.itunesmusicsdk.model.ItemVideo;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MusicVideoController {

    /**
     * Set by the generated view injector during construction; the three views are public so that
     * injector can assign them.
     */
    public ImageView imageView;

    public TextView label1;

    public TextView label2;

    private MusicVideoController self = this;

    /**
     * The artwork request is posted here, so this handler's looper decides when the download is
     * started.
     */
    private Handler handler;

    private Context context;

    private View rootView;
    private ItemVideo itemVideo;

    public MusicVideoController(Context context, final View rootView, ItemVideo itemVideo, Handler handler) {

        this.context = context;
        this.itemVideo = itemVideo;
        this.handler = handler;
        this.rootView = rootView;

        //
        // Get references to the subviews
        //
        ButterKnife.inject(this, rootView);

        // Must come after the injection above, otherwise label1 and label2 are still null.
        String title = itemVideo.getTrackCensoredName();
        label1.setText(title);

        // subtitle: artist name, followed by the collection name when there is one
        String subtitle = itemVideo.getCollectionCensoredName();
        // Example: artist "X" with collection "Y" gives "X - Y"; a null or empty collection leaves
        // just "X".
        String xxx = itemVideo.getArtistName();
        if (subtitle != null && subtitle.length() > 0)
            xxx += (" - " + subtitle);
        label2.setText(xxx);

        // Runs last, after the views are bound and both labels are set.
        loadArtwork();

    }

    private void loadArtwork() {

        // Posting defers building the request to the handler instead of doing it inside the
        // constructor.
        handler.post(new Runnable() {

            public void run() {

                PicPlayPostModule.getInstance()

                        // download the artwork
                        .getITunesApi().downLoadWithUserAgent(itemVideo.getArtworkUrl100())

                        // download on a background thread
                        .subscribeOn(Schedulers.io())

                        // PASS DATA TO ANDROID MAIN THREAD
                        //
                        .observeOn(AndroidSchedulers.mainThread())

                        // SHOW IMAGE OR ERROR
                        //
                        .subscribe(

                                new Action1<byte[]>() {

                                    @Override
                                    public void call(byte[] data) {
                                        showArtwork(data);
                                    }

                                    // Decodes the whole array into a bitmap and shows it wrapped
                                    // in a drawable. It then animates the filter's colorMatrix
                                    // property over 900 ms, using the evaluator as the
                                    // TypeEvaluator. On every animation frame it puts
                                    // filter.getColorFilter() back onto the drawable, so each new
                                    // matrix value reaches the drawn image.
                                    public void showArtwork(byte[] bytes) {

                                        Bitmap mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        final BitmapDrawable mDrawable = new BitmapDrawable(context.getResources(), mBitmap);
                                        imageView.setImageDrawable(mDrawable);
                                        final AlphaSatColorMatrixEvaluator colorMatrix = new AlphaSatColorMatrixEvaluator();
                                        final AnimateColorMatrixColorFilter filter = new AnimateColorMatrixColorFilter(colorMatrix.getColorMatrix());
                                        mDrawable.setColorFilter(filter.getColorFilter());
                                        ObjectAnimator anim = ObjectAnimator.ofObject(filter, "colorMatrix", colorMatrix, colorMatrix.getColorMatrix());
                                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                mDrawable.setColorFilter(filter.getColorFilter());
                                            }
                                        });
                                        anim.setDuration(900);
                                        anim.start();
                                    }
                                },

                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        showError(throwable);
                                    }

                                    // Logs the failure with an empty message and falls back to the
                                    // placeholder image. It runs on the main thread because of
                                    // observeOn, which is why it may touch the view.
                                    public void showError(Throwable throwable) {
                                        Timber.e(throwable, "");
                                        imageView.setImageResource(R.drawable.music_video_placeholder);
                                    }
                                }
                        );
            }

        });

    }

    /**
     * Returns the item given to the constructor, so the row's owner can tell which item it shows.
     */
    public ItemVideo getItemVideo() {
        return itemVideo;
    }

}
