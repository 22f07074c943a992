/*
 * Connects one app-picker row layout to its data. The icon and title views are filled from two
 * observable fields of a view model, and the root's alpha comes from a Float field of a separate
 * state object. Setters and field callbacks only OR bits into mDirtyFlags and ask for a rebind.
 * executeBindings later takes those bits at once and re-reads and re-applies only the values whose
 * mask matches. Each re-read also re-registers the field it used in its slot, so a later set() on
 * that field reaches onFieldChange and marks its own bit.
 */
package com.cyrotro.picplaypost.databinding;

import android.view.View;

/**
 * Binds one app row: icon and title come from the view model, the row's alpha comes from the
 * state's alpha, and clicks go to the click listener.
 */
public class ItemPickerAppBinding extends android.databinding.ViewDataBinding {

    /**
     * Both are null because the row has no included layouts and no views looked up by resource id;
     * each bound view is found through its binding tag.
     */
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    public final android.widget.ImageView iconView;
    public final android.widget.LinearLayout rootLayout;
    public final android.widget.TextView titleView;
    // variables
    private com.cyrotro.picplaypost.utils.IOnClickListener mClickListener;
    private com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity mViewModel;
    private com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelState mState;
    private com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewHolder mHolder;
    // listeners
    private OnClickListenerImpl mClickListenerImpl;
    // runtime
    private long mDirtyFlags = -1L;


    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ItemPickerAppBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 3 is the number of observable slots: 0 for the alpha field, 1 for the icon field and
        // 2 for the title field, the same numbers updateRegistration and onFieldChange use.
        super(bindingComponent, root, 3);
        // Fills an array of 3 views indexed by binding tag: 0 is the root, 1 the icon and 2 the
        // title.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Once a view has been mapped, its binding tag is no longer needed, so it is cleared.
        this.rootLayout.setTag(null);
        this.iconView = (android.widget.ImageView) bindings[1];
        this.iconView.setTag(null);
        this.titleView = (android.widget.TextView) bindings[2];
        this.titleView.setTag(null);
        // Stores this binding on the root view so it can be looked up again from that view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Dirty bits: 0x1 alpha, 0x2 icon, 0x4 title, 0x8 click listener, 0x10 view model,
            // 0x20 state. 0x80 means rebind everything and is part of every mask below.
            mDirtyFlags = 0x80L;
        }
        // Only schedules a pass; the views change when executeBindings runs.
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
        // setHolder notifies no property id, so it is not reachable through setVariable.
        boolean variableSet = true;
        // Property id 1 is the click listener, 8 the view model and 4 the state; any other id
        // returns false so the caller knows nothing was set.
        if (1 == variableId) {
            setClickListener((com.cyrotro.picplaypost.utils.IOnClickListener) variable);
        }
        else if (8 == variableId) {
            setViewModel((com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity) variable);
        }
        else if (4 == variableId) {
            setState((com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelState) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setClickListener(com.cyrotro.picplaypost.utils.IOnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized (this) {
            // Bit 0x8 is only in the 0x88 mask, so a new listener re-installs the click handler
            // and re-reads no field.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setViewModel(com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // Bit 0x10 is in the icon mask 0x92 and the title mask 0x94 but not in 0xa1, so a new
            // view model re-reads both texts and images and leaves alpha alone.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity getViewModel() {
        return mViewModel;
    }

    public void setState(com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelState State) {
        this.mState = State;
        synchronized (this) {
            // Bit 0x20 is only in the 0xa1 mask, so a new state re-reads alpha alone.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void setHolder(com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewHolder Holder) {
        // Only stores the holder; unlike the other setters it marks no dirty bit and schedules no
        // rebind.
        this.mHolder = Holder;
    }

    public com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewHolder getHolder() {
        return mHolder;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Routes a change from a registered field by its slot; returning true asks the base class
        // for a rebind, and an unknown slot returns false.
        switch (localFieldId) {
            case 0:
                return onChangeAlpha((android.databinding.ObservableField<java.lang.Float>) object, fieldId);
            case 1:
                return onChangeIcon((android.databinding.ObservableField<android.graphics.drawable.Drawable>) object, fieldId);
            case 2:
                return onChangeTitle((android.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeAlpha(android.databinding.ObservableField<java.lang.Float> AlphaObservable, int fieldId) {
        // fieldId 0 is the id sent when the whole field changes, as ObservableField.set does; any
        // other id returns false and causes no rebind.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeIcon(android.databinding.ObservableField<android.graphics.drawable.Drawable> IconObservable, int fieldId) {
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
            // Reads and clears the bits in one locked step, so a change that lands while this pass
            // runs sets fresh bits and gets a pass of its own instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        float viewStateAlphaViewModelFloat = 0f;
        java.lang.String viewViewModelTitleViewModelString = null;
        com.cyrotro.picplaypost.utils.IOnClickListener clickListener = mClickListener;
        com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity viewModel = mViewModel;
        android.graphics.drawable.Drawable viewViewModelIconViewModelDrawable = null;
        com.cyrotro.picplaypost.ui.AppPickerForSharingActivity.ViewModelState state = mState;

        OnClickListenerImpl clickListenerOnClickListenerImpl = null;

        // 0x88 is the listener bit plus the full-rebind bit; with a null listener the local stays
        // null and the root's click listener is cleared further down.
        if ((dirtyFlags & 0x88L) != 0) {


            if (clickListener != null) {
                // read clickListener::onClick
                if (mClickListenerImpl == null) {
                    // One adapter is created on first need and kept; later passes only swap the
                    // listener it forwards to.
                    mClickListenerImpl = new OnClickListenerImpl();
                }
                clickListenerOnClickListenerImpl = mClickListenerImpl.setValue(clickListener);
            }
        }
        // 0xa1 means alpha, state or a full rebind. A null state or a null alpha value
        // unboxes to 0f, which makes the row fully transparent.
        if ((dirtyFlags & 0xa1L) != 0) {


                // read state.alpha
                android.databinding.ObservableField<java.lang.Float> stateAlpha = null;
                if (state != null) {
                    // read state::getAlpha()
                    stateAlpha = state.getAlpha();
                }
                // Slot 0 now follows the current state's alpha field, or watches nothing when
                // there is none, so a set() on a new state's field is heard and a replaced field
                // is no longer watched.
                updateRegistration(0, stateAlpha);


                // read state.alpha.get(), unboxed safely
                viewStateAlphaViewModelFloat = safeUnbox(stateAlpha != null ? stateAlpha.get() : null);
        }
        // 0x96 joins the icon mask 0x92 and the title mask 0x94. Example: a set() on the title
        // field marks 0x4; 0x4 & 0x92 is 0 and 0x4 & 0x94 is 4, so only the title is re-read.
        if ((dirtyFlags & 0x96L) != 0) {


            if ((dirtyFlags & 0x92L) != 0) {

                    // read viewModel.icon
                    android.databinding.ObservableField<android.graphics.drawable.Drawable> viewViewModelIcon = null;
                    if (viewModel != null) {
                        // read viewModel::getIcon()
                        viewViewModelIcon = viewModel.getIcon();
                    }
                    updateRegistration(1, viewViewModelIcon);


                    // A null view model or null field leaves the drawable null, and it is still
                    // applied, so the icon is cleared.
                    if (viewViewModelIcon != null) {
                        // read viewModel.icon.get()
                        viewViewModelIconViewModelDrawable = viewViewModelIcon.get();
                    }
            }
            if ((dirtyFlags & 0x94L) != 0) {

                    // read viewModel.title
                    android.databinding.ObservableField<java.lang.String> viewViewModelTitle = null;
                    if (viewModel != null) {
                        // read viewModel::getTitle()
                        viewViewModelTitle = viewModel.getTitle();
                    }
                    updateRegistration(2, viewViewModelTitle);


                    if (viewViewModelTitle != null) {
                        // read viewModel.title.get()
                        viewViewModelTitleViewModelString = viewViewModelTitle.get();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x88L) != 0) {
            // api target 1

            this.rootLayout.setOnClickListener(clickListenerOnClickListenerImpl);
        }
        // Alpha is applied twice in this branch: through View.setAlpha when the build SDK is at
        // least 11, and then through the app's bindAlpha adapter.
        if ((dirtyFlags & 0xa1L) != 0) {
            // api target 11
            if (getBuildSdkInt() >= 11) {
                this.rootLayout.setAlpha(viewStateAlphaViewModelFloat);
            }
            com.cyrotro.picplaypost.bindtor.AdapterBindors.bindAlpha(this.rootLayout, viewStateAlphaViewModelFloat);
        }
        // The same mask as the read above guards this write, so a drawable is only written in a
        // pass that recomputed it.
        if ((dirtyFlags & 0x92L) != 0) {
            // api target 1

            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.iconView, viewViewModelIconViewModelDrawable);
        }
        if ((dirtyFlags & 0x94L) != 0) {
            // api target 1

            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, viewViewModelTitleViewModelString);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.cyrotro.picplaypost.utils.IOnClickListener value;
        /**
         * Returns null for a null listener so the view gets no handler; otherwise returns this
         * same adapter.
         */
        public OnClickListenerImpl setValue(com.cyrotro.picplaypost.utils.IOnClickListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the clicked view to whichever listener the last setValue stored.
            this.value.onClick(arg0); 
        }
    }
}
