/*
 * Binds the shared view holder to a second layout variant in the same way as the default
 * implementation. It maps eleven slots from the root, passes them to the parent constructor and
 * marks a full rebind. A later executeBindings pass turns the stored listener into click handlers
 * on the five buttons. Dirty bits in mDirtyFlags are the only link between the setters and the
 * binding pass, and they are guarded by the instance lock. The view model is stored but never
 * bound.
 */
package com.cyrotro.picplaypost.databinding;

import android.view.View;

import com.cyrotro.picplaypost.utils.IOnClickListener;

public class ActivityFrameEditBindingXlargeImpl extends ActivityFrameEditBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Ids here fill slots 6 to 10. The views in slots 0 to 5 are located without this table
        // and have their tags reset after mapping.
        sViewsWithIds.put(2131231391, 6);
        sViewsWithIds.put(2131231015, 7);
        sViewsWithIds.put(2131230824, 8);
        sViewsWithIds.put(2131230868, 9);
        sViewsWithIds.put(2131231376, 10);
    }
    // listeners
    private OnClickListenerImpl mOnClickListener;

    public ActivityFrameEditBindingXlargeImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivityFrameEditBindingXlargeImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts must match slot numbers, not button order; for example, button1 is slot 1, button3
        // is slot 4 and button5 is slot 2.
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
        // Replaces the all-bits value set by the field initializer with 0x4, so hasPendingBindings
        // stays true until the first pass.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any pending listener bit, which is safe for rewiring because 0x4 on
                // its own matches the 0x5 mask.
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
            // 0x1 means the listener changed. Together with the 0x4 invalidate bit it forms the
            // 0x5 mask tested in executeBindings().
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewModel(com.cyrotro.picplaypost.viewmodel.BillingViewModel ViewModel) {
        // Only stores the value; no flag is raised and no pass reads it.
        this.viewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable was registered with zero local fields, so there is never a change to
        // handle.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The snapshot decides this pass; a setter running concurrently raises new bits for
            // the next pass. For example, flags 0x1 from setListener alone give 0x1 & 0x5 = 0x1,
            // so the buttons are rewired.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        IOnClickListener listener = this.listener;
        OnClickListenerImpl listenerOnClickAndroidViewViewOnClickListener = null;

        if ((dirtyFlags & 0x5L) != 0) {
        // A null listener skips this block, leaving the local null, so every button's click
        // listener is cleared below.
        if (listener != null) {
            // read listener::onClick(null)
            if (mOnClickListener == null) {
                // One instance per binding, created lazily and reused on each later pass.
                mOnClickListener = new OnClickListenerImpl();
            }
            listenerOnClickAndroidViewViewOnClickListener = mOnClickListener.setListener(listener);
        }
        }
        // batch finished
        if ((dirtyFlags & 0x5L) != 0) {

            // All five buttons share the same handler instance, so one delegate swap affects each
            // of them.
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
            // A null value returns null so the caller attaches no handler at all.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) { 
            // Reached only through an attached instance, whose delegate was set non-null before
            // attachment.
            this.listener.onClick(arg0); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
