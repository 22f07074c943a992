/*
 * Binds the abstract view holder to one layout and keeps the click handling of its five buttons in
 * step with the listener variable. The constructor maps eleven view slots from the root, passes
 * them up and invalidates so that a first binding pass runs. setListener and invalidateAll set
 * bits in mDirtyFlags and request a rebind. executeBindings later takes and clears those bits
 * under the instance lock and attaches one shared OnClickListenerImpl, or null, to every button.
 * The view model is only stored.
 */
package com.cyrotro.picplaypost.databinding;

import android.view.View;

import com.cyrotro.picplaypost.utils.IOnClickListener;

public class ActivityFrameEditBindingImpl extends ActivityFrameEditBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps view ids to binding slots 6 to 10. Slots 0 to 5 are not in this table, and those
        // are the views whose tags are reset below.
        sViewsWithIds.put(2131231391, 6);
        sViewsWithIds.put(2131231015, 7);
        sViewsWithIds.put(2131230824, 8);
        sViewsWithIds.put(2131230868, 9);
        sViewsWithIds.put(2131231376, 10);
    }
    // listeners
    private OnClickListenerImpl mOnClickListener;

    public ActivityFrameEditBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivityFrameEditBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means nothing is observed, which is why onFieldChange returns false.
        // Slot numbers do not follow button names: button2 is slot 3 and button5 is slot 2.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[8]
            , (android.widget.Button) bindings[1]
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            , (android.widget.Button) bindings[5]
            , (android.widget.Button) bindings[2]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.RelativeLayout) bindings[0]
            , (com.cyrotro.picplaypost.ui.controls.ObjectTransformationControl) bindings[10]
            , (android.widget.RelativeLayout) bindings[6]
            );
        this.button1.setTag(null);
        this.button2.setTag(null);
        this.button3.setTag(null);
        this.button4.setTag(null);
        this.button5.setTag(null);
        this.relativeLayout2.setTag(null);
        setRootTag(root);
        // Runs after the field initializer has set every bit, and narrows the flags to the single
        // full-rebind bit 0x4.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, which drops a pending 0x1, but 0x4 alone still passes
                // the 0x5 test in executeBindings.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        // setViewModel notifies no property id, so it is not reachable through setVariable.
        boolean variableSet = true;
        if (1 == variableId) {
            setListener((com.cyrotro.picplaypost.utils.IOnClickListener) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setListener(com.cyrotro.picplaypost.utils.IOnClickListener Listener) {
        this.listener = Listener;
        synchronized(this) {
            // Bit 0x1 marks a new listener. executeBindings() tests 0x5, which is 0x1 | 0x4, so
            // either a new listener or invalidateAll rewires the buttons.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewModel(com.cyrotro.picplaypost.viewmodel.BillingViewModel ViewModel) {
        // No dirty bit and no rebind request follow, and executeBindings never reads the view
        // model.
        this.viewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing in one locked step means a setListener call made during the pass
            // sets fresh bits and schedules another pass. Example: 0x4 from the constructor plus
            // 0x1 from setListener gives 0x5, and 0x5 & 0x5 is nonzero, so the buttons are
            // rewired.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        IOnClickListener listener = this.listener;
        OnClickListenerImpl listenerOnClickAndroidViewViewOnClickListener = null;

        if ((dirtyFlags & 0x5L) != 0) {
        // With a null listener the local stays null, so the block below clears click handling on
        // all five buttons.
        if (listener != null) {
            // read listener::onClick(null)
            if (mOnClickListener == null) {
                // Created once per binding and reused; later passes only swap its delegate.
                mOnClickListener = new OnClickListenerImpl();
            }
            listenerOnClickAndroidViewViewOnClickListener = mOnClickListener.setListener(listener);
        }
        }
        // batch finished
        if ((dirtyFlags & 0x5L) != 0) {

            this.button1.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button2.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button3.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button4.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
            this.button5.setOnClickListener(listenerOnClickAndroidViewViewOnClickListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener {
        private IOnClickListener listener;
        public OnClickListenerImpl setListener(IOnClickListener value) {
            this.listener = value;
            // Returning this lets the caller attach one instance to every button; null tells it to
            // attach nothing.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) { 
            // The delegate is never null here, because the instance is attached only after
            // setListener has received a non-null value.
            this.listener.onClick(arg0); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
