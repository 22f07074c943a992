package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorbelix.itunesmusicsdk.R;
import com.cyrotro.picplaypost.manager.youtube.model.Item;
import com.cyrotro.picplaypost.manager.youtube.model.Snippet;
import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

/**
 * Adapter containing list of YouTube search items.
 */
public class YouTubeSearchAdapter extends ArrayAdapter<Item> {

    private final String tagName = YouTubeSearchAdapter.class.getSimpleName();
    private LayoutInflater inflater = null;
    /**
     * Click listener.
     */
    private ItemClicked clickListener;
    private DisplayMetrics displayMetrics;
    private int thumbWidth;
    private int thumbHeight;
    private int placeholderRes;
    private int errorRes;
    /**
     * The last position bound. Starting at -1 makes the first bind count as forward.
     */
    private int lastPosition = -1;

    /**
     * Construct adapter.
     *
     * @param context       context for internal use
     * @param textViewRes   textView resource
     * @param items         item list
     * @param clickListener click listener
     */
    public YouTubeSearchAdapter(Context context, int textViewRes, List<Item> items,
                                ItemClicked clickListener) {
        super(context, textViewRes, items);
        Timber.tag(tagName);
        this.clickListener = clickListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        displayMetrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(displayMetrics);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        this.thumbWidth = (int)getContext().getResources().getDimension(R.dimen.thumb_w_yt_search);
        this.thumbHeight = (int)getContext().getResources().getDimension(R.dimen.thumb_h_yt_search);
        // Width in dp is widthPixels over density. For example, 1440 px at 3.5 gives about 411 dp
        // and the small placeholder, while 2560 px at 2.0 gives 1280 dp and the large one.
        this.placeholderRes = (displayMetrics.widthPixels / displayMetrics.density) >= 600f ?
                R.drawable.placeholder_320_180 : R.drawable.placeholder_120_90;
        // Errors show the same drawable as the placeholder.
        this.errorRes = placeholderRes;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        Holder holder = null;

        try {
            if (convertView == null)
                view = inflater.inflate(R.layout.grid_item_yt_search, parent, false);
            else {
                view = convertView;
                holder = (Holder) convertView.getTag();
                holder.imageView.setImageBitmap(null);
            }

            if (convertView == null) {
                holder = new Holder(view);
                view.setTag(holder);
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The holder is read from the tag at click time, so a recycled view
                        // reports its latest bind.
                        clickListener.onItemClicked((Holder) view.getTag());
                    }
                });
            }

            bindItem(holder, position);

        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        return view;
    }

    /**
     * Items lacking a snippet or description return after only the position is set and the
     * earlier item's id, title and description are cleared. The row keeps its earlier text and
     * lastPosition is unchanged.
     */
    private void bindItem(Holder holder, int position) {
        try {
            holder.position = position;

            Item item = getItem(position);

            if (!item.getSnippet().isPresent() || (!item.getSnippet().get().getDescription().isPresent())) {
                // nothing of the row's earlier item is left for a click to open
                holder.videoId = holder.title = holder.description = null;
                return;
            }

            // These values are read without presence checks, and any failure ends the bind in the
            // catch below.
            holder.videoId = item.getId().get().getVideoId().get();

            // The snippet is known to be present here, so both conditions always take the first
            // branch.
            holder.title = item.getSnippet().isPresent()? item.getSnippet().get().getTitle().get():"";
            holder.description = item.getSnippet().isPresent()?item.getSnippet().get().getDescription().get():"";

            final Snippet snippet = item.getSnippet().get();
            holder.line1.setText(snippet.getTitle().get());
            holder.line2.setText(snippet.getChannelTitle().get());

            if ( snippet.getThumbnails().isPresent()) {
                String url = snippet.getThumbnails().get().getMedium().get().getUrl().get();

                // Animate only when scrolling forward.
                if (lastPosition <= position) {
                    Picasso.with(getContext().getApplicationContext()).cancelRequest(holder.imageView);
                    Picasso.with(getContext().getApplicationContext())
                            .load(url)
                            .resize(this.thumbWidth, this.thumbHeight)
                            .placeholder(placeholderRes)
                            .error(errorRes)
                            .noFade()
                            .into(holder.imageTarget);
                } else {
                    // Scrolling backward loads straight into the ImageView, bypassing the
                    // AnimatedTarget, whose earlier request must not land after this one.
                    Picasso.with(getContext().getApplicationContext()).cancelRequest(holder.imageTarget);
                    Picasso.with(getContext().getApplicationContext())
                            .load(url)
                            .resize(this.thumbWidth, this.thumbHeight)
                            .placeholder(placeholderRes)
                            .error(errorRes)
                            .noFade()
                            .into(holder.imageView);
                }
            }
            // Reached only when the bind completes, so a skipped or failed item does not move the
            // direction marker.
            lastPosition = position;
        } catch (Exception e) {
            Timber.e(e, "Exception in getView");
        }
    }

    /**
     * ViewHolder for the online image item view.
     */
    public class Holder {

        int position;
        ImageView imageView;
        TextView line1;
        TextView line2;
        String videoId;
        String title;
        String description;
        public AnimatedTarget imageTarget;


        /**
         * Instantiates a new Holder.
         *
         * @param view the view
         */
        public Holder(View view) {
            ButterKnife.inject(this, view);
            // imageView must already be injected, because the target wraps it.
            imageTarget = new AnimatedTarget(imageView, getContext());
        }

        /**
         * Gets the video id.
         *
         * @return the video id
         */
        public String getVideoId() {
            return videoId;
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
