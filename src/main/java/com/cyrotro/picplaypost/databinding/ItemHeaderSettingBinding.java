/*
 * Binds a settings header row to an ItemSettingViewModel, putting the model's getUrl value into
 * the title text and its getDescription value into the subtitle text. Setting the model, or a
 * change in either observed string field, sets a bit in dirtyFlags and requests a rebind.
 * executeBindings then takes and clears the bits, re-reads and re-registers only the affected
 * field, and updates the matching TextView. The divider view is looked up for direct access but is
 * not bound here.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.view.View;

import com.cyrotro.picplaypost.R;

public class ItemHeaderSettingBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the divider is found by id; slots 0 to 2 are tagged views whose tags the
        // constructor clears.
        sViewsWithIds.put(R.id.divider_view, 3);
    }
    // views
    public final android.widget.TextView subtitleView;
    public final android.view.View dividerView;
    public final android.widget.TextView titleView;
    public final android.widget.LinearLayout rootLayout;
    // variables
    private com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel viewModel;

    /**
     * Pending-update bitmask guarded by synchronized blocks; invalidateAll in the constructor
     * replaces the -1 start value with 8.
     */
    private long dirtyFlags = -1L;

    public ItemHeaderSettingBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 2 observable fields: slot 0 holds the title source and slot 1 the subtitle source.
        super(bindingComponent, root, 2);
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.subtitleView = (android.widget.TextView) bindings[2];
        this.subtitleView.setTag(null);
        this.dividerView = (android.view.View) bindings[3];
        this.titleView = (android.widget.TextView) bindings[1];
        this.titleView.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
                // 8 is the full-invalidation bit, present in both masks 0xd and 0xe, so both texts
                // are rewritten.
                dirtyFlags = 8;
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
        // Only variable id 8, the id setViewModel reports, is accepted; others return false
        // without effect.
        if (8 == variableId) {
            setViewModel((com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // 0x4 marks a new model, so both getters run again and listeners move to the new
            // model's fields.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the field returned by getUrl and slot 1 the one returned by getDescription, as
        // registered in executeBindings.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTitle((android.databinding.ObservableField<String>) object, fieldId);
            case 1 :
                return onChangeViewModelSubtitle((android.databinding.ObservableField<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelTitle(android.databinding.ObservableField<String> ViewModelTitle, int fieldId) {
        // fieldId 0 means the field's whole value changed; any other id is ignored and returns
        // false.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSubtitle(android.databinding.ObservableField<String> ViewModelSubtitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags under one lock keeps updates that arrive during the
            // bind for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // variables
        final com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel viewModel = this.viewModel;

        java.lang.String viewModelSubtitleGet = null;
        java.lang.String viewModelTitleGet = null;

        if ((dirtyFlags & 0xfL) != 0) {
            // 0xd is 0x1, 0x4 and 0x8; a change of only the subtitle field (0x2) skips this block
            // and leaves the title text unchanged.
            if ((dirtyFlags & 0xdL) != 0) {
                ObservableField<String> viewModelTitle = viewModel != null ? viewModel.getUrl() : null;
                // Moves slot 0's listener to the current model's field, or drops it when the model
                // is null.
                updateRegistration(0, viewModelTitle);
                if (viewModelTitle != null) {
                    viewModelTitleGet = viewModelTitle.get();
                }
            }
            if ((dirtyFlags & 0xeL) != 0) {
                ObservableField<String> viewModelSubtitle = viewModel != null ? viewModel.getDescription() : null;
                updateRegistration(1, viewModelSubtitle);
                if (viewModelSubtitle != null) {
                    viewModelSubtitleGet = viewModelSubtitle.get();
                }
            }
        }

        if ((dirtyFlags & 0xeL) != 0) {
            // With no model or no stored value the subtitle text is set to null.
            TextViewBindingAdapter.setText(this.subtitleView, viewModelSubtitleGet);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.titleView, viewModelTitleGet);
        }
    }

    // dirty flag values
    /* flag mapping
        flag 0 (0x1L): viewModel.title
        flag 1 (0x2L): viewModel.subtitle
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
