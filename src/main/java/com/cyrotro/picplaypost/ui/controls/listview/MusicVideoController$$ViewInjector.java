/*
 * Binds the three views of a music-video list row onto the controller's public fields, failing
 * during the lookup if any id is missing, and clears them again on reset.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorbelix.itunesmusicsdk.R;

public class MusicVideoController$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MusicVideoController target, Object source) {
    target.imageView = (ImageView) finder.findRequiredView(source, R.id.idMIVImageView, "field 'imageView'");
    target.label1 = (TextView) finder.findRequiredView(source, R.id.idMIVTextView1, "field 'label1'");
    target.label2 = (TextView) finder.findRequiredView(source, R.id.idMIVTextView2, "field 'label2'");
  }

  /**
   * Nulls all three fields so the controller no longer holds on to the row's views.
   */
  public static void reset(MusicVideoController target) {
    target.imageView = null;
    target.label1 = null;
    target.label2 = null;
  }
}
