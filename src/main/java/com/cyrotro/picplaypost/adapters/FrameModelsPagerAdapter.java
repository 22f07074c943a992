/*
 * Splits the frame list into pages of pageSize frames and creates one FrameModelsPageFragment per
 * page. Each fragment's arguments carry the page's start index and frame count. A caller can also
 * attach one listener to every frame in the list.
 */
package com.cyrotro.picplaypost.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.fragments.FrameModelsPageFragment;

import java.util.List;

/**
 * A PagerAdapter used to make the Frame previews scrollable.
 *
 */
public class FrameModelsPagerAdapter extends FragmentPagerAdapter {
	private List<PPPFrame> frames;
	private int pageSize;

	public FrameModelsPagerAdapter(FragmentManager fm, List<PPPFrame> frames, int pageSize) {
		super(fm);
		this.frames = frames;
		this.pageSize = pageSize;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when it has no fragment for the position yet, so a
		// new fragment is built each time.
		Fragment fragment = new FrameModelsPageFragment();
		Bundle args = new Bundle();
		args.putInt("start_index", position * pageSize);
		// Example: with 20 frames and a page size of 9, pages 0 and 1 hold 9 frames each, and page
		// 2 starts at 18 with the remaining 2.
		int remFrames = frames.size() - position * pageSize;
		if (remFrames >= pageSize) {
			args.putInt("frames_count", pageSize);
		} else {
			args.putInt("frames_count", remFrames);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		// Rounds up so a partial last page counts, so 20 frames at 9 per page gives 3 pages.
		// pageSize must not be zero.
		return (int) Math.ceil((double) frames.size() / pageSize);
	}

	/**
	 * Adds the given listener to all the frames.
	 *
	 * @param l
	 *            - the listener to add
	 * @return this instance
	 */
	public FrameModelsPagerAdapter addListener(PPPFrame.Listener l) {
		for (PPPFrame frame : frames) {
			frame.setListener(l);
		}

		return this;
	}
}
