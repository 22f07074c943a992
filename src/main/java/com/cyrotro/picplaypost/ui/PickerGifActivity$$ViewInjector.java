/*
 * Binds four views of PickerGifActivity's layout to its package-visible fields by resource id,
 * using ButterKnife's finder with a field description for each lookup. reset nulls the same four
 * fields.
 */
package com.cyrotro.picplaypost.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;

public class PickerGifActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.PickerGifActivity target, Object source) {
    target.text = (TextView) finder.findRequiredView(source, R.id.text, "field 'text'");
    target.bouncyGridView = (BouncyGridView) finder.findRequiredView(source, R.id.gridview, "field 'bouncyGridView'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.load_progress, "field 'progressBar'");
    target.maxLabel = (TextView) finder.findRequiredView(source, R.id.max_label, "field 'maxLabel'");
  }

  /**
   * Clears exactly the fields inject sets, so the activity no longer holds those views.
   */
  public static void reset(com.cyrotro.picplaypost.ui.PickerGifActivity target) {
    target.text = null;
    target.bouncyGridView = null;
    target.progressBar = null;
    target.maxLabel = null;
  }
}
