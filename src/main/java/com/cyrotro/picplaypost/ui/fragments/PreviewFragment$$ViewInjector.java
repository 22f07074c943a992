/*
 * Binds the preview fragment's six views onto its package-visible fields and wires two handlers.
 * Touches on the main container go to onContainerTouch, whose return value becomes the touch
 * result. Clicks on the play button go to togglePlayback through a debouncing listener. Every
 * lookup uses findRequiredView, so a missing id fails during injection; reset nulls every bound
 * field.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lorbelix.itunesmusicsdk.R;

public class PreviewFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PreviewFragment target, Object source) {
    View view;
    // The same view local is reused for each bound view that also gets a listener.
    view = finder.findRequiredView(source, R.id.mainContainer, "field 'mainContainer' and method 'containerTouched'");
    target.mainContainer = (RelativeLayout) view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(
              View touchedView,
              MotionEvent event) {
        return target.onContainerTouch(touchedView, event);
      }
    });
    target.progressContainer = (RelativeLayout) finder.findRequiredView(source, R.id.progressContainer, "field 'progressContainer'");
    target.currentText = (TextView) finder.findRequiredView(source, R.id.currentText, "field 'currentText'");
    target.textLeft = (TextView) finder.findRequiredView(source, R.id.textLeft, "field 'textLeft'");
    // The view found under the seek id is stored in the seekBar field.
    target.seekBar = (SeekBar) finder.findRequiredView(source, R.id.seek, "field 'seek'");
    view = finder.findRequiredView(source, R.id.playButton, "field 'playButton' and method 'playButtonClicked'");
    target.playButton = (ImageView) view;
    // DebouncingOnClickListener ignores clicks that arrive right after a previous one, so quick
    // double taps do not toggle playback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
              View clickedView) {
        target.togglePlayback();
      }
    });
  }

  public static void reset(PreviewFragment target) {
    target.mainContainer = null;
    target.progressContainer = null;
    target.currentText = null;
    target.textLeft = null;
    target.seekBar = null;
    target.playButton = null;
  }
}
