/*
 * Displays a list of video items in a RecyclerView. Position 0 is a plain header row and every
 * later position is a data-bound video row. The list is held by reference and replaced as a whole
 * through setItems or clear, both of which return the adapter for chaining. Neither method
 * notifies the RecyclerView, so the caller has to trigger the redraw. Because getItemViewType
 * returns the position itself, onCreateViewHolder sees type 0 only for the header. Binding copies
 * each item's snippet into that row's ItemYoutubeViewModel.
 */
package com.cyrotro.picplaypost.adapters;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.ItemYoutubeBBinding;
import com.cyrotro.picplaypost.manager.youtube.model.Item;
import com.cyrotro.picplaypost.manager.youtube.model.Snippet;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.viewmodel.ItemYoutubeViewModel;

import java.util.ArrayList;
import java.util.List;

public class AdapterYoutubeBouncyRecycler extends RecyclerView.Adapter<AdapterYoutubeBouncyRecycler.ItemViewHolder> {
    
    private final LayoutInflater inflater;
    /**
     * Handed to each video row's binding when the row is created, so it must be set before rows
     * exist; rows created earlier keep the listener they were given.
     */
    private IOnClickListener clickListener;
    /**
     * Set to the position of each video row as it is bound; it stays -1 until the first one.
     */
    private int selectedPosition = -1;
    /**
     * setItems stores the caller's list itself, and clear swaps in a new empty list rather than
     * emptying the old one, so a list handed in earlier is left untouched.
     */
    private List<Item> items;
    
    public AdapterYoutubeBouncyRecycler(Context ctx) {
        inflater = LayoutInflater.from(ctx);
        items = new ArrayList<>();
    }
    
    public AdapterYoutubeBouncyRecycler setClickListener(IOnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }
    
    public AdapterYoutubeBouncyRecycler clear()
    {
        items = new ArrayList<>();
        return this;
    }
    
    /**
     * Replaces the list without any notify call. Element 0 sits under the header and is never
     * bound to a view.
     */
    public AdapterYoutubeBouncyRecycler setItems(List<Item> newItems){
        items = newItems;
        return this;
    }
    
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        // view type 0 is the header row
        if (viewType == 0) {
            View infl = inflater.inflate(R.layout.item_youtube_header, parent, false);
            holder = new ItemViewHolder(infl);
        } else {
            // Each video row gets its own ItemYoutubeViewModel, which onBindViewHolder later
            // fetches back through DataBindingUtil.getBinding.
            ItemYoutubeBBinding binding = DataBindingUtil.inflate(inflater, R.layout.item_youtube_b, parent, false);
            binding.setViewModel(new ItemYoutubeViewModel());
            binding.setClickListener(clickListener);
            // Keeps the subtitle's current typeface family and only adds the italic style.
            binding.subtitleText.setTypeface(binding.subtitleText.getTypeface(), Typeface.ITALIC);
            binding.subtitleText.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.grey_text));
            holder = new ItemViewHolder(binding.getRoot());
        }
        
        return holder;
    }
    
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        
        // The header also uses up a list element, so a list of n items shows the header plus n - 1
        // video rows, and item 0's data is never displayed.
        Item item = items.get(position);
        
        // The header was inflated without data binding, so only later positions have a binding to
        // fill.
        if(position > 0) {
            ItemYoutubeBBinding binding = DataBindingUtil.getBinding(holder.itemView);
            ItemYoutubeViewModel viewModel = binding.getViewModel();
            Snippet snippet = item.snippet();
            // An item without a snippet leaves the row's view model as it was.
            if (snippet != null) {
                viewModel.setVideoTitle(snippet.title());
                // The channel title is stored through the video URL setter and shown as the row's
                // second line.
                viewModel.setVideoUrl(snippet.channelTitle());
                viewModel.setThumbnailUrl(snippet.thumbnails().medium().url());
                viewModel.setVideoId(item.id().videoId());
            }
            
            selectedPosition = position;
            
        }
        
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    // every position is its own view type, so position 0 gets the header layout
    @Override
    public int getItemViewType(int position) {
        
        // A holder is therefore only ever reused for the same position.
        return position;
    }
    
    // stops any animation still running on the item view
    @Override
    public void onViewDetachedFromWindow(ItemViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }
    
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
