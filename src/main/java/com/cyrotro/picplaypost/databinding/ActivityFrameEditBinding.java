/*
 * Holds eleven view references for one layout, each passed in once by a subclass constructor and
 * kept final. It also holds two variables that subclasses store: a click listener and a billing
 * view model. The only concrete behaviour here is assigning the fields and returning the view
 * model; subclasses decide what setting each variable does.
 */
package com.cyrotro.picplaypost.databinding;

import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.viewmodel.BillingViewModel;

public abstract class ActivityFrameEditBinding extends android.databinding.ViewDataBinding {
  /**
   * Set by subclass setListener and read by subclass executeBindings when the buttons' click
   * handlers are attached.
   */
  protected IOnClickListener listener;
  /**
   * Written by subclass setViewModel and returned unchanged by getViewModel.
   */
  protected BillingViewModel viewModel;
  public final android.widget.ImageView imageView;
  public final android.widget.Button button1;
  public final android.widget.Button button2;
  public final android.widget.Button button3;
  public final android.widget.Button button4;
  public final android.widget.Button button5;
  public final android.widget.LinearLayout linearContainer;
  public final android.widget.RelativeLayout relativeLayout1;
  public final android.widget.RelativeLayout relativeLayout2;
  public final com.cyrotro.picplaypost.ui.controls.ObjectTransformationControl transformationControl;
  public final android.widget.RelativeLayout relativeLayout3;
  /**
   * localFieldCount goes straight to the base class. The views are stored in parameter order, so a
   * subclass must cast each slot of its mapped array to the matching parameter.
   */
  protected ActivityFrameEditBinding(android.databinding.DataBindingComponent bindingComponent, android.view.View root, int localFieldCount
    , android.widget.ImageView imageView
    , android.widget.Button button1
    , android.widget.Button button2
    , android.widget.Button button3
    , android.widget.Button button4
    , android.widget.Button button5
    , android.widget.LinearLayout linearContainer
    , android.widget.RelativeLayout relativeLayout1
    , android.widget.RelativeLayout relativeLayout2
    , com.cyrotro.picplaypost.ui.controls.ObjectTransformationControl transformationControl
    , android.widget.RelativeLayout relativeLayout3
  ) {
    super(bindingComponent, root, localFieldCount);
    this.imageView = imageView;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.button5 = button5;
    this.linearContainer = linearContainer;
    this.relativeLayout1 = relativeLayout1;
    this.relativeLayout2 = relativeLayout2;
    this.transformationControl = transformationControl;
    this.relativeLayout3 = relativeLayout3;
  }
  /**
   * Implementations mark the listener dirty so the next executeBindings() pass rewires the five
   * buttons.
   */
  public abstract void setListener(IOnClickListener listener);

  /**
   * The subclasses shown only store the value here, setting no dirty bit and requesting no rebind.
   */
  public abstract void setViewModel(BillingViewModel viewModel);
  public BillingViewModel getViewModel() {
    return viewModel;
  }

}
