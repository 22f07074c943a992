/*
 * Binds the five view fields of MusicVideoViewActivity to views looked up in source by fixed ids,
 * and clears them again. inject must run after the layout is set, as the activity does right after
 * setContentView, and before any of those fields are read.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.ButterKnife;

public class MusicVideoViewActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.MusicVideoViewActivity target, Object source) {
    View view;
    // The text names the field and is used to describe the failure when no view with this id is
    // found.
    view = finder.findRequiredView(source, 2131231173, "field 'progressBar'");
    target.progressBar = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, 2131231175, "field 'videoViewer'");
    target.videoViewer = (android.widget.VideoView) view;
    view = finder.findRequiredView(source, 2131231172, "field 'playButton'");
    target.playButton = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, 2131231170, "field 'label1'");
    target.label1 = (android.widget.TextView) view;
    view = finder.findRequiredView(source, 2131231171, "field 'label2'");
    target.label2 = (android.widget.TextView) view;
  }

  /**
   * Nulls all five fields so the activity no longer holds references to the views.
   */
  public static void reset(com.cyrotro.picplaypost.ui.MusicVideoViewActivity target) {
    target.progressBar = null;
    target.videoViewer = null;
    target.playButton = null;
    target.label1 = null;
    target.label2 = null;
  }
}
