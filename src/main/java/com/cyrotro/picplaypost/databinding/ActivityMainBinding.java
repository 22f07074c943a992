/*
 * Binds one layout of 23 view slots and routes clicks from eight ratio buttons and one container
 * to a single listener variable. The constructor maps the slots from the root, keeps the views as
 * final fields and invalidates to force a first pass. setListener raises dirty bit 0x2 and
 * requests a rebind. executeBindings reads and clears the flags under the lock and attaches one
 * shared OnClickListenerImpl, or null, to the nine views. The two view-model fields are stored and
 * returned but never bound.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotro.picplaypost.ui.controls.listview.BouncyHorizontalScrollView;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.viewmodel.AspectRatioArrowRightViewModel;
import com.cyrotro.picplaypost.viewmodel.BillingViewModel;
import com.viewpagerindicator.LinePageIndicator;

public class ActivityMainBinding extends ViewDataBinding {
    /**
     * No included layouts; the id table below is passed to mapBindings with it.
     */
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The table assigns slots 10 to 22. Slots 0 to 9 are found without it, and those are the
        // views whose tags are reset in the constructor.
        sViewsWithIds.put(2131231326, 10);
        sViewsWithIds.put(2131231373, 11);
        sViewsWithIds.put(2131231289, 12);
        sViewsWithIds.put(2131231313, 13);
        sViewsWithIds.put(2131230804, 14);
        sViewsWithIds.put(2131231036, 15);
        sViewsWithIds.put(2131230785, 16);
        sViewsWithIds.put(2131230780, 17);
        sViewsWithIds.put(2131231311, 18);
        sViewsWithIds.put(2131231044, 19);
        sViewsWithIds.put(2131231089, 20);
        sViewsWithIds.put(2131231080, 21);
        sViewsWithIds.put(2131231185, 22);
    }

    // views
    public final View headerView;
    public final LinearLayout adContainer;
    public final Button firstRatioButton;
    public final Button secondRatioButton;
    public final Button thirdRatioButton;
    public final Button fourthRatioButton;
    public final Button fifthRatioButton;
    public final Button sixthRatioButton;
    public final Button seventhRatioButton;
    public final Button eighthRatioButton;
    public final View dividerView;
    public final FrameLayout frameLayout;
    public final BouncyHorizontalScrollView ratioScrollView;
    public final ImageView arrowRightView;
    public final TextView textView1;
    public final ImageView imageView2;
    public final ImageView imageView3;
    public final LinePageIndicator pageIndicator;
    public final View shadowView;
    public final TextView textView2;
    public final LinearLayout linearLayout2;
    public final ViewPager framesPager;
    public final RelativeLayout relativeLayout;
    /**
     * Starts with all bits set. This initializer runs before the constructor body, whose
     * invalidateAll then narrows the value to 0x8.
     */
    private long mDirtyFlags = -1;
    private AspectRatioArrowRightViewModel aspectRatioViewModel;
    private IOnClickListener listener;
    private OnClickListenerImpl mOnClickListener;
    private BillingViewModel viewModel;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Requests 23 slots, indices 0 to 22, matching the highest slot in the id table.
        final Object[] bindings = mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds);
        // Field names do not follow slot order: eighthRatioButton is slot 1, firstRatioButton is
        // slot 2 and thirdRatioButton is slot 8. Each cast must match its slot.
        this.frameLayout = (FrameLayout) bindings[0];
        // Each view in slots 0 to 9 has its tag reset right after it is read.
        this.frameLayout.setTag(null);
        this.eighthRatioButton = (Button) bindings[1];
        this.eighthRatioButton.setTag(null);
        this.firstRatioButton = (Button) bindings[2];
        this.firstRatioButton.setTag(null);
        this.thirdRatioButton = (Button) bindings[8];
        this.thirdRatioButton.setTag(null);
        this.seventhRatioButton = (Button) bindings[3];
        this.seventhRatioButton.setTag(null);
        this.secondRatioButton = (Button) bindings[4];
        this.secondRatioButton.setTag(null);
        this.sixthRatioButton = (Button) bindings[5];
        this.sixthRatioButton.setTag(null);
        this.fifthRatioButton = (Button) bindings[6];
        this.fifthRatioButton.setTag(null);
        this.fourthRatioButton = (Button) bindings[7];
        this.fourthRatioButton.setTag(null);
        // Slot 9 is the ninth view given the shared click handler in executeBindings.
        this.relativeLayout = (RelativeLayout) bindings[9];
        this.relativeLayout.setTag(null);
        // Views from the id table keep their tags and receive no bindings.
        this.linearLayout2 = (LinearLayout) bindings[10];
        this.framesPager = (ViewPager) bindings[11];
        this.pageIndicator = (LinePageIndicator) bindings[12];
        this.textView2 = (TextView) bindings[13];
        this.adContainer = (LinearLayout) bindings[16];
        this.textView1 = (TextView) bindings[21];
        this.ratioScrollView = (BouncyHorizontalScrollView) bindings[15];
        this.imageView3 = (ImageView) bindings[22];
        this.imageView2 = (ImageView) bindings[20];
        this.dividerView = (View) bindings[14];
        this.headerView = (View) bindings[17];
        this.shadowView = (View) bindings[18];
        this.arrowRightView = (ImageView) bindings[19];
        setRootTag(root);
        // Calling this last guarantees a pass runs even though setListener may never be called.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns, not ORs, so a pending 0x2 is dropped, but 0x8 alone still matches the 0xa
            // mask.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True whenever any bit is set, including the all-bits value before the constructor's
            // invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        // The two view-model setters notify no property id, so they are not reachable here.
        boolean variableSet = true;
        if (1 == variableId) {
            setListener((IOnClickListener) variable);
        }
        else {
            // Any id but 1 is not applied and returns false; a wrong type for id 1 fails the cast
            // with a ClassCastException.
            variableSet = false;
        }
        return variableSet;
    }

    public void setAspectRatioViewModel(AspectRatioArrowRightViewModel AspectRatioViewModel) {
        // Raises no dirty bit and requests no rebind; executeBindings does not read this field.
        this.aspectRatioViewModel = AspectRatioViewModel;
    }

    public AspectRatioArrowRightViewModel getAspectRatioViewModel() {
        return aspectRatioViewModel;
    }

    public void setListener(IOnClickListener Listener) {
        // The field is written before the flag, so the pass that sees the bit reads the new
        // listener.
        this.listener = Listener;
        synchronized (this) {
            // 0x2 marks the listener. executeBindings() tests 0xa, which is 0x2 | 0x8, so a new
            // listener or invalidateAll rewires all nine views.
            mDirtyFlags |= 0x2L;
        }
        // Announces property id 1 to observers of this binding, the same id setVariable accepts,
        // then schedules the pass.
        notifyPropertyChanged(1);
        requestRebind();
    }

    public void setViewModel(BillingViewModel ViewModel) {
        // Stores only, like setAspectRatioViewModel; no flag, notification or rebind follows.
        this.viewModel = ViewModel;
    }

    public BillingViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Zero local fields were passed to the base constructor, so nothing is registered that
        // could report a change.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Example: fresh binding, then setListener gives 0x8 | 0x2 = 0xa, and 0xa & 0xa is
            // nonzero, so all nine views are rewired in one pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        IOnClickListener listener = this.listener;
        OnClickListenerImpl listenerOnClickAndroidViewViewOnClickListener = null;

        if ((dirtyFlags & 0xaL) != 0) {
            // A null listener leaves the local null, and the block below then clears click
            // handling on all nine views.
            if (listener != null) {
                // read listener::onClick(null)
                if (mOnClickListener == null) {
                    // Made once and reused; later passes only replace its delegate.
                    mOnClickListener = new OnClickListenerImpl();
                }
                listenerOnClickAndroidViewViewOnClickListener = mOnClickListener.setListener(listener);
            }
        }
        // batch finished
        if ((dirtyFlags & 0xaL) != 0) {

            // One handler instance serves all nine views, so the listener must tell clicks apart
            // by the View it receives.
            this.firstRatioButton.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.secondRatioButton.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.thirdRatioButton.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.fourthRatioButton.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.fifthRatioButton.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.sixthRatioButton.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.seventhRatioButton.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.eighthRatioButton.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.relativeLayout.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
        }
    }

    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener {
        private IOnClickListener listener;

        public OnClickListenerImpl setListener(IOnClickListener value) {
            this.listener = value;
            // Null in gives null out, so the caller attaches no handler instead of one with a null
            // delegate.
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            // The delegate is non-null here, because only an instance whose setListener got a
            // non-null value is attached.
            this.listener.onClick(arg0);
        }
    }
}
