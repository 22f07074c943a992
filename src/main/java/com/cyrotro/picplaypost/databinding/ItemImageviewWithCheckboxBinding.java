/*
 * Binds a media picker cell: the mediaModel's checked flag shows or hides the action button, and
 * taps on the whole cell go to clickListener through an OnClickListenerImpl wrapper.
 * setClickListener sets bit 0x2, setMediaModel sets 0x4, and a change of the observed checked
 * field sets 0x1; each requests a rebind. executeBindings takes the bits, rebuilds only the
 * listener or the visibility as needed, and applies them to the root and the button. The wrapper
 * is kept in a field so repeated binds with a listener reuse one object.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.cyrotro.picplaypost.R;

public class ItemImageviewWithCheckboxBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only slot 2 is found by id; slots 0 and 1 are tagged views whose tags are cleared in the
        // constructor.
        sViewsWithIds.put(R.id.action_button, 2);
    }
    // views
    public final android.widget.Button actionButton;
    public final android.widget.ImageView imageView;
    public final android.widget.RelativeLayout rootLayout;
    // variables
    private com.cyrotro.picplaypost.utils.IOnClickListener clickListener;
    private com.cyrotro.picplaypost.ui.PickerPhotoActivity.MediaAdapterModel mediaModel;
    // listeners
    private OnClickListenerImpl mClientClickListenerDisplayOptionDialog;

    private long dirtyFlags = -1L;

    public ItemImageviewWithCheckboxBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 1 observable field, the checked field watched in slot 0.
        super(bindingComponent, root, 1);
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.actionButton = (android.widget.Button) bindings[1];
        this.actionButton.setTag(null);
        this.imageView = (android.widget.ImageView) bindings[2];
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
                // 8 is the full-invalidation bit, part of both masks 0xa and 0xd, so the listener
                // and the button visibility are both applied.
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

    /**
     * Id 1 routes to setClickListener and id 2 to setMediaModel; any other id returns false.
     */
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setClickListener((com.cyrotro.picplaypost.utils.IOnClickListener) variable);
        }
        else if (2 == variableId) {
            setMediaModel((com.cyrotro.picplaypost.ui.PickerPhotoActivity.MediaAdapterModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClickListener(com.cyrotro.picplaypost.utils.IOnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized(this) {
            // 0x2 is checked only by the listener mask 0xa, so a new listener does not re-read the
            // checked field.
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setMediaModel(com.cyrotro.picplaypost.ui.PickerPhotoActivity.MediaAdapterModel mediaModel) {
        this.mediaModel = mediaModel;
        synchronized(this) {
            // 0x4 is in mask 0xd, so a new model re-reads and re-registers its checked field.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public com.cyrotro.picplaypost.ui.PickerPhotoActivity.MediaAdapterModel getMediaModel() {
        return mediaModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The only watched slot is 0, the checked field registered in executeBindings.
        switch (localFieldId) {
            case 0 :
                return onChangeMediaModelChecked((android.databinding.ObservableField<Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeMediaModelChecked(android.databinding.ObservableField<Boolean> MediaModelChecked, int fieldId) {
        // Only fieldId 0, a change of the whole value, marks the visibility for rebinding.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under one lock so updates arriving mid-bind start
            // another pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // variables
        final com.cyrotro.picplaypost.utils.IOnClickListener clickListener = this.clickListener;
        final com.cyrotro.picplaypost.ui.PickerPhotoActivity.MediaAdapterModel mediaModel = this.mediaModel;

        OnClickListenerImpl clickListenerOnClick = null;
        boolean mediaModelCheckedGet = false;
        ObservableField<Boolean> mediaModelChecked = null;
        java.lang.Boolean mediaModelCheckedValue = null;

        int mediaModelCheckedVisibility = 0;
        // 0xa is 0x2 and 0x8; if clickListener is null, clickListenerOnClick stays null and the
        // root's click listener is removed below.
        if ((dirtyFlags & 0xaL) != 0 && clickListener != null) {
            // reuse the cached listener wrapper
            if (mClientClickListenerDisplayOptionDialog == null) {
                mClientClickListenerDisplayOptionDialog = new OnClickListenerImpl();
            }
            // setValue hands back the wrapper itself here, because the listener is known to be
            // non-null.
            clickListenerOnClick = mClientClickListenerDisplayOptionDialog.setValue(clickListener);
        }
        // 0xd is 0x1, 0x4 and 0x8: the checked field changed, the model changed, or everything was
        // invalidated.
        if ((dirtyFlags & 0xdL) != 0) {
            // read: mediaModel.checked
            mediaModelChecked = mediaModel != null ? mediaModel.getChecked() : null;
            updateRegistration(0, mediaModelChecked);
            // read mediaModel.checked.get()
            mediaModelCheckedValue = (mediaModelChecked != null) ? mediaModelChecked.get() : null;

            // A null model or a null stored value both turn into false, which hides the button.
            mediaModelCheckedGet = ViewDataBinding.safeUnbox(mediaModelCheckedValue);
        // These bits go into the local copy only, which was already cleared from the field, so
        // they do not affect hasPendingBindings.
        if((dirtyFlags & 0xdL) != 0) {
            if(mediaModelCheckedGet) {
                    dirtyFlags |= 0x20L;
            }
            else {
                    dirtyFlags |= 0x10L;
            }
        }


            // read mediaModel.checked.get() ? View.VISIBLE : View.GONE
            mediaModelCheckedVisibility = ((mediaModelCheckedGet) ? (0) : (8));
        }

        if ((dirtyFlags & 0xaL) != 0) {
            this.rootLayout.setOnClickListener(clickListenerOnClick);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.actionButton.setVisibility(mediaModelCheckedVisibility);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * The listener that clicks are forwarded to; replaced on each bind that has a non-null
         * listener.
         */
        private com.cyrotro.picplaypost.utils.IOnClickListener value;
        public OnClickListenerImpl setValue(com.cyrotro.picplaypost.utils.IOnClickListener value) {
            this.value = value;
            // Returning null for a null listener lets the caller pass the result straight to
            // setOnClickListener and clear the view's listener.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // The wrapper is only installed after setValue received a non-null listener, so value
            // is set when a click arrives.
            this.value.onClick(view); 
        }
    }
    // dirty flag values
    /* flag mapping
        flag 0 (0x1L): mediaModel.checked
        flag 1 (0x2L): clickListener
        flag 2 (0x4L): mediaModel
        flag 3 (0x8L): null
        flag 4 (0x10L): mediaModel.checked.get() ? View.VISIBLE : View.GONE
        flag 5 (0x20L): mediaModel.checked.get() ? View.VISIBLE : View.GONE
    flag mapping end*/
}
