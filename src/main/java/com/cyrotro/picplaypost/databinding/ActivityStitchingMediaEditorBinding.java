/*
 * Attaches one click listener to both the save button and the title view of the stitching editor
 * layout, and exposes the other views for direct use. No fields are observed, so setListener and
 * invalidateAll are the only sources of dirty bits. executeBindings reapplies the listener when
 * either of those bits is set.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;
import com.cyrotro.picplaypost.utils.IOnClickListener;

public class ActivityStitchingMediaEditorBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Gives progressContainer, gridView and controlsLayout their slots 3 to 5 in the bindings
     * array, looked up by view id.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * A single wrapper reused across rebinds, created on the first non-null listener.
     */
    private OnClickListenerImpl clickListenerImpl;
    static {
        viewIdMap.put(2131231078, 3);
        viewIdMap.put(2131231108, 4);
        viewIdMap.put(2131231076, 5);
    }
    // views
    public final RelativeLayout rootLayout;
    public final LinearLayout controlsLayout;
    public final TextView saveButton;
    public final RelativeLayout progressContainer;
    public final TextView titleView;
    public final BouncyGridView gridView;
    // variables
    private IOnClickListener listener;
    // 0x1 marks the listener, 0x2 requests a full rebind
    private long mDirtyFlags = -1L;

    public ActivityStitchingMediaEditorBinding(DataBindingComponent bindingComponent, View root) {
        // No observable slots, which matches onFieldChange ignoring every change.
        super(bindingComponent, root, 0);
        // Six slots: the root layout at 0, and the tagged title view and save button at 1 and 2.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, includes, viewIdMap);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.controlsLayout = (LinearLayout) bindings[5];
        this.saveButton = (TextView) bindings[2];
        this.saveButton.setTag(null);
        this.progressContainer = (RelativeLayout) bindings[3];
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.gridView = (BouncyGridView) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 matches the 0x3 mask, so the first pass applies the listener even before
                // setListener is called; with no listener yet, both views get null.
                mDirtyFlags = 0x2L;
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
        boolean variableSet = true;
        // Only variable id 1 is accepted; any other id returns false and changes nothing.
        if (1 == variableId) {
            setListener((IOnClickListener) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Sets bit 0x1 and requests a rebind; the views receive the listener on the next
     * executeBindings pass, not during this call.
     */
    public void setListener(IOnClickListener listener) {
        this.listener = listener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the mask under one lock keeps a setListener call made during the
        // update from being lost, because it sets a new bit and schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        IOnClickListener listener = this.listener;
        View.OnClickListener viewModelToBuildStitchPlusAndroidViewViewOnClickListener = null;

        // A null listener leaves the local null, so both views have their click listener removed.
        if ((dirtyFlags & 0x3L) != 0) {
                if (listener != null) {
                    viewModelToBuildStitchPlusAndroidViewViewOnClickListener = (((clickListenerImpl == null) ? (clickListenerImpl = new OnClickListenerImpl()) : clickListenerImpl).setListener(listener));
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Both views share the same wrapper, so a click on either reaches the same
            // IOnClickListener, with the clicked view as the argument.
            this.saveButton.setOnClickListener(viewModelToBuildStitchPlusAndroidViewViewOnClickListener);
            this.titleView.setOnClickListener(viewModelToBuildStitchPlusAndroidViewViewOnClickListener);
        }
    }


    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener{
        private IOnClickListener value;
        public OnClickListenerImpl setListener(IOnClickListener value) {
            this.value = value;
            // Null in, null out, so a view never holds a wrapper with no target.
            return value == null ? null : this;
        }
        @Override
        public void onClick(View view) {
            this.value.onClick(view); 
        }
    }
}
