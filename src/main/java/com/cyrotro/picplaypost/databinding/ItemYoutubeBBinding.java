/*
 * Binds a row layout with a thumbnail and two texts to an ItemYoutubeViewModel, and root clicks go
 * to an IOnClickListener. The thumbnail is loaded from getThumbnailUrl's field through
 * loadImageUrl. The title text shows getVideoTitle's field and the subtitle text shows
 * getVideoUrl's field. The fields sit in slots 0 (getVideoUrl), 1 (getVideoTitle) and 2
 * (getThumbnailUrl), with dirty bits 0x1, 0x2 and 0x4. Bit 0x8 is the listener, 0x10 the view
 * model and 0x20 the full rebind, which is part of every mask.
 */
package com.cyrotro.picplaypost.databinding;

import android.view.View;

public class ItemYoutubeBBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    public final android.widget.RelativeLayout rootLayout;
    public final android.widget.TextView titleText;
    public final android.widget.TextView subtitleText;
    public final android.widget.ImageView thumbnailView;
    // variables
    private com.cyrotro.picplaypost.utils.IOnClickListener mClickListener;
    private com.cyrotro.picplaypost.viewmodel.ItemYoutubeViewModel mViewModel;
    // listeners
    private OnClickListenerImpl mClickListenerImpl;
    // runtime
    private long mDirtyFlags = -1L;


    static {
        sIncludes = null;
        // Both are null because every bound view is found through its binding tag.
        sViewsWithIds = null;
    }

    public ItemYoutubeBBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Three observable slots, one for each String field.
        super(bindingComponent, root, 3);
        // Four views by binding tag: the root at 0, the thumbnail at 1, the title at 2 and the
        // subtitle at 3.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText = (android.widget.TextView) bindings[2];
        this.titleText.setTag(null);
        this.subtitleText = (android.widget.TextView) bindings[3];
        this.subtitleText.setTag(null);
        this.thumbnailView = (android.widget.ImageView) bindings[1];
        this.thumbnailView.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass fills all three views and the click handler.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x20L;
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
            setViewModel((com.cyrotro.picplaypost.viewmodel.ItemYoutubeViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setClickListener(com.cyrotro.picplaypost.utils.IOnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized (this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setViewModel(com.cyrotro.picplaypost.viewmodel.ItemYoutubeViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            // Bit 0x10 is in all three field masks 0x31, 0x32 and 0x34, so a new view model
            // re-reads and re-registers every field but leaves the click handler alone.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    public com.cyrotro.picplaypost.viewmodel.ItemYoutubeViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Routes by slot; returning true asks the base class for a rebind, and an unknown slot
        // returns false.
        switch (localFieldId) {
            case 0:
                return onChangeSubtitle((android.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1:
                return onChangeThirdTitle((android.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2:
                return onChangeThumbnail((android.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeSubtitle(android.databinding.ObservableField<java.lang.String> SubtitleObservable, int fieldId) {
        // Only fieldId 0, sent when the whole value is set, marks the bit; other ids return false.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeThirdTitle(android.databinding.ObservableField<java.lang.String> ThirdTitleObservable, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeThumbnail(android.databinding.ObservableField<java.lang.String> ThumbnailObservable, int fieldId) {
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
        com.cyrotro.picplaypost.utils.IOnClickListener clickListener = mClickListener;
        com.cyrotro.picplaypost.viewmodel.ItemYoutubeViewModel viewModel = mViewModel;
        java.lang.String viewViewModelTitleViewModelString = null;
        java.lang.String viewViewModelSubtitleViewModelString = null;
        OnClickListenerImpl clickListenerOnClickListenerImpl = null;
        java.lang.String viewViewModelThumbnailViewModelString = null;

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
        // 0x37 is the union of the three field masks.
        if ((dirtyFlags & 0x37L) != 0) {


            if ((dirtyFlags & 0x31L) != 0) {

                    // read viewModel.subtitle
                    android.databinding.ObservableField<java.lang.String> viewViewModelSubtitle = null;
                    if (viewModel != null) {
                        // read viewModel::getVideoUrl(), which holds the channel title
                        viewViewModelSubtitle = viewModel.getVideoUrl();
                    }
                    // Slot 0 now follows the current getVideoUrl field, or watches nothing when
                    // the model or field is null.
                    updateRegistration(0, viewViewModelSubtitle);


                    if (viewViewModelSubtitle != null) {
                        // read viewModel.subtitle.get()
                        viewViewModelSubtitleViewModelString = viewViewModelSubtitle.get();
                    }
            }
            if ((dirtyFlags & 0x32L) != 0) {

                    // read viewModel.thirdTitle
                    android.databinding.ObservableField<java.lang.String> viewViewModelThirdTitle = null;
                    if (viewModel != null) {
                        // read viewModel::getVideoTitle()
                        viewViewModelThirdTitle = viewModel.getVideoTitle();
                    }
                    // Slot 1 follows the getVideoTitle field, whose value ends up in the title
                    // text.
                    updateRegistration(1, viewViewModelThirdTitle);


                    if (viewViewModelThirdTitle != null) {
                        // read viewModel.thirdTitle.get()
                        viewViewModelTitleViewModelString = viewViewModelThirdTitle.get();
                    }
            }
            if ((dirtyFlags & 0x34L) != 0) {

                    // read viewModel.thumbnail
                    android.databinding.ObservableField<java.lang.String> viewViewModelThumbnail = null;
                    if (viewModel != null) {
                        // read viewModel::getThumbnailUrl()
                        viewViewModelThumbnail = viewModel.getThumbnailUrl();
                    }
                    // Slot 2 follows the thumbnail field in the same way.
                    updateRegistration(2, viewViewModelThumbnail);


                    if (viewViewModelThumbnail != null) {
                        // read viewModel.thumbnail.get()
                        viewViewModelThumbnailViewModelString = viewViewModelThumbnail.get();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x28L) != 0) {
            // api target 1

            this.rootLayout.setOnClickListener(clickListenerOnClickListenerImpl);
        }
        // Example: a set() on the getVideoTitle field marks 0x2; only 0x32 holds that bit, so only
        // titleText is re-set and the other two views are untouched.
        if ((dirtyFlags & 0x32L) != 0) {
            // api target 1

            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, viewViewModelTitleViewModelString);
        }
        // The subtitle text shows the getVideoUrl field's value, null when the model or field is
        // null.
        if ((dirtyFlags & 0x31L) != 0) {
            // api target 1

            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, viewViewModelSubtitleViewModelString);
        }
        // loadImageUrl receives the thumbnail String, which is null when the model or field is
        // null.
        if ((dirtyFlags & 0x34L) != 0) {
            // api target 1

            com.cyrotro.picplaypost.bindtor.AdapterBindors.loadImageUrl(this.thumbnailView, viewViewModelThumbnailViewModelString);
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
