package com.cyrotro.picplaypost.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.adapters.FrameAdapter;
import com.cyrotro.picplaypost.manager.ApplicationState;

/**
 * One page of the frame pager: a grid of the frames from "start_index", "frames_count" of them,
 * as FrameModelsPagerAdapter sets in the arguments.
 */
public class FrameModelsPageFragment extends Fragment {
    private static final int COLUMNS = 4;

    private GridView gridView;
    private FrameAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new GridView(inflater.getContext());
        gridView.setNumColumns(COLUMNS);
        gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.frame_grid_item_size));
        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.frame_grid_spacing));
        gridView.setGravity(Gravity.CENTER);

        reloadFrames();

        return gridView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gridView = null;
        adapter = null;
    }

    /**
     * Called when the pager shows this page. The selected frame may have changed on another page,
     * so the tiles are drawn again with the current selection.
     */
    public void onPageSelected(int position) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the page again from the application's frames, for example after they were reset. A
     * page whose view is gone is rebuilt when it is shown again.
     */
    public void reloadFrames() {
        if (gridView == null || getActivity() == null) return;

        ApplicationState appState = (ApplicationState) getActivity().getApplicationContext();
        Bundle args = getArguments();

        adapter = new FrameAdapter(appState.getFrames(), args.getInt("start_index"),
                args.getInt("frames_count"), appState);
        gridView.setAdapter(adapter);
    }
}
