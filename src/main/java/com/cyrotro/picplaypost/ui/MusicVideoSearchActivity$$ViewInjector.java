/*
 * Binds MusicVideoSearchActivity's list and progress bar from the layout into its fields, and
 * clears those fields again on reset.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.R;

/**
 * Copies the list and the progress bar from the layout into the activity's fields.
 */
public class MusicVideoSearchActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.MusicVideoSearchActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name when the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.music_video_list, "field 'listView'");
    target.listView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.music_video_progress, "field 'progressBar'");
    target.progressBar = view;
  }

  /**
   * Nulling both fields lets the activity drop its references to the views.
   */
  public static void reset(com.cyrotro.picplaypost.ui.MusicVideoSearchActivity target) {
    target.listView = null;
    target.progressBar = null;
  }
}
