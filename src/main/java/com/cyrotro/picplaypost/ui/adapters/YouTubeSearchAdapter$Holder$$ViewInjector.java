/*
 * Assigns the YouTubeSearchAdapter Holder's image view and two text lines from the source through
 * ButterKnife's Finder, each lookup required; reset sets all three back to null.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorbelix.itunesmusicsdk.R;

public class YouTubeSearchAdapter$Holder$$ViewInjector {
  /**
   * A source missing any of the three ids makes findRequiredView throw.
   */
  public static void inject(ButterKnife.Finder finder, final YouTubeSearchAdapter.Holder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageView, "field 'imageView'");
    target.imageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.line1, "field 'line1'");
    target.line1 = (TextView) view;
    view = finder.findRequiredView(source, R.id.line2, "field 'line2'");
    target.line2 = (TextView) view;
  }

  public static void reset(YouTubeSearchAdapter.Holder target) {
    target.imageView = null;
    target.line1 = null;
    target.line2 = null;
  }
}
