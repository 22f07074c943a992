/*
 * Binds the app-picker share screen to its view model and one click listener. An observable
 * visibility field and an observable alpha field control the container, and the listener goes on
 * the share button. Each setter or field change ORs a bit into mDirtyFlags under the binding's
 * lock and requests a rebind. executeBindings then takes and clears the mask in one locked step
 * and updates only the views whose masks match. Setting a new view model moves both field
 * registrations onto the new model's fields, so later changes on the old model no longer reach
 * this screen.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotro.picplaypost.ui.AppPickerForSharingActivity;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;
import com.cyrotro.picplaypost.utils.IOnClickListener;

public class ActivityShareForPickerAppBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps the ids of views that carry no binding expression to their slots in the bindings array,
     * so mapBindings places titleView, progressBar, frameLayout and gridView at indexes 3 to 6.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * One wrapper is reused across rebinds and re-pointed at the current listener. It stays null
     * until a non-null listener is first bound.
     */
    private OnClickListenerImpl clickListenerImpl;
    static {
        viewIdMap.put(2131231276, 3);
        viewIdMap.put(2131231271, 4);
        viewIdMap.put(2131231275, 5);
        viewIdMap.put(2131231272, 6);
    }
    // views
    public final ProgressBar progressBar;
    public final BouncyGridView gridView;
    public final Button shareButton;
    public final RelativeLayout container;
    public final FrameLayout frameLayout;
    public final TextView titleView;
    private final LinearLayout rootView;
    // variables
    private AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity viewModel;
    private IOnClickListener listener;
    private AppPickerForSharingActivity.ViewHolder viewHolder;
    // one bit per observed field and variable; 0x20 requests a full rebind
    private long mDirtyFlags = -1L;

    public ActivityShareForPickerAppBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 is the number of observable slots, matching local field ids 0 (visibility) and 1
        // (alpha) passed to updateRegistration.
        super(bindingComponent, root, 2);
        // Seven slots: the root at 0, the container and shareButton at 1 and 2, which are found by
        // tag, and the four id-mapped views at 3 to 6.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, includes, viewIdMap);
        this.progressBar = (ProgressBar) bindings[4];
        this.gridView = (BouncyGridView) bindings[6];
        this.shareButton = (Button) bindings[2];
        // Clears the tag that mapBindings used to find this view.
        this.shareButton.setTag(null);
        this.container = (RelativeLayout) bindings[1];
        this.container.setTag(null);
        this.frameLayout = (FrameLayout) bindings[5];
        this.titleView = (TextView) bindings[3];
        this.rootView = (LinearLayout) bindings[0];
        this.rootView.setTag(null);
        setRootTag(root);
        // Replaces the initial all-ones mask with just the full-rebind bit, so the first
        // executeBindings reads every value.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs because every mask tested in executeBindings (0x24,
                // 0x2b, 0x29, 0x2a) contains 0x20, which makes any other pending bit redundant.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit counts as pending, including a field bit set by a change callback.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        // setViewHolder notifies no property id, so it is not reachable through setVariable.
        boolean variableSet = true;
        // Unknown ids return false, so the caller can tell that the variable does not belong to
        // this layout.
        if (1 == variableId) {
            setListener((IOnClickListener) variable);
        }
        else if (8 == variableId) {
            setViewModel((AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Sets bit 0x4, which only the 0x24 mask contains. For example, 0x4 & 0x2b is 0, so changing
     * the listener rewires the share button and leaves alpha and visibility untouched.
     */
    public void setListener(IOnClickListener listener) {
        this.listener = listener;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * Bit 0x8 is in both the 0x29 and the 0x2a masks, so the next pass re-reads visibility and
     * alpha from the new model and moves both registrations to its fields.
     */
    public void setViewModel(AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity getViewModel() {
        return viewModel;
    }
    /**
     * Stores the holder for getViewHolder only; no dirty bit is set and no rebind is requested.
     */
    public void setViewHolder(AppPickerForSharingActivity.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
    public AppPickerForSharingActivity.ViewHolder getViewHolder() {
        return viewHolder;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field id 0 is the visibility field and 1 the alpha field, the same slots passed to
        // updateRegistration; returning true tells the base class a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeVisibility((ObservableField<Integer>) object, fieldId);
            case 1 :
                return onChangeAlpha((ObservableField<Float>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVisibility(ObservableField<Integer> VisibilityObservableField, int fieldId) {
        // Only property id 0, which is reported when the field's value is set, marks visibility
        // dirty; other ids return false and cause no rebind.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeAlpha(ObservableField<Float> AlphaObservableField, int fieldId) {
        // Same rule as visibility, but it marks bit 0x2.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the mask in one locked step means a change that arrives while views
        // are updating sets fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        Integer videoViewModelVisibilityJavaLangObjectNull = null;
        IOnClickListener listener = this.listener;
        AppPickerForSharingActivity.ViewModelAppPickerForSharingActivity viewModel = this.viewModel;
        ObservableField<Integer> videoViewModelVisibility = null;
        Float videoViewModelAlphaJavaLangObjectNull = null;
        float videoViewModelAlphaValue = 0f;
        int videoViewModelVisibilityInt = 0;
        ObservableField<Float> videoViewModelAlpha = null;
        View.OnClickListener viewModelShareOnClickAndroidViewViewOnClickListener = null;
        boolean videoViewModelVisibilityJavaLangObjectNull1 = false;
        boolean videoViewModelAlphaJavaLangObjectNull1 = false;

        // 0x24 is the listener bit plus the full-rebind bit. With a null listener the local stays
        // null and the share button's click listener is cleared.
        if ((dirtyFlags & 0x24L) != 0) {
                if (listener != null) {
                    viewModelShareOnClickAndroidViewViewOnClickListener = (((clickListenerImpl == null) ? (clickListenerImpl = new OnClickListenerImpl()) : clickListenerImpl).setListener(listener));
                }
        }
        // 0x2b gathers every input of visibility and alpha: the field bits 0x1 and 0x2, the view
        // model bit 0x8 and the full-rebind bit 0x20.
        if ((dirtyFlags & 0x2bL) != 0) {
            if ((dirtyFlags & 0x29L) != 0) {
                if (viewModel != null) {
                    videoViewModelVisibility = viewModel.getVisibility();
                }
                // This runs even when the field is null, so a missing view model drops the
                // registration on any field observed before.
                updateRegistration(0, videoViewModelVisibility);

                if (videoViewModelVisibility != null) {
                    videoViewModelVisibilityJavaLangObjectNull = videoViewModelVisibility.get();
                }

                videoViewModelVisibilityJavaLangObjectNull1 = (videoViewModelVisibilityJavaLangObjectNull) == (null);
                if((dirtyFlags & 0x29L) != 0) {
                    if(videoViewModelVisibilityJavaLangObjectNull1) {
                            dirtyFlags |= 0x200L;
                        }
                        else {
                            dirtyFlags |= 0x100L;
                        }
                }
            }
            if ((dirtyFlags & 0x2aL) != 0) {
                if (viewModel != null) {
                    videoViewModelAlpha = viewModel.getAlpha();
                }
                // As with slot 0, passing null unregisters the previously observed alpha field.
                updateRegistration(1, videoViewModelAlpha);

                if (videoViewModelAlpha != null) {
                    videoViewModelAlphaJavaLangObjectNull = videoViewModelAlpha.get();
                }

                videoViewModelAlphaJavaLangObjectNull1 = (videoViewModelAlphaJavaLangObjectNull) == (null);
                if((dirtyFlags & 0x2aL) != 0) {
                    if(videoViewModelAlphaJavaLangObjectNull1) {
                            dirtyFlags |= 0x80L;
                        }
                        else {
                            dirtyFlags |= 0x40L;
                        }
                }
            }
        }
        // Example: an alpha field holding 0.5f with only bit 0x2 set unboxes to 0.5f here and the
        // container is drawn half transparent; visibility is left alone because 0x2 & 0x29 is 0.
        if ((dirtyFlags & 0x2aL) != 0 && !videoViewModelAlphaJavaLangObjectNull1) {
                    // null alpha keeps 0f
                    videoViewModelAlphaValue = videoViewModelAlphaJavaLangObjectNull;
        }
        // Example: a visibility field holding View.INVISIBLE passes 4 straight to setVisibility.
        if ((dirtyFlags & 0x29L) != 0) {
                    // null visibility means View.GONE
                    videoViewModelVisibilityInt = videoViewModelVisibilityJavaLangObjectNull1 ? View.GONE : videoViewModelVisibilityJavaLangObjectNull.intValue();
        }
        if ((dirtyFlags & 0x24L) != 0) {
            this.shareButton.setOnClickListener(viewModelShareOnClickAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x2aL) != 0) {
            // View.setAlpha exists only from API 11, so on older builds the alpha is computed but
            // not applied.
            if (getBuildSdkInt() >= 11) {
                this.container.setAlpha(videoViewModelAlphaValue);
            }
        }
        if ((dirtyFlags & 0x29L) != 0) {
            this.container.setVisibility(videoViewModelVisibilityInt);
        }
    }


    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener{
        private IOnClickListener value;
        /**
         * Returns null for a null listener, so the view gets no click listener rather than a
         * wrapper with no target.
         */
        public OnClickListenerImpl setListener(IOnClickListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(View view) {
            // Forwards the clicked view to the listener set by the latest setListener call.
            this.value.onClick(view); 
        }
    }
}
