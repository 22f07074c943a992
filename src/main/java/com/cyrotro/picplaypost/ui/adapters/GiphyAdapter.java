/*
 * Binds GiphyData items into grid cells from grid_item_giphy, with a ButterKnife-injected Holder
 * in each cell's tag that carries the item's URLs, id and original-rendition size. A tap on the
 * cell and a tap on its download button both reach onDownloadClicked with a view tagged with the
 * holder; the detail button reaches onDetailClicked with the button itself. Each bind resets the
 * cell to show only the still image, which Picasso loads through the holder's AnimatedTarget.
 * Switching a cell to video is left to callers: prepareVideo, then showVideo, and back through
 * showImage.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.lorbelix.itunesmusicsdk.R;
import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.ui.GiphyActivity;
import com.cyrotro.picplaypost.ui.anim.AnimatedTarget;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

/**
 * Adapter containing list of Giphy items that can be selected in a list view.
 */
public class GiphyAdapter extends ArrayAdapter<GiphyData> {

    private final String tagName = GiphyActivity.class.getSimpleName();
    private LayoutInflater inflater;
    private ItemClicked clickListener;
    /**
     * Applied to each newly inflated cell, so all cells share one width and height; recycled cells
     * keep it.
     */
    private AbsListView.LayoutParams itemLayoutParams;
    /**
     * One listener instance of each kind serves every cell; each only forwards the clicked view to
     * the click listener given to the constructor.
     */
    private Button.OnClickListener detailClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            clickListener.onDetailClicked(v);
        }
    };
    private Button.OnClickListener downloadClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            clickListener.onDownloadClicked(v);
        }
    };

    /**
     * Construct adapter.
     *
     * @param context          context for internal use
     * @param textViewRes      textView resource
     * @param items            item list
     * @param itemLayoutParams width and height of every item
     * @param clickListener    click listener
     */
    public GiphyAdapter(Context context, int textViewRes,
                        List<GiphyData> items, AbsListView.LayoutParams itemLayoutParams,
                        ItemClicked clickListener) {
        super(context, textViewRes, items);
        Timber.tag(tagName);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        this.itemLayoutParams = itemLayoutParams;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        Holder holder = null;

        try {
            if (convertView == null) {
                view = inflater.inflate(R.layout.grid_item_giphy, parent, false);
            } else {
                view = convertView;
                // A recycled cell may still be playing its previous item's video, so playback is
                // stopped before reuse, and its old still is cleared.
                holder = (Holder) convertView.getTag();
                holder.image.setImageBitmap(null);
                if (holder.video.isPlaying()) holder.video.stopPlayback();
            }

            if (convertView == null) {
                view.setLayoutParams(itemLayoutParams);
                // The cell itself gets the download listener, and its tag is the holder set just
                // below, so a tap anywhere on the cell is reported like a tap on the download
                // button.
                view.setOnClickListener(downloadClickListener);
                holder = new Holder(view);
                view.setTag(holder);
            }

            view.setClickable(true);

            // A cell last left showing controls, progress or video is put back to the plain still
            // image on every bind.
            holder.progressBar.setVisibility(View.GONE);
            holder.controlGroup.setVisibility(View.GONE);

            holder.video.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);

            // Set position so that clickListener can get from holder.
            holder.position = position;

            GiphyData item = getItem(position);

            // Absent optional URLs become empty strings.
            holder.videoUrl = item.getVideoUrl().isPresent() ? item.getVideoUrl().get() : "";
            holder.originalUrl = item.getOriginalUrl().isPresent() ? item.getOriginalUrl().get() : "";
            holder.sourceUrl = item.getSource().isPresent() ? item.getSource().get() : "";
            holder.itemId = item.id;

            // These sizes are read straight from the item's original rendition; an exception here
            // is caught below and the cell comes back partly bound.
            holder.width = item.images.original.width;
            holder.height = item.images.original.height;
            holder.size = item.images.original.size;

            // With no still URL, any pending load is cancelled and a recycled cell keeps its
            // cleared image.
            if (item.getStillUrl().isPresent())
                Picasso.with(getContext())
                        .load(item.getStillUrl().get())
                        .error(R.drawable.lightgrey_box)
                        .noFade()
                        .into(holder.imageTarget);
            else
                Picasso.with(getContext()).cancelRequest(holder.imageTarget);

        } catch (Exception e) {
            // If inflation failed, view is still null and null is returned.
            Timber.e(e, "Exception in getView");
        }
        return view;
    }

    /**
     * ViewHolder for the online image item view.
     */
    public class Holder {

        /**
         * The six view fields are package-private so the generated injector can assign them.
         */
        View progressBar;
        Button detailButton;
        Button downLoadButton;
        ImageView image;
        VideoView video;
        ViewGroup controlGroup;

        private int position;
        private String itemId;
        private int size;
        private int width;
        private int height;
        private String videoUrl;
        private String originalUrl;
        private String sourceUrl;
        private AnimatedTarget imageTarget;

        /**
         * Construct with view, bind views.
         *
         * @param view item view
         */
        public Holder(View view) {
            // Injection must come first: every line below uses the injected views.
            ButterKnife.inject(this, view);

            imageTarget = new AnimatedTarget(image, getContext());
            progressBar.setVisibility(View.GONE);
            // The detail button gets no tag here, so onDetailClicked receives a view that does not
            // carry the holder.
            detailButton.setOnClickListener(detailClickListener);
            // The download button reports through onDownloadClicked, which reads the holder from
            // the tapped view's tag, as for a tap on the cell.
            downLoadButton.setTag(this);
            downLoadButton.setOnClickListener(downloadClickListener);
            controlGroup.setVisibility(View.GONE);
        }

        public String getItemId() {
            return itemId;
        }

        public int getSize() {
            return size;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public View getProgressBar() {
            return progressBar;
        }

        public View getControlGroup() {
            return controlGroup;
        }

        public VideoView getVideo() {
            return video;
        }

        public String getOriginalUrl() {
            return originalUrl;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        /**
         * The video view becomes visible but fully transparent, so it can be set up behind the
         * still image, which stays shown until showVideo hides it and raises the video to full
         * opacity.
         */
        public void prepareVideo() {
            video.setAlpha(0f);
            video.setVisibility(View.VISIBLE);
        }

        public void showVideo() {
            image.setVisibility(View.GONE);
            image.invalidate();
            video.setAlpha(1f);
            video.setVisibility(View.VISIBLE);
            video.invalidate();
        }

        /**
         * The alpha is left as is; prepareVideo sets it to 0 again before the next showVideo.
         */
        public void showImage() {
            video.setVisibility(View.GONE);
            video.invalidate();
            image.setVisibility(View.VISIBLE);
            image.invalidate();
        }
    }

    /**
     * The interface Item clicked.
     */
    public interface ItemClicked {
        /**
         * On download clicked.
         *
         * @param view the view
         */
        public void onDownloadClicked(View view);

        /**
         * On detail clicked.
         *
         * @param view the view
         */
        public void onDetailClicked(View view);
    }
}
