/*
 * Binds the views of one song row to an ITuneController. Each required view is looked up by id in
 * the source and stored in the matching public field. The media-controller, buy and use-song views
 * also get click listeners that all forward the clicked view to the controller's onButtonClick,
 * which tells them apart by id. reset sets every field back to null. The controller's constructor
 * runs this binding through ButterKnife.inject before it touches any of these fields.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lorbelix.itunesmusicsdk.R;

public class ITuneController$$ViewInjector
{
  /**
   * findRequiredView throws if the id is absent from the source, using the quoted description in
   * the message, so a layout missing any of these views fails here rather than later with a null
   * field.
   */
  public static void inject(ButterKnife.Finder finder, final ITuneController target, Object source)
  {
    target.artworkView = ((ImageView)finder.findRequiredView(source, R.id.idMSIImageView, "field 'imageView'"));
    target.titleView = ((TextView)finder.findRequiredView(source, R.id.idMSITextView1, "field 'title'"));
    target.labelView = ((TextView)finder.findRequiredView(source, R.id.idMSITextView2, "field 'label'"));
    target.timerView = ((TextView)finder.findRequiredView(source, R.id.idMSIMediaTime, "field 'timer'"));
    target.mediaControllerLayout = finder.findRequiredView(source, R.id.idMSIExpand, "field 'mediaControllerLayout'");
    target.seekBar = ((SeekBar)finder.findRequiredView(source, R.id.idMSIMediaSeekBar, "field 'seekBar'"));
    // One lookup fills mediaButton through a cast to ImageButton, so the layout must hold an
    // ImageButton under this id or the cast throws.
    View mediaControllerView = finder.findRequiredView(source, R.id.idMSIMediaController, "field 'mediaController' and method 'onClick'");
    target.mediaButton = ((ImageButton)mediaControllerView);
    // The debouncing listener suppresses rapid repeat clicks before doClick forwards the view.
    mediaControllerView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View view)
      {
        target.onButtonClick(view);
      }
    });
    View buyView = finder.findRequiredView(source, R.id.idMSIBuyButton, "field 'buySongButton' and method 'onClick'");
    target.buySongButton = buyView;
    buyView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View view)
      {
        target.onButtonClick(view);
      }
    });
    View useSongView = finder.findRequiredView(source, R.id.idMSIUseSongButton, "field 'useSongButton' and method 'onClick'");
    target.useSongButton = useSongView;
    useSongView.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View view)
      {
        target.onButtonClick(view);
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay on the views and still hold the target.
   */
  public static void reset(ITuneController target)
  {
    target.artworkView = null;
    target.titleView = null;
    target.labelView = null;
    target.timerView = null;
    target.mediaControllerLayout = null;
    target.seekBar = null;
    target.mediaButton = null;
    target.buySongButton = null;
    target.useSongButton = null;
  }
}
