/*
 * Looks up each of GiphyAdapter.Holder's six views by id in the source through ButterKnife's
 * Finder and assigns them, casting all but the progress bar; reset sets the same fields back to
 * null.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.lorbelix.itunesmusicsdk.R;

public class GiphyAdapter$Holder$$ViewInjector {
  /**
   * Each lookup is required, so a layout lacking any of these ids makes findRequiredView throw,
   * with the quoted field name in its message.
   */
  public static void inject(ButterKnife.Finder finder, final GiphyAdapter.Holder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.bar, "field 'progressBar'");
    // Only the progress bar is kept as a plain View, so any view type with that id fits.
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.detailButton, "field 'detailButton'");
    target.detailButton = (Button) view;
    view = finder.findRequiredView(source, R.id.downLoadButton, "field 'downLoadButton'");
    target.downLoadButton = (Button) view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.video, "field 'video'");
    target.video = (VideoView) view;
    view = finder.findRequiredView(source, R.id.controlGroup, "field 'controlGroup'");
    target.controlGroup = (ViewGroup) view;
  }

  public static void reset(GiphyAdapter.Holder target) {
    target.progressBar = null;
    target.detailButton = null;
    target.downLoadButton = null;
    target.image = null;
    target.video = null;
    target.controlGroup = null;
  }
}
