/*
 * Binds a settings row layout. bindImage sets the icon from an Integer field, setText fills the
 * title from a String field, and bindVisibility sets the root's visibility from a Boolean field.
 * All three fields come from an ItemSettingViewModel, and root clicks go to an IOnClickListener.
 * The fields are observed in slots 0, 1 and 2, and a set() on one marks only its bit through
 * onFieldChange. Setters also mark bits and ask for a rebind, and bits pile up until
 * executeBindings takes them all at once, so several changes made before a pass are applied
 * together.
 */
package com.cyrotro.picplaypost.databinding;

import android.view.View;

import com.cyrotro.picplaypost.R;

/**
 * Binds one settings row: the icon from an integer value, the title text, the row's visibility
 * from enabled, and row clicks.
 */
public class ItemSettingBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    public final android.widget.ImageView iconView;
    public final android.widget.RelativeLayout rootLayout;
    public final android.view.View topLine;
    public final android.widget.TextView titleText;
    // variables
    private com.cyrotro.picplaypost.utils.IOnClickListener mClickListener;
    private com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel mViewModel;
    // listeners
    private OnClickListenerImpl mClickListenerImpl;
    // runtime
    private long mDirtyFlags = -1L;


    static {
        sIncludes = null;
        // Only the separator view is located by resource id; it lands at index 3 and never
        // receives a bound value.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.top_line, 3);
    }

    public ItemSettingBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Three observable slots, for the enabled, index and title fields.
        super(bindingComponent, root, 3);
        // Four views: the root at 0, the icon at 1 and the title at 2 by binding tag, and the
        // separator at 3 by id.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.iconView = (android.widget.ImageView) bindings[1];
        this.iconView.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        // The separator comes from the id table, so its tag is left as it is.
        this.topLine = (android.view.View) bindings[3];
        this.titleText = (android.widget.TextView) bindings[2];
        this.titleText.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Dirty bits: 0x1 enabled, 0x2 index, 0x4 title, 0x8 click listener, 0x10 view
            // model. 0x20 means rebind everything and sits in every mask.
            mDirtyFlags = 0x20L;
        }
        // Only schedules a pass; nothing is applied until executeBindings runs.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including the full-rebind bit, means a pass is still owed.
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
            setViewModel((com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setClickListener(com.cyrotro.picplaypost.utils.IOnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized (this) {
            // Bit 0x8 is only in the 0x28 mask, so a new listener re-installs the handler and
            // re-reads no field.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setViewModel(com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // The view model bit 0x10 is in the masks for enabled, index and title, so
            // replacing the model re-reads all three.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * localFieldId 0 is enabled, 1 is index and 2 is title, matching the updateRegistration
     * slots. fieldId 0 is sent when a field's value is set.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeEnabled((android.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 1:
                return onChangeIndex((android.databinding.ObservableField<java.lang.Integer>) object, fieldId);
            case 2:
                return onChangeTitle((android.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeEnabled(android.databinding.ObservableField<java.lang.Boolean> EnabledObservable, int fieldId) {
        // Only fieldId 0 marks the bit; any other id returns false and causes no rebind.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeIndex(android.databinding.ObservableField<java.lang.Integer> IndexObservable, int fieldId) {
        // An index change marks 0x2, which only the 0x32 mask holds, so the icon is the only view
        // re-applied.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeTitle(android.databinding.ObservableField<java.lang.String> TitleObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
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
        java.lang.Boolean viewViewModelEnabledViewModelObservableField = null;
        com.cyrotro.picplaypost.utils.IOnClickListener clickListener = mClickListener;
        com.cyrotro.picplaypost.viewmodel.ItemSettingViewModel viewModel = mViewModel;
        java.lang.Integer viewViewModelIndexViewModelJavaLangInteger = null;
        // Holds 0 until recomputed, and it is only handed to bindImage under the same 0x32 mask
        // that recomputes it.
        int viewViewModelIndexUnboxed = 0;
        java.lang.String viewViewModelTitleViewModelString = null;

        OnClickListenerImpl clickListenerOnClickListenerImpl = null;

        // 0x28 is the listener bit plus full rebind; a null listener leaves the local null, which
        // clears the root's handler below.
        if ((dirtyFlags & 0x28L) != 0) {


            if (clickListener != null) {
                // read clickListener::onClick
                if (mClickListenerImpl == null) {
                    mClickListenerImpl = new OnClickListenerImpl();
                }
                clickListenerOnClickListenerImpl = mClickListenerImpl.setValue(clickListener);
            }
        }
        // 0x37 is the union of the enabled, index and title masks, so any field-related bit enters
        // here.
        if ((dirtyFlags & 0x37L) != 0) {


            // 0x31 means enabled, view model or a full rebind. The Boolean stays null when the
            // model or field is null, and it is passed on as is.
            if ((dirtyFlags & 0x31L) != 0) {

                    java.lang.Boolean viewViewModelEnabledViewModelObservableFieldBDrawable = null;
                    // read viewModel.enabled
                    android.databinding.ObservableField<java.lang.Boolean> viewViewModelEnabled = null;
                    if (viewModel != null) {
                        // read viewModel::getEnabled()
                        viewViewModelEnabled = viewModel.getEnabled();
                    }
                    // Slot 0 now follows the current enabled field, or watches nothing when the
                    // model or field is null.
                    updateRegistration(0, viewViewModelEnabled);


                    if (viewViewModelEnabled != null) {
                        // read viewModel.enabled.get()
                        viewViewModelEnabledViewModelObservableFieldBDrawable = viewViewModelEnabled.get();
                    }

                viewViewModelEnabledViewModelObservableField = viewViewModelEnabledViewModelObservableFieldBDrawable;
            }
            // 0x32 means index, view model or a full rebind. A null Integer unboxes to 0, so
            // bindImage still runs and receives 0.
            if ((dirtyFlags & 0x32L) != 0) {

                    // read viewModel.index
                    android.databinding.ObservableField<java.lang.Integer> viewViewModelIndex = null;
                    if (viewModel != null) {
                        // read viewModel::getIndex()
                        viewViewModelIndex = viewModel.getIndex();
                    }
                    // Slot 1 now follows the current index field in the same way.
                    updateRegistration(1, viewViewModelIndex);


                    if (viewViewModelIndex != null) {
                        // read viewModel.index.get()
                        viewViewModelIndexViewModelJavaLangInteger = viewViewModelIndex.get();
                    }


                    // null unboxes to 0
                    viewViewModelIndexUnboxed = safeUnbox(viewViewModelIndexViewModelJavaLangInteger);
            }
            if ((dirtyFlags & 0x34L) != 0) {

                    // read viewModel.title
                    android.databinding.ObservableField<java.lang.String> viewViewModelTitle = null;
                    if (viewModel != null) {
                        // read viewModel::getTitle()
                        viewViewModelTitle = viewModel.getTitle();
                    }
                    // Slot 2 now follows the current title field in the same way.
                    updateRegistration(2, viewViewModelTitle);


                    if (viewViewModelTitle != null) {
                        // read viewModel.title.get()
                        viewViewModelTitleViewModelString = viewViewModelTitle.get();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x32L) != 0) {
            // api target 1

            com.cyrotro.picplaypost.bindtor.AdapterBindors.bindImage(this.iconView, viewViewModelIndexUnboxed);
        }
        // Written only when the listener or full-rebind bit is set, so field changes never reset
        // the handler.
        if ((dirtyFlags & 0x28L) != 0) {
            // api target 1

            this.rootLayout.setOnClickListener(clickListenerOnClickListenerImpl);
        }
        // rootLayout receives both the click listener and the enabled-based visibility.
        if ((dirtyFlags & 0x31L) != 0) {
            // api target 1

            com.cyrotro.picplaypost.bindtor.AdapterBindors.bindVisibility(this.rootLayout, viewViewModelEnabledViewModelObservableField);
        }
        // A null model or field leaves the text null, and it is still passed to setText.
        if ((dirtyFlags & 0x34L) != 0) {
            // api target 1

            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, viewViewModelTitleViewModelString);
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
            // Forwards the clicked view to the listener the last setValue stored.
            this.value.onClick(arg0); 
        }
    }
}
