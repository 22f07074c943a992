/*
 * Binds a search bar layout. The cancel text gets the click listener and a visibility driven by
 * the view model's getSearchEnabled field. The result count text gets a visibility driven by
 * getFilterEnabled. Both Boolean fields are observed in slots 0 and 1, so a set() on either marks
 * only its bit and only that view's visibility is redone. Bits are 0x1 filter field, 0x2 search
 * field, 0x4 listener, 0x8 view model and 0x10 full rebind. The filter container and the search
 * input are exposed as views but get no bound value.
 */
package com.cyrotro.picplaypost.databinding;

import android.view.View;

import com.cyrotro.picplaypost.R;

public class ItemSearchViewBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    public final android.widget.TextView cancelText;
    public final android.widget.RelativeLayout searchRoot;
    public final android.widget.LinearLayout filterContainer;
    public final android.widget.TextView resultCountText;
    public final android.widget.SearchView searchInput;
    // variables
    private com.cyrotro.picplaypost.utils.IOnClickListener mClickListener;
    private com.cyrotro.picplaypost.viewmodel.SearchViewModel mViewModel;
    // listeners
    private OnClickListenerImpl mClickListenerImpl;
    // runtime
    private long mDirtyFlags = -1L;


    static {
        sIncludes = null;
        // Two views are located by resource id rather than by binding tag; the table puts them at
        // indices 3 and 4 of the mapped array.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.resultCountText, 3);
        sViewsWithIds.put(R.id.searchInput, 4);
    }

    public ItemSearchViewBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two observable slots: 0 for getFilterEnabled's field and 1 for getSearchEnabled's.
        super(bindingComponent, root, 2);
        // 5 is the size of the mapped array: tagged views at 0 to 2 and the id-mapped views at 3
        // and 4.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.cancelText = (android.widget.TextView) bindings[1];
        this.cancelText.setTag(null);
        this.searchRoot = (android.widget.RelativeLayout) bindings[0];
        this.searchRoot.setTag(null);
        // Views at indices 3 and 4 come from the id table, so their tags are left as they are.
        this.filterContainer = (android.widget.LinearLayout) bindings[3];
        this.resultCountText = (android.widget.TextView) bindings[2];
        this.resultCountText.setTag(null);
        this.searchInput = (android.widget.SearchView) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only the full-rebind bit is set; it is in every mask in executeBindings, so the
            // first pass applies the listener and both visibilities.
            mDirtyFlags = 0x10L;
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
        // Property id 1 is the click listener and 8 the view model; any other id returns false.
        if (1 == variableId) {
            setClickListener((com.cyrotro.picplaypost.utils.IOnClickListener) variable);
        }
        else if (8 == variableId) {
            setViewModel((com.cyrotro.picplaypost.viewmodel.SearchViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setClickListener(com.cyrotro.picplaypost.utils.IOnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setViewModel(com.cyrotro.picplaypost.viewmodel.SearchViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // Bit 0x8 is in both flag masks 0x19 and 0x1a, so a new view model re-reads and
            // re-registers both fields without touching the click listener.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the filter field and slot 1 the search field; returning true asks for a
        // rebind.
        switch (localFieldId) {
            case 0:
                return onChangeFirstFlag((android.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 1:
                return onChangeSecondFlag((android.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeFirstFlag(android.databinding.ObservableField<java.lang.Boolean> FirstFlagObservable, int fieldId) {
        // Only fieldId 0, sent when the whole value is set, marks the bit; other ids return false.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeSecondFlag(android.databinding.ObservableField<java.lang.Boolean> SecondFlagObservable, int fieldId) {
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
            // Taking and clearing the bits under one lock keeps a change that arrives mid-pass for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.cyrotro.picplaypost.utils.IOnClickListener clickListener = mClickListener;
        com.cyrotro.picplaypost.viewmodel.SearchViewModel viewModel = mViewModel;
        java.lang.Boolean viewViewModelFirstFlagViewModelObservableField = null;
        java.lang.Boolean viewViewModelSecondFlagViewModelObservableField = null;

        OnClickListenerImpl clickListenerOnClickListenerImpl = null;

        // 0x14 is the listener bit plus full rebind; a null listener leaves the local null, which
        // clears the cancel text's handler below.
        if ((dirtyFlags & 0x14L) != 0) {


            if (clickListener != null) {
                // read clickListener::onClick
                if (mClickListenerImpl == null) {
                    mClickListenerImpl = new OnClickListenerImpl();
                }
                clickListenerOnClickListenerImpl = mClickListenerImpl.setValue(clickListener);
            }
        }
        // 0x1b is the union of 0x19 (filter) and 0x1a (search). Example: a set() on the search
        // field marks 0x2; 0x2 & 0x19 is 0 and 0x2 & 0x1a is 2, so only the cancel text's
        // visibility is redone.
        if ((dirtyFlags & 0x1bL) != 0) {


            if ((dirtyFlags & 0x19L) != 0) {

                    java.lang.Boolean viewViewModelFirstFlagViewModelObservableFieldBDrawable = null;
                    // read viewModel.firstFlag
                    android.databinding.ObservableField<java.lang.Boolean> viewViewModelFirstFlag = null;
                    if (viewModel != null) {
                        // read viewModel::getFilterEnabled()
                        viewViewModelFirstFlag = viewModel.getFilterEnabled();
                    }
                    // Slot 0 now follows the current filter field, or watches nothing when the
                    // model or field is null.
                    updateRegistration(0, viewViewModelFirstFlag);


                    if (viewViewModelFirstFlag != null) {
                        // read viewModel.firstFlag.get()
                        viewViewModelFirstFlagViewModelObservableFieldBDrawable = viewViewModelFirstFlag.get();
                    }

                // Stays null when the model or field is null and is handed to bindVisibility as
                // is.
                viewViewModelFirstFlagViewModelObservableField = viewViewModelFirstFlagViewModelObservableFieldBDrawable;
            }
            if ((dirtyFlags & 0x1aL) != 0) {

                    java.lang.Boolean viewViewModelSecondFlagViewModelObservableFieldBDrawable = null;
                    // read viewModel.secondFlag
                    android.databinding.ObservableField<java.lang.Boolean> viewViewModelSecondFlag = null;
                    if (viewModel != null) {
                        // read viewModel::getSearchEnabled()
                        viewViewModelSecondFlag = viewModel.getSearchEnabled();
                    }
                    // Slot 1 now follows the current search field in the same way.
                    updateRegistration(1, viewViewModelSecondFlag);


                    if (viewViewModelSecondFlag != null) {
                        // read viewModel.secondFlag.get()
                        viewViewModelSecondFlagViewModelObservableFieldBDrawable = viewViewModelSecondFlag.get();
                    }

                viewViewModelSecondFlagViewModelObservableField = viewViewModelSecondFlagViewModelObservableFieldBDrawable;
            }
        }
        // batch finished
        if ((dirtyFlags & 0x14L) != 0) {
            // api target 1

            this.cancelText.setOnClickListener(clickListenerOnClickListenerImpl);
        }
        // The cancel text receives both the click listener above and this visibility from the
        // search field.
        if ((dirtyFlags & 0x1aL) != 0) {
            // api target 1

            com.cyrotro.picplaypost.bindtor.AdapterBindors.bindVisibility(this.cancelText, viewViewModelSecondFlagViewModelObservableField);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // api target 1

            com.cyrotro.picplaypost.bindtor.AdapterBindors.bindVisibility(this.resultCountText, viewViewModelFirstFlagViewModelObservableField);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.cyrotro.picplaypost.utils.IOnClickListener value;
        public OnClickListenerImpl setValue(com.cyrotro.picplaypost.utils.IOnClickListener value) {
            this.value = value;
            // Returns null for a null listener so no handler is installed; otherwise this same
            // adapter.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClick(arg0); 
        }
    }
}
