/*
 * Binds the share picker's views into its fields and wires its cancel click. inject must run
 * before those fields are read, and reset clears them again.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;

public class SharePickerActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SharePickerActivity target, Object source) {
    target.bouncyGridView = (BouncyGridView) finder.findRequiredView(source, 2131231223, "field 'bouncyGridView'");
    target.container = finder.findRequiredView(source, 2131231203, "field 'container'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, 2131231204, "field 'progressBar'");
    target.textView = (TextView) finder.findRequiredView(source, 2131231205, "field 'textView'");
    // The cancel view is not kept in a field. It only gets a debouncing listener that passes each
    // click to OnCancelButtonClicked on the target.
    finder.findRequiredView(source, 2131231202, "method 'OnCancelButtonClicked'")
      .setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.OnCancelButtonClicked(view);
        }
      });
  }

  /**
   * Only the four fields are nulled; the cancel listener stays attached to its view.
   */
  public static void reset(SharePickerActivity target) {
    target.bouncyGridView = null;
    target.container = null;
    target.progressBar = null;
    target.textView = null;
  }
}
