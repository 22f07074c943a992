/*
 * Gives typed access to a dialog layout's root, button row, content area, message and title views
 * without binding any values. The constructor finds the five views once; there are no variables or
 * observed fields, so dirtyFlags only records whether the first, empty bind has run.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.cyrotro.picplaypost.R;

public class DialogOpenContainerBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.button_layout, 1);
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(R.id.message, 3);
        sViewsWithIds.put(R.id.content_layout, 4);
    }
    // views
    public final android.widget.LinearLayout buttonLayout;
    public final android.widget.LinearLayout contentLayout;
    public final android.widget.RelativeLayout rootLayout;
    public final android.widget.TextView messageView;
    public final android.widget.TextView titleView;

    private long dirtyFlags = -1L;

    public DialogOpenContainerBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 0 observable fields, which is why onFieldChange always returns false.
        super(bindingComponent, root, 0);
        // Slot 0 is the root, found by its tag and then cleared; slots 1 to 4 come from the id
        // table.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.buttonLayout = (android.widget.LinearLayout) bindings[1];
        this.contentLayout = (android.widget.LinearLayout) bindings[4];
        this.messageView = (android.widget.TextView) bindings[3];
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleView = (android.widget.TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
                // 1 is the only flag; executeBindings clears it, after which hasPendingBindings
                // returns false until invalidateAll runs again.
                dirtyFlags = 1;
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
            // This binding declares no variables, so every id is rejected and nothing changes.
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only the flags are cleared; no view is written during a bind.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
    // dirty flag values
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
