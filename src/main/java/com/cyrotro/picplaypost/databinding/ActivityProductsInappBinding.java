/*
 * Maps a two-view layout to final fields and stores a billing view model that is never bound. The
 * binding pass only clears the flags set by invalidateAll, so hasPendingBindings is true from
 * construction until the first pass.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.chauthai.overscroll.RecyclerViewBouncy;
import com.cyrotro.picplaypost.viewmodel.BillingViewModel;

public class ActivityProductsInappBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Assigns slot 1; the root layout in slot 0 is found without the table and has its tag
        // reset.
        sViewsWithIds.put(2131230808, 1);
    }

    // views
    public final RecyclerViewBouncy recyclerView;
    public final LinearLayout rootLayout;
    private long mDirtyFlags = -1;
    private BillingViewModel viewModel;

    public ActivityProductsInappBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Two slots, indices 0 and 1.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.recyclerView = (RecyclerViewBouncy) bindings[1];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Narrows the initializer's all-bits value to 0x2; no pass tests any particular bit.
            mDirtyFlags = 0x2L;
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
        // setViewModel notifies no property id, so every id is rejected.
        return false;
    }

    public void setViewModel(BillingViewModel ViewModel) {
        // Stores only, with no flag or rebind, and executeBindings never reads it.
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
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Nothing is bound, so after this clear hasPendingBindings returns false until the
            // next invalidateAll.
            mDirtyFlags = 0;
        }
        // batch finished
    }
}
