/*
 * Looks up FeedActivity's progress bar and feed grid in the given source by id and assigns them to
 * its fields. findRequiredView takes a description that names the target field, and reset sets
 * both fields back to null.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.ui.controls.listview.GridViewForGiphy;

public class FeedActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, FeedActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.progressbarForListPullRefresh, "field 'progressBarForListPullRefresh'");
        target.progressBar = view;
        view = finder.findRequiredView(source, R.id.feed_gridview, "field 'gridView'");
        target.gridView = (GridViewForGiphy) view;
    }

    public static void reset(FeedActivity target) {
        target.progressBar = null;
        target.gridView = null;
    }
}
