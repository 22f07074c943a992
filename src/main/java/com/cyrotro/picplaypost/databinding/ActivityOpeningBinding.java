/*
 * Maps a two-view layout to final fields and binds nothing. The binding pass exists only to clear
 * the dirty flags that the constructor's invalidateAll sets. setVariable accepts no variable id.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

public class ActivityOpeningBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Places one view id in slot 1; slot 0, the root layout, is found without the table.
        sViewsWithIds.put(2131231371, 1);
    }

    // views
    public final android.widget.ImageView imageView;
    public final android.widget.RelativeLayout rootLayout;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ActivityOpeningBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Two slots, indices 0 and 1.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.imageView = (android.widget.ImageView) bindings[1];
        // Only the slot 0 view has its tag reset; the slot 1 view from the id table keeps its tag.
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Narrows the initializer's all-bits value to 0x1, keeping hasPendingBindings true
            // until the next pass.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        // No variables exist, so every id is reported as unset.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Nothing is bound, so a pass only clears the pending flags, and hasPendingBindings() then
        // returns false until the next invalidateAll.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }
}
