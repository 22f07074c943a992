/*
 * Shows a list of ItemModel entries as data-bound rows, each with its own YoutubePlayerViewModel
 * that receives the title, description and video id. A row slides in the first time a position
 * further down the list is bound. The list belongs to the caller and is read on every bind, so
 * edits to it appear after refresh. A MediaPlayer field and three player listeners live alongside
 * the rows, and they share that field.
 */
package com.cyrotro.picplaypost.adapters;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.databinding.ItemYoutubeDescriptionGroupBinding;
import com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel;

import java.util.List;

public class AdapterYoutubePlayerBouncyRecycler extends RecyclerView.Adapter<AdapterYoutubePlayerBouncyRecycler.Holder> {

	private final LayoutInflater inflater;
	/**
	 * Highest position bound so far, or -1 before any bind. It only grows and refresh does not
	 * reset it, so each position slides in at most once.
	 */
	private int selectedPosition = -1;
	private List<ItemModel> items;
	private MediaPlayer player;

	/**
	 * Releases the player and nulls the field so later null checks treat it as gone. Returning
	 * false makes MediaPlayer go on to call its completion listener.
	 */
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (player != null) {
				player.release();
			}

			player = null;
			return false;
		}
	};

	/**
	 * Starts playback on whichever player reports that preparation finished.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != null) {
				mp.start();
			}
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {

		}
	};

	public AdapterYoutubePlayerBouncyRecycler(Context ctx, List<ItemModel> items) {

		inflater = LayoutInflater.from(ctx);
		// The caller's list is kept itself, and getItemCount reads its size, so it must not be
		// null.
		this.items = items;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Every row uses the same layout whatever its view type.
		ItemYoutubeDescriptionGroupBinding binding = DataBindingUtil.inflate(inflater, R
				.layout.item_youtube_description_group, parent, false);
		YoutubePlayerViewModel viewModel = new YoutubePlayerViewModel();
		binding.setViewModel(viewModel);

		return new Holder(binding.getRoot());
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		ItemModel itemModel = items.get(position);
		String title = itemModel.title;
		String subtitle = itemModel.subtitle;

		ItemYoutubeDescriptionGroupBinding binding = DataBindingUtil.getBinding(holder.itemView);
		if (binding != null) {
			YoutubePlayerViewModel viewModel = binding.getViewModel();
			// The model's subtitle is the description shown under the title.
			viewModel.setVideoId(itemModel.videoId);
			viewModel.setVideoTitle(title);
			viewModel.setDescription(subtitle);
		}

		// Example: binding positions 0, 1 and 2 in order animates all three and leaves
		// selectedPosition at 2. Scrolling back to 1 skips the animation, because 2 < 1 is false.
		if (selectedPosition < position) {
			Animation animation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.item_slide_in);
			// setAnimation only attaches the animation, which begins when the row is next drawn.
			binding.rootLayout.setAnimation(animation);

			selectedPosition = position;
		}
	}

	/**
	 * Redraws every row from the current list.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {

		return items.size();
	}

	@Override
	public int getItemViewType(int position) {

		// Each row gets its own view type, so a holder is only reused for the same position.
		return position;
	}

	// stops any animation still running on the item view
	@Override
	public void onViewDetachedFromWindow(Holder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.itemView.clearAnimation();
	}

	/**
	 * Row model with chained setters. Its fields default to 0 or empty strings, so values that
	 * were never set bind as blank text.
	 */
	public static class ItemModel {
		int index = 0;
		String title = "";
		String subtitle = "";
		String imageUrl = "";
		String videoId = "";
		int type = 0;

		public ItemModel setIndex(int index) {
			this.index = index;
			return this;
		}

		public ItemModel setTitle(String title) {
			this.title = title;
			return this;
		}

		public ItemModel setSubtitle(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public ItemModel setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public ItemModel setVideoId(String videoId) {
			this.videoId = videoId;
			return this;
		}

		public ItemModel setType(int type) {
			this.type = type;
			return this;
		}

	}

	public class Holder extends RecyclerView.ViewHolder {

		public Holder(View itemView) {

			super(itemView);
		}
	}

}
