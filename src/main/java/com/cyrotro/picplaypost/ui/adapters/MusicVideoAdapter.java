/*
 * Lists ItemVideo rows from item_music_video, each showing the censored track name and an
 * artist-collection line, with a Holder in the row's tag that records which item the row currently
 * shows. A tap reports that item to the observer unless clickable has been turned off; the flag is
 * checked again at every click. While clickable, each bind also downloads the item's artwork
 * through the shared ITunesApi off the main thread and, on arrival, fades it in with an animated
 * color-matrix filter.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.ui.MusicVideoSearchActivity;
import com.cyrotro.picplaypost.ui.anim.AlphaSatColorMatrixEvaluator;
import com.cyrotro.picplaypost.ui.anim.AnimateColorMatrixColorFilter;
import com.lorbelix.itunesmusicsdk.ITunesApi;
import com.lorbelix.itunesmusicsdk.R;
import com.lorbelix.itunesmusicsdk.model.ItemVideo;
import com.lorbelix.itunesmusicsdk.util.Bucket1;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Adapter containing list of MusicVideo items.
 */
public class MusicVideoAdapter extends ArrayAdapter<ItemVideo> {

    private LayoutInflater inflater = null;
    private MusicVideoSearchActivity.Observer observer;
    /**
     * Reaches the adapter from inside the anonymous Rx callbacks, where this means the callback.
     */
    private MusicVideoAdapter selfAdapter = this;
    private ITunesApi iTunesApi;
    private boolean clickable;

    /**
     * Instantiates a new Music video adapter.
     */
    public MusicVideoAdapter(Context context, int textViewResourceId, List<ItemVideo> items,
                             MusicVideoSearchActivity.Observer observer) {
        super(context, textViewResourceId, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.observer = observer;
        this.iTunesApi = PicPlayPostModule.getInstance().getITunesApi();
        this.clickable = true;
    }

    /**
     * Gets clickable.
     *
     * @return the clickable
     */
    public boolean getClickable() {
        return clickable;
    }

    /**
     * Sets clickable.
     *
     * @param clickable the clickable
     */
    public MusicVideoAdapter setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        View view = null;

        try {
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_music_video, parent, false);
                holder = new Holder();
                view.setTag(holder);
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder is read from the tapped view at click time, so the item
                        // reported is the one most recently bound to this row.
                        Holder holder = (Holder) v.getTag();
                        if (holder == null) return;
                        if (!clickable) return;
                        ItemVideo item = holder.item;
                        if (item == null) return;
                        observer.onVideoSelected(item);
                    }
                });
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            view.setClickable(clickable);

            ItemVideo item = getItem(position);

            if (item == null) return view;

            holder.item = item;
            // The text views are looked up on every bind rather than kept in the holder; a missing
            // view or a null track name leaves the text unchanged.
            TextView textView1 = (TextView) view.findViewById(R.id.idMIVTextView1);
            String itemName = item.getTrackCensoredName();
            if (textView1 != null && itemName != null) textView1.setText(itemName);
            TextView textView2 = (TextView) view.findViewById(R.id.idMIVTextView2);
            // For artist "A" and collection "B" the second line reads "A-B".
            String text1 = item.getArtistName() + "-" + item.getCollectionCensoredName();
            if (textView2 != null && text1 != null) textView2.setText(text1);
            // The artwork view is looked up and loaded only while clickable; otherwise the row's
            // image is left untouched.
            if (clickable) {
                holder.artworkView = (ImageView) view.findViewById(R.id.idMIVImageView);
                String url = item.getArtworkUrl100();
                if (holder.artworkView == null) return view;
                // The holder travels with the request in the bucket. The download runs on the io
                // scheduler and the result is applied on the main thread, to that holder's
                // artworkView only if the row is still bound to the requested item.
                final ItemVideo requestedItem = item;
                iTunesApi.downLoadWithUserAgentReturnWith(url, new Bucket1<>(holder, null))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bucket1<Holder, Bitmap>>() {
                            @Override
                            public void call(Bucket1<Holder, Bitmap> bucket) {
                                this.onArtworkLoaded(bucket);
                            }

                            private void onArtworkLoaded(Bucket1<Holder, Bitmap> bucket) {
                                // Stops when the bucket carries no holder.
                                if (bucket.object1 == null
                                        && !(bucket.object1 instanceof Holder)) return;
                                Holder holder = bucket.object1;
                                // Example: a row bound to item X is rebound to item Y before X's
                                // artwork arrives; holder.item is now Y, so X's bitmap is dropped
                                // rather than shown under Y.
                                if (holder.item != requestedItem) return;
                                // Stops when no bitmap came back; the row keeps its current image.
                                if (bucket.object2 == null
                                        && !(bucket.object2 instanceof Bitmap)) return;
                                Bitmap bm = bucket.object2;
                                // The drawable uses the adapter's resources, so the bitmap is
                                // scaled for the screen density.
                                final BitmapDrawable bitmapDrawable =
                                        new BitmapDrawable(
                                                selfAdapter.getContext().getResources(), bm);
                                holder.artworkView.setImageDrawable(bitmapDrawable);
                                final AlphaSatColorMatrixEvaluator alphaSatColorMatrixEvaluator =
                                        new AlphaSatColorMatrixEvaluator();
                                final AnimateColorMatrixColorFilter animateColorMatrixColorFilter =
                                        new AnimateColorMatrixColorFilter(
                                                alphaSatColorMatrixEvaluator.getColorMatrix());
                                // The filter is set before the animation starts, so the first
                                // frame already draws through it.
                                bitmapDrawable.setColorFilter(
                                        animateColorMatrixColorFilter.getColorFilter());
                                // With one value given, ObjectAnimator takes it as the end value
                                // and reads the start from the filter's colorMatrix property; each
                                // frame it sets that property to a matrix the evaluator computes.
                                final ObjectAnimator colorAnimation =
                                        ObjectAnimator.ofObject(
                                            animateColorMatrixColorFilter,
                                            "colorMatrix",
                                            alphaSatColorMatrixEvaluator,
                                            alphaSatColorMatrixEvaluator.getColorMatrix());
                                // Each frame the drawable's filter is set again from the helper,
                                // so the drawable draws with that frame's matrix.
                                colorAnimation.addUpdateListener(new ValueAnimator
                                        .AnimatorUpdateListener() {
                                    public void onAnimationUpdate(ValueAnimator animator) {
                                        bitmapDrawable.setColorFilter(
                                                animateColorMatrixColorFilter.getColorFilter());
                                    }
                                });
                                colorAnimation.setDuration(900);
                                colorAnimation.start();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                this.onArtworkError(throwable);
                            }

                            // A failed download is only logged; the row keeps whatever image it
                            // had.
                            private void onArtworkError(Throwable throwable) {
                                Timber.e(throwable, "");
                            }
                        });
            }
        } catch (Exception e) {
            // Logged with an empty message; the row is returned as far as it was bound, or null if
            // inflation failed.
            Timber.e(e, "");
        }
        return view;
    }

    public class Holder {

        /**
         * Replaced on each bind that reaches it, and read both by the click listener and by the
         * artwork callback's staleness check.
         */
        ItemVideo item;
        /**
         * Set only by binds made while clickable.
         */
        ImageView artworkView;

        public Holder() {
        }
    }
}
