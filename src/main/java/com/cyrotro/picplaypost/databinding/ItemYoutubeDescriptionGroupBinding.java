/*
 * Binds a layout with a title text and a description text to a YoutubePlayerViewModel. The title
 * comes from getVideoTitle's field and the description from getDescription's field. Both String
 * fields are observed in slots 0 and 1, so a set() on either marks only its bit and only that text
 * is re-set. Bits are 0x1 title, 0x2 description, 0x4 view model and 0x8 full rebind, and no click
 * listener is bound.
 */
package com.cyrotro.picplaypost.databinding;

import android.view.View;

public class ItemYoutubeDescriptionGroupBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    public final android.widget.LinearLayout rootLayout;
    public final android.widget.TextView titleText;
    public final android.widget.TextView descriptionText;
    // variables
    private com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel mViewModel;
    // runtime
    private long mDirtyFlags = -1L;


    static {
        sIncludes = null;
        // Both are null because every bound view is found through its binding tag.
        sViewsWithIds = null;
    }

    public ItemYoutubeDescriptionGroupBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two observable slots: 0 for the title field and 1 for the description field.
        super(bindingComponent, root, 2);
        // Three views by binding tag: the root at 0, the description at 1 and the title at 2.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText = (android.widget.TextView) bindings[2];
        this.titleText.setTag(null);
        this.descriptionText = (android.widget.TextView) bindings[1];
        this.descriptionText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only the full-rebind bit is set; it is in every mask, so the first pass fills both
            // texts.
            mDirtyFlags = 0x8L;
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
        boolean variableSet = true;
        // Only property id 8, the view model, is accepted; any other id returns false.
        if (8 == variableId) {
            setViewModel((com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // Bit 0x4 is in both 0xd and 0xe, so a new view model re-reads and re-registers both
            // fields.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Routes by slot; returning true asks the base class for a rebind, and an unknown slot
        // returns false.
        switch (localFieldId) {
            case 0:
                return onChangeTitle((android.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1:
                return onChangeDescription((android.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeTitle(android.databinding.ObservableField<java.lang.String> TitleObservable, int fieldId) {
        // Only fieldId 0, sent when the whole value is set, marks the bit; other ids return false.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDescription(android.databinding.ObservableField<java.lang.String> DescriptionObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reading and clearing in one locked step keeps a change that lands mid-pass for the
            // next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewViewModelTitleViewModelString = null;
        com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel viewModel = mViewModel;
        java.lang.String viewViewModelDescriptionViewModelString = null;

        // 0xf covers every bit, so any pending change enters here and the inner masks pick which
        // fields to read.
        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd is 0x8 | 0x4 | 0x1. Example: a description set() marks 0x2, and 0x2 & 0xd is 0,
            // so the title is neither re-read nor re-set.
            if ((dirtyFlags & 0xdL) != 0) {

                    // read viewModel.title
                    android.databinding.ObservableField<java.lang.String> viewViewModelTitle = null;
                    if (viewModel != null) {
                        // read viewModel::getVideoTitle()
                        viewViewModelTitle = viewModel.getVideoTitle();
                    }
                    // Slot 0 now follows the current title field, or watches nothing when the
                    // model or field is null.
                    updateRegistration(0, viewViewModelTitle);


                    if (viewViewModelTitle != null) {
                        // read viewModel.title.get()
                        viewViewModelTitleViewModelString = viewViewModelTitle.get();
                    }
            }
            if ((dirtyFlags & 0xeL) != 0) {

                    // read viewModel.description
                    android.databinding.ObservableField<java.lang.String> viewViewModelDescription = null;
                    if (viewModel != null) {
                        // read viewModel::getDescription()
                        viewViewModelDescription = viewModel.getDescription();
                    }
                    // Slot 1 now follows the current description field in the same way.
                    updateRegistration(1, viewViewModelDescription);


                    if (viewViewModelDescription != null) {
                        // read viewModel.description.get()
                        viewViewModelDescriptionViewModelString = viewViewModelDescription.get();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0xdL) != 0) {
            // api target 1

            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, viewViewModelTitleViewModelString);
        }
        // Guarded by the same mask as the read above, so the description is only written in a pass
        // that recomputed it; a null value is still passed on.
        if ((dirtyFlags & 0xeL) != 0) {
            // api target 1

            android.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionText, viewViewModelDescriptionViewModelString);
        }
    }
}
