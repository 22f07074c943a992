/*
 * Binds the views of a ShareActivity layout to that activity's fields and attaches its click
 * handlers, using a ButterKnife Finder to look each view up by resource id inside source. inject
 * fills the view fields, routes clicks to moreButton, cancelButtonClicked, openGallery and
 * onShareButtonClicked, and collects the share buttons into one list. reset sets every field that
 * inject assigned back to null. inject needs the layout to be in place already, which is why
 * ShareActivity calls ButterKnife.inject right after setContentView.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.cyrotro.picplaypost.R;

public class ShareActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.ShareActivity target, Object source) {
    // findRequiredView fails when the id is not in source, and the quoted description is used in
    // that failure message.
    target.openGroup = (android.view.ViewGroup) finder.findRequiredView(source, R.id.group_open1, "field 'openGroup'");
    View view;
    // The one lookup is used both to store openButton1 and to attach its listener, so the same
    // view instance gets both.
    view = finder.findRequiredView(source, R.id.btn_share_1, "field 'btnOpen1' and method 'moreButton'");
    target.openButton1 = view;
    // The debouncing listener folds rapid repeated taps into a single doClick, so a double tap
    // does not start two handlers.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.moreButton(p0);
        }
      });
    // Unlike btn_share_1, btn_share_2 and btn_share_3 are only stored here and get no click
    // listener.
    target.openButton2 = finder.findRequiredView(source, R.id.btn_share_2, "field 'btnOpen2'");
    target.openButton3 = finder.findRequiredView(source, R.id.btn_share_3, "field 'btnOpen3'");
    view = finder.findRequiredView(source, R.id.tx_cancel, "field 'mTxCancel' and method 'cancelButtonClicked'");
    target.cancelText = (android.widget.TextView) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.cancelButtonClicked(p0);
        }
      });
    target.statusText = (android.widget.TextView) finder.findRequiredView(source, R.id.tx_status, "field 'mTxStatus'");
    target.renderProgress = (android.widget.ProgressBar) finder.findRequiredView(source, R.id.pb_rendering, "field 'mPbRendering'");
    // The gallery button's click calls openGallery and casts the view to Button, so the layout
    // must declare it as a Button or the click fails.
    view = finder.findRequiredView(source, R.id.btn_gallery, "method 'galleryButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.openGallery((android.widget.Button) p0);
        }
      });
    // All seven platform buttons share onShareButtonClicked, which tells them apart later by view
    // id in getShareForView.
    view = finder.findRequiredView(source, R.id.btn_instagram, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareButtonClicked((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_email, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareButtonClicked((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_youtube, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareButtonClicked((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_facebook, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareButtonClicked((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_tumblr, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareButtonClicked((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_vine, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareButtonClicked((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_mms, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareButtonClicked((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_twitter, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareButtonClicked((android.widget.Button) p0);
        }
      });
    // Twelve buttons go into the list, including gallery and the three btn_share views, and each
    // is cast to Button. The openButton fields hold those three as plain View, but they must still
    // be Buttons to get through this cast. ShareActivity uses the list to enable or disable every
    // button in one pass.
    target.shareButtons = ButterKnife.Finder.listOf(
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_instagram, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_gallery, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_email, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_youtube, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_facebook, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_tumblr, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_vine, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_mms, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_twitter, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_share_1, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_share_2, "shareButtons")), 
        ((android.widget.Button) finder.findRequiredView(source, R.id.btn_share_3, "shareButtons")));
  }

  /**
   * Only the fields are cleared. The click listeners set in inject stay attached to the views.
   */
  public static void reset(com.cyrotro.picplaypost.ui.ShareActivity target) {
    target.openGroup = null;
    target.openButton1 = null;
    target.openButton2 = null;
    target.openButton3 = null;
    target.cancelText = null;
    target.statusText = null;
    target.renderProgress = null;
    target.shareButtons = null;
  }
}
