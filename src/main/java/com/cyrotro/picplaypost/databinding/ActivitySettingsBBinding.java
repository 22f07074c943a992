/*
 * Maps a four-view layout to final fields and binds nothing. The id table places three views, and
 * the root layout is found without it. invalidateAll sets a single flag, and executeBindings only
 * clears it. setVariable accepts no variable id.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.mediarouter.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chauthai.overscroll.RecyclerViewBouncy;

public class ActivitySettingsBBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The key for slot 1 comes from a constant of the imported R class; slots 2 and 3 use
        // literal ids.
        sViewsWithIds.put(R.id.spacer, 1);
        sViewsWithIds.put(2131230808, 2);
        sViewsWithIds.put(2131230799, 3);
    }

    // views
    public final FrameLayout frameContainer;
    public final RecyclerViewBouncy recyclerView;
    public final LinearLayout rootLayout;
    public final View spacerView;
    private long mDirtyFlags = -1;

    public ActivitySettingsBBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four slots, indices 0 to 3, with slot 0 the root layout.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        // Slot 0 is the only view whose tag is reset; views from the id table keep theirs.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.frameContainer = (FrameLayout) bindings[3];
        this.recyclerView = (RecyclerViewBouncy) bindings[2];
        this.spacerView = (View) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Replaces the all-bits initial value with 0x1, which keeps hasPendingBindings true
            // until a pass clears it.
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
        // Nothing is bound, so a pass only clears the flags, after which hasPendingBindings()
        // reports false.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }
}
