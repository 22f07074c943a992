/*
 * Supplies one page of frame previews to a grid. The page is a window of count entries starting at
 * startIndex in the shared frame list, so grid position p maps to frame startIndex + p for the
 * item, its id and its view. Each cell is a FrameModelView, marked current when its index equals
 * the ApplicationState frame index. Tapping a cell fades it in, stores and selects the new index
 * in ApplicationState, and redraws the page so the highlight moves.
 */
package com.cyrotro.picplaypost.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.anim.AnimBuilder;
import com.cyrotro.picplaypost.ui.controls.FrameModelView;

import java.util.List;

/**
 * Adapter used for Frame selection previews.
 *
 */
public class FrameAdapter extends BaseAdapter {
	private List<PPPFrame> frames;
	private ApplicationState appState;
	/**
	 * count must not exceed frames.size() - startIndex, or getItem and getView read past the end
	 * of the list.
	 */
	private int startIndex, count;

	public FrameAdapter(List<PPPFrame> frames, int startIndex, int count, ApplicationState
			appState) {
		this.frames = frames;
		this.startIndex = startIndex;
		this.count = count;
		this.appState = appState;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return frames.get(startIndex + position);
	}

	@Override
	public long getItemId(int position) {
		return startIndex + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();

		// Example: on a page starting at 9, grid position 2 shows frame 11.
		int frameId = startIndex + position;
		int appFrameId = appState.getFrameIndex();
		FrameModelView frameView;

		// New cells get a fixed square size from frame_grid_item_size. A recycled cell keeps its
		// size, and only its content is reset below.
		if (convertView == null) {
			frameView = new FrameModelView(context, frameId == appFrameId);

			int gridSize = context.getResources().getDimensionPixelSize(R.dimen.frame_grid_item_size);

			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(gridSize,
					gridSize);
			frameView.setLayoutParams(layoutParams);
		} else {
			frameView = (FrameModelView) convertView;
		}

		frameView.setId(frameId);
		// Set again for every cell so that a recycled view drops or gains the current-frame
		// highlight.
		frameView.setCurrentFrame(frameId == appFrameId);
		frameView.setFrame(frames.get(frameId));
		// The tag carries the frame index to the click handler, which reads it back as an int.
		frameView.setTag(frameId);

		if(frameId == appFrameId){
			// Marks the grid itself as containing the current frame.
			parent.setTag(true);
		}

		frameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				int selectedId = (int) v.getTag();

				// Fades the tapped cell from half to full opacity over 50 ms.
				AnimBuilder.getInstance().setInterpolator(new DecelerateInterpolator())
						.addAlphaAnimator(50L, 0L, v, 0.5f, 1).play().start();

				// Without a frame instance in the app state, a tap only animates and the selection
				// stays as it was.
				if (appState.getFrameInstance() == null) return;

				appState.setFrameIndex(selectedId);

				appState.selectFrame(selectedId);
				// Redraws this page so the old current cell loses its highlight and the tapped
				// cell gains it.
				FrameAdapter.this.notifyDataSetChanged();

				FrameModelView fmv = (FrameModelView) v;
				PPPFrame frame = fmv.getFrame();
				fmv.getFrame().checkFrame(frame);

			}
		});

		return frameView;
	}

}
