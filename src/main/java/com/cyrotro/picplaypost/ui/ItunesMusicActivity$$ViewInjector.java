package com.cyrotro.picplaypost.ui;

import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.lorbelix.itunesmusicsdk.R;

public class ItunesMusicActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.ItunesMusicActivity target, Object source) {
    // Each cast must match the field's declared type in the activity, or injection fails with
    // ClassCastException.
    target.searchBouncyList = (android.widget.ScrollView) finder.findRequiredView(source, R.id.idMSIScrollView1, "field 'searchBouncyList'");
    target.trendBouncyList = (android.widget.ScrollView) finder.findRequiredView(source, R.id.idMSIScrollView3, "field 'trendBouncyList'");
    target.trendingItemContainer = (ViewGroup) finder.findRequiredView(source, R.id.idMSITrendList, "field 'trendingItemContainer'");
    target.progressBar = finder.findRequiredView(source, R.id.idMSIProgress, "field 'progressBar'");
    target.searchItemContainer = (ViewGroup) finder.findRequiredView(source, R.id.idMSISearchList, "field 'searchItemContainer'");
    target.trendingBanner = finder.findRequiredView(source, R.id.idTrendingBanner, "field 'trendingBanner'");
  }

  /**
   * After this, all injected view fields are null. Any later access in the activity throws
   * NullPointerException.
   */
  public static void reset(com.cyrotro.picplaypost.ui.ItunesMusicActivity target) {
    target.searchBouncyList = null;
    target.trendBouncyList = null;
    target.trendingItemContainer = null;
    target.progressBar = null;
    target.searchItemContainer = null;
    target.trendingBanner = null;
  }
}
