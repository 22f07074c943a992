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

/**
 * Nine clickable views share one click forwarder. The two view models are stored but play no part
 * in binding.
 */
public class ActivityMainBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // The 13 views found by id take slots 10 to 22 and tagged views take slots 0 to 9, 23
        // slots in all, matching the count given to mapBindings.
        sViewsWithIds = new SparseIntArray();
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
    public final LinearLayout linearLayout1;
    public final Button button1;
    public final Button button2;
    public final Button button3;
    public final Button button4;
    public final Button button5;
    public final Button button6;
    public final Button button7;
    public final Button button8;
    public final View dividerView;
    public final FrameLayout frameLayout;
    public final BouncyHorizontalScrollView horizontalScroll;
    public final ImageView imageView1;
    public final TextView textView1;
    public final ImageView imageView2;
    public final ImageView imageView3;
    public final LinePageIndicator pageIndicator;
    public final View shadowView;
    public final TextView textView2;
    public final LinearLayout linearLayout2;
    public final ViewPager pager;
    public final RelativeLayout relativeLayout;
    private long mDirtyFlags = -1;
    private AspectRatioArrowRightViewModel aspectRatioViewModel;
    private IOnClickListener listener;
    private OnClickListenerImpl mOnClickListener;
    private BillingViewModel viewModel;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds);
        // Field names do not follow slot order: button8 is slot 1, button1 is slot 2 and button3
        // is slot 8. Each cast must match its slot.
        this.frameLayout = (FrameLayout) bindings[0];
        this.frameLayout.setTag(null);
        this.button8 = (Button) bindings[1];
        this.button8.setTag(null);
        this.button1 = (Button) bindings[2];
        this.button1.setTag(null);
        this.button3 = (Button) bindings[8];
        this.button3.setTag(null);
        this.button7 = (Button) bindings[3];
        this.button7.setTag(null);
        this.button2 = (Button) bindings[4];
        this.button2.setTag(null);
        this.button6 = (Button) bindings[5];
        this.button6.setTag(null);
        this.button5 = (Button) bindings[6];
        this.button5.setTag(null);
        this.button4 = (Button) bindings[7];
        this.button4.setTag(null);
        this.relativeLayout = (RelativeLayout) bindings[9];
        this.relativeLayout.setTag(null);
        this.linearLayout2 = (LinearLayout) bindings[10];
        this.pager = (ViewPager) bindings[11];
        this.pageIndicator = (LinePageIndicator) bindings[12];
        this.textView2 = (TextView) bindings[13];
        this.linearLayout1 = (LinearLayout) bindings[16];
        this.textView1 = (TextView) bindings[21];
        this.horizontalScroll = (BouncyHorizontalScrollView) bindings[15];
        this.imageView3 = (ImageView) bindings[22];
        this.imageView2 = (ImageView) bindings[20];
        this.dividerView = (View) bindings[14];
        this.headerView = (View) bindings[17];
        this.shadowView = (View) bindings[18];
        this.imageView1 = (ImageView) bindings[19];
        a(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the initial -1 so that only 0x8, the full-rebind bit, is pending.
            mDirtyFlags = 0x8L;
        }
        g();
    }

    @Override
    public boolean e() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void setAspectRatioViewModel(AspectRatioArrowRightViewModel AspectRatioViewModel) {
        // Neither view-model setter sets a dirty bit, so changing either causes no rebind.
        this.aspectRatioViewModel = AspectRatioViewModel;
    }

    public AspectRatioArrowRightViewModel getAspectRatioViewModel() {
        return aspectRatioViewModel;
    }

    public void setListener(IOnClickListener Listener) {
        this.listener = Listener;
        synchronized (this) {
            // 0x2 marks the listener. d() tests 0xa, which is 0x2 | 0x8, so a new listener or
            // invalidateAll rewires all nine views.
            mDirtyFlags |= 0x2L;
        }
        a(1);
        g();
    }

    public void setViewModel(BillingViewModel ViewModel) {
        this.viewModel = ViewModel;
    }

    public BillingViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void d() {
        long dirtyFlags = 0;
        // Flags are read and reset under the lock so changes that arrive mid-pass are kept for the
        // next pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        IOnClickListener listener = this.listener;
        OnClickListenerImpl listenerOnClickAndroidViewViewOnClickListener = null;

        if ((dirtyFlags & 0xaL) != 0) {
            // A null listener leaves the local null, which clears the click listener of all nine
            // views.
            if (listener != null) {
                // read listener::onClick(null)
                if (mOnClickListener == null) {
                    mOnClickListener = new OnClickListenerImpl();
                }
                listenerOnClickAndroidViewViewOnClickListener = mOnClickListener.setListener(listener);
            }
        }
        // batch finished
        if ((dirtyFlags & 0xaL) != 0) {

            this.button1.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button2.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button3.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button4.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button5.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button6.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button7.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button8.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            // relativeLayout in slot 9 is the only non-button view that receives the shared
            // listener.
            this.relativeLayout.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
        }
    }

    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener {
        private IOnClickListener listener;

        public OnClickListenerImpl setListener(IOnClickListener value) {
            this.listener = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.listener.onClick(arg0);
        }
    }
}
