/*
 * Binds each Featureditem into a row inflated from item_expo_view, keeping a Holder in the row's
 * tag so recycled rows reuse their looked-up views and image targets. Every bind copies the item's
 * fields and the row position into the holder, because the click listener hands that holder, not
 * the item, to ItemClicked. Two Picasso loads then fill the row: a background resized to the size
 * given to the constructor, and an unresized thumbnail, each through the holder's own
 * AnimatedTarget. Any exception while binding is logged and the row is returned as far as it was
 * built.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbelix.itunesmusicsdk.R;
import com.cyrotro.picplaypost.manager.explorer.model.Featureditem;
import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;
import com.cyrotro.picplaypost.utils.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

/**
 * Adapter containing list of ExplorerItems that can be clicked in a list view.
 */
public class ExplorerFeedAdapter extends ArrayAdapter<Featureditem> {

    private static final int[] indexRemap = {
            -1, 0, 1, 2, 3, 4, 6, 5, 7, 8, 12, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 19, 21, 22,
            29, 30, 33, 34, 35, 36, 25, 26, 24, 23, 27, 28, 32, 31, 38, 37, 39, 41, 40, 42, 47, 45, 44, 46
    };
    private LayoutInflater inflater;
    private ItemClicked clickListener;
    private AbsListView.LayoutParams itemLayoutParams;
    private DisplayMetrics displayMetrics;
    private Context context;
    private int selectedPosition = -1;
    /**
     * Width and height handed to Picasso's resize for the background image only; the thumbnail
     * load is not resized.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * @param imageWidth  desired width of imageView, for fetching bitmap by Picasso.
     * @param imageHeight desired height of imageView, for fetching bitmap by Picasso.
     */
    public ExplorerFeedAdapter(Context context, int textViewResourceId,
                               List<Featureditem> items, AbsListView.LayoutParams itemLayoutParams,
                               ItemClicked clickListener, int imageWidth, int imageHeight) {
        super(context, textViewResourceId, items);
        Timber.tag("ExplorerFeedAdapter");
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.clickListener = clickListener;
        this.itemLayoutParams = itemLayoutParams;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(displayMetrics);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        Holder holder = null;

        try {

            // A recycled row keeps its old holder; both images are cleared first so the previous
            // item's bitmaps don't show while the new loads are pending.
            if (convertView == null)
                view = inflater.inflate(R.layout.item_expo_view, parent, false);
            else {
                view = convertView;
                holder = (Holder) convertView.getTag();
                holder.backgroundImage.setImageBitmap(null);
                holder.thumbnailView.setImageBitmap(null);
            }

            // Only a freshly inflated row gets a holder and a click listener; the pair then stays
            // with that view for as long as the view is reused.
            if (convertView == null) {
                holder = new Holder(view);
                view.setTag(holder);
                view.setClickable(true);
                // The listener captures the holder object, not its contents, so a tap reports
                // whatever item and position were bound to this view most recently.
                final Holder finalHolder = holder;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onItemClicked(finalHolder);
                    }
                });
            }

            // Set position so that clickListener can get position through holder.
            holder.position = position;

            Featureditem item = getItem(position);
            // Absent optional values become -1 for the numbers and an empty string for the text
            // fields.
            holder.featureWidth = item.getMinVersion().isPresent() ? item.getMinVersion().get() : -1;
            holder.featureHeight = item.getMaxVersion().isPresent() ? item.getMaxVersion().get() : -1;
            holder.url = item.getDescription().isPresent() ? item.getDescription().get() : "";
            holder.title = item.getLinkUrl().isPresent() ? item.getLinkUrl().get() : "";
            holder.thumbUrl = item.getSubtitle().isPresent() ? item.getSubtitle().get() : "";
            holder.caption = item.getTitle().isPresent() ? item.getTitle().get() : "";
            holder.titleView.setText(holder.title);
            holder.label = item.getSubtitle().isPresent() ? item.getSubtitle().get() : "";
            String videoUrl = item.getThumbnailUrl().orNull();
            // A missing thumbnail URL or one containing "none" counts as no video: videoUrl stays
            // null, mediaType becomes "IMAGE" and the overlay is hidden. Any other value sets
            // "VIDEO" and shows the overlay.
            if (videoUrl == null || videoUrl.contains("none")) {
                holder.videoUrl = null;
            } else {
                holder.videoUrl = videoUrl;
            }
            holder.kind = item.getPosition();
            holder.mediaType = (holder.videoUrl != null) ? "VIDEO" : "IMAGE";
            holder.overlayView.setVisibility(holder.videoUrl != null ? View.VISIBLE : View.GONE);

            holder.imageUrl = item.getVideoUrl().isPresent() ? item.getVideoUrl().get() : "";
            String imageUrl = item.getImageUrl().isPresent() ? item.getImageUrl().get() : "";

            // An empty background URL is passed as null, since Picasso rejects an empty path; with
            // a null path Picasso cancels any pending load for the target instead of fetching, so
            // a recycled row does not receive the old item's background.
            Picasso.with(this.context.getApplicationContext())
                    .load(holder.imageUrl.isEmpty() ? null : holder.imageUrl)
                    .error(R.drawable.lightgrey_box)
                    .resize(imageWidth, imageHeight)
                    .into(holder.backgroundTarget);

            // The thumbnail goes to its own target, so a new request for this target replaces the
            // one still pending for it.
            Picasso.with(this.context.getApplicationContext())
                    .load(imageUrl)
                    .error(R.drawable.placeholder_list)
                    .noFade()
                    .into(holder.thumbnailTarget);

        } catch (Exception e) {
            // If inflation itself failed, view is still null here and null is returned.
            Timber.e(e, "Exception in getView");
        }
        return view;
    }

    /**
     * ViewHolder for the online image item view.
     */
    public class Holder {

        public ImageView backgroundImage;
        public ImageView overlayView;
        public RoundedImageView thumbnailView;
        public TextView titleView;
        public String url;
        public String videoUrl;
        public String mediaType;
        public String imageUrl;
        public int position;
        public int featureWidth;
        public int featureHeight;
        public int kind;
        public String caption;
        public String title;
        public String label;
        public String thumbUrl;
        public AnimatedTarget backgroundTarget;
        public AnimatedTarget thumbnailTarget;

        /**
         * Construct with view, bind views.
         *
         * @param v item view
         */
        public Holder(View v) {
            backgroundImage = (ImageView) v.findViewById(R.id.srcBackgroundIV);
            overlayView = (ImageView) v.findViewById(R.id.overlayImageView);
            thumbnailView = (RoundedImageView) v.findViewById(R.id.srcThumbnailIv);
            titleView = (TextView) v.findViewById(R.id.titleTV);
            // Each AnimatedTarget wraps one image view and lives as long as the holder, so Picasso
            // sees the same target object on every rebind of this row.
            backgroundTarget = new AnimatedTarget(backgroundImage, context);
            thumbnailTarget = new AnimatedTarget(thumbnailView, context);

            thumbnailView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);

            // The overlay starts hidden at 70% opacity; getView shows it only for items with a
            // video URL.
            overlayView.setAlpha(0.7f);
            overlayView.setVisibility(View.GONE);

        }
    }

    /**
     * The interface Item clicked.
     */
    public interface ItemClicked {
        /**
         * On item clicked.
         *
         * @param holder the holder
         */
        public void onItemClicked(Holder holder);
    }
}
