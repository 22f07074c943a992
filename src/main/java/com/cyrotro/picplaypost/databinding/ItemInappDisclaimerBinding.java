/*
 * Wires a disclaimer panel's positive and negative buttons to one clickListener; the title and six
 * text lines are looked up for direct access but are not bound. setClickListener sets bit 0x1 and
 * requests a rebind. executeBindings then puts the listener into the cached OnClickListenerImpl
 * and installs that same instance on both buttons, so the listener has to tell them apart by the
 * View it receives.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.cyrotro.picplaypost.R;

public class ItemInappDisclaimerBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 3 to 9 are found by id; slots 0 to 2 are the tagged container and buttons, whose
        // tags are cleared in the constructor.
        sViewsWithIds.put(R.id.title, 9);
        sViewsWithIds.put(R.id.firstLine, 3);
        sViewsWithIds.put(R.id.secondLine, 4);
        sViewsWithIds.put(R.id.thirdLine, 5);
        sViewsWithIds.put(R.id.fourthLine, 6);
        sViewsWithIds.put(R.id.fifthLine, 7);
        sViewsWithIds.put(R.id.sixthLine, 8);
    }
    // views
    public final android.widget.TextView firstLine;
    public final android.widget.TextView fifthLine;
    public final android.widget.TextView fourthLine;
    public final android.widget.LinearLayout container;
    public final android.widget.TextView negativeButton;
    public final android.widget.TextView positiveButton;
    public final android.widget.TextView secondLine;
    public final android.widget.TextView sixthLine;
    public final android.widget.TextView titleView;
    public final android.widget.TextView thirdLine;
    // variables
    private com.cyrotro.picplaypost.utils.IOnClickListener clickListener;
    // listeners
    private OnClickListenerImpl mClientClickListenerDisplayOptionDialog;

    /**
     * Pending-update bitmask guarded by synchronized blocks; the constructor's invalidateAll
     * replaces the -1 start value with 2.
     */
    private long dirtyFlags = -1L;

    public ItemInappDisclaimerBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 0 observable fields, so onFieldChange never requests a rebind.
        super(bindingComponent, root, 0);
        // 10 is the lookup array size, one slot per view held below.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.firstLine = (android.widget.TextView) bindings[3];
        this.fifthLine = (android.widget.TextView) bindings[7];
        this.fourthLine = (android.widget.TextView) bindings[6];
        this.container = (android.widget.LinearLayout) bindings[0];
        this.container.setTag(null);
        this.negativeButton = (android.widget.TextView) bindings[2];
        this.negativeButton.setTag(null);
        this.positiveButton = (android.widget.TextView) bindings[1];
        this.positiveButton.setTag(null);
        this.secondLine = (android.widget.TextView) bindings[4];
        this.sixthLine = (android.widget.TextView) bindings[8];
        this.titleView = (android.widget.TextView) bindings[9];
        this.thirdLine = (android.widget.TextView) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
                // 2 is the full-invalidation bit; together with the listener bit 0x1 it forms mask
                // 0x3, which covers the whole bind.
                dirtyFlags = 2;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 1 is accepted; any other id returns false and changes nothing.
        if (1 == variableId) {
            setClickListener((com.cyrotro.picplaypost.utils.IOnClickListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClickListener(com.cyrotro.picplaypost.utils.IOnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized(this) {
            // 0x1 falls inside mask 0x3, so the next bind reinstalls both button listeners.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is nothing to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            // Flags are copied and cleared under one lock so a listener change during the bind
            // triggers another pass.
            this.dirtyFlags = 0;
        }
        // variables
        final com.cyrotro.picplaypost.utils.IOnClickListener clickListener = this.clickListener;

        // listeners
        OnClickListenerImpl clickListenerOnClick = null;

        // 0x3 is 0x1 and 0x2; a null clickListener skips the wrapper and leaves
        // clickListenerOnClick null.
        if ((dirtyFlags & 0x3L) != 0 && clickListener != null) {
            // reuse the cached listener wrapper
            if (mClientClickListenerDisplayOptionDialog == null) {
                mClientClickListenerDisplayOptionDialog = new OnClickListenerImpl();
            }
            // The wrapper is created once and then refilled, so both buttons keep pointing at the
            // same object across rebinds.
            clickListenerOnClick = mClientClickListenerDisplayOptionDialog.setValue(clickListener);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // A null clickListenerOnClick removes the listener from both buttons at once.
            this.negativeButton.setOnClickListener(clickListenerOnClick);
            this.positiveButton.setOnClickListener(clickListenerOnClick);
        }
    }

    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * Listener receiving the forwarded clicks, overwritten on each bind with a non-null
         * listener.
         */
        private com.cyrotro.picplaypost.utils.IOnClickListener value;
        public OnClickListenerImpl setValue(com.cyrotro.picplaypost.utils.IOnClickListener value) {
            this.value = value;
            // Yields null for a null listener so the result can be passed straight to
            // setOnClickListener.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Only reachable after setValue got a non-null listener, since only then is this
            // wrapper installed.
            this.value.onClick(view); 
        }
    }
    // dirty flag values
    /* flag mapping
        flag 0 (0x1L): clickListener
        flag 1 (0x2L): null
    flag mapping end*/
}
