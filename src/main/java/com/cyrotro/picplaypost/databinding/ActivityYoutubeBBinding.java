/*
 * Keeps the visibility of a hint panel, a progress bar and a searching label in step with three
 * boolean observable fields of the view model. Setting the view model, or any change to those
 * fields, ORs a bit into a shared dirty mask under the binding's lock and asks for a rebind.
 * executeBindings later snapshots and clears the mask, re-reads and re-registers only the fields
 * whose masks match, then pushes the values through AdapterBindors. The recycler view, thumbnail
 * and title view are exposed for direct use and are not bound.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.overscroll.RecyclerViewBouncy;
import com.cyrotro.picplaypost.bindtor.AdapterBindors;
import com.cyrotro.picplaypost.viewmodel.YoutubeViewModel;

/**
 * Binds the YouTube list screen to YoutubeViewModel: expanded (results fill the list), enabled and
 * shown (a search runs).
 * Dirty bits: 0x1 expanded, 0x2 enabled, 0x4 shown, 0x8 view model, 0x10 full rebind.
 */
public class ActivityYoutubeBBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Places recyclerView, thumbnailView and titleView, which carry no binding expression, at
     * slots 4 to 6 of the bindings array.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    static {
        viewIdMap.put(2131230808, 4);
        viewIdMap.put(2131231045, 5);
        viewIdMap.put(2131231308, 6);
    }
    // views
    public final RecyclerViewBouncy recyclerView;
    public final RelativeLayout hintPanel;
    public final ImageView thumbnailView;
    public final TextView titleView;
    public final ProgressBar progressBar;
    public final TextView searchingText;
    private final RelativeLayout rootView;
    // variables
    private YoutubeViewModel viewModel;
    // one bit per observed field and variable; 0x10 requests a full rebind
    private long mDirtyFlags = -1L;

    public ActivityYoutubeBBinding(DataBindingComponent bindingComponent, View root) {
        // 3 observable slots, for local field ids 0 to 2.
        super(bindingComponent, root, 3);
        // Seven slots: the root at 0, and the tagged searchingText, hintPanel and progressBar at 1
        // to 3.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, includes, viewIdMap);
        this.recyclerView = (RecyclerViewBouncy) bindings[4];
        this.hintPanel = (RelativeLayout) bindings[2];
        this.hintPanel.setTag(null);
        this.thumbnailView = (ImageView) bindings[5];
        this.titleView = (TextView) bindings[6];
        this.progressBar = (ProgressBar) bindings[3];
        this.progressBar.setTag(null);
        this.searchingText = (TextView) bindings[1];
        this.searchingText.setTag(null);
        this.rootView = (RelativeLayout) bindings[0];
        this.rootView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigns the full-rebind bit alone; it is part of every mask in executeBindings
                // (0x1f, 0x19, 0x1a, 0x1c), so one pass refreshes all three views.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 8 is accepted; any other id returns false.
        if (8 == variableId) {
            setViewModel((YoutubeViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Bit 0x8 is in all three per-field masks, so a new model makes the next pass re-read
     * expanded, enabled and shown and move their registrations off the old model.
     */
    public void setViewModel(YoutubeViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public YoutubeViewModel getViewModel() {
        return viewModel;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids match the updateRegistration slots: 0 expanded, 1 enabled, 2 shown; returning
        // true requests a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeExpanded((ObservableField<Boolean>) object, fieldId);
            case 1 :
                return onChangeEnabled((ObservableField<Boolean>) object, fieldId);
            case 2 :
                return onChangeShown((ObservableField<Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeExpanded(ObservableField<Boolean> Expanded, int fieldId) {
        // Only property id 0, which is sent when the field's value is set, counts; other ids are
        // ignored. The enabled and shown callbacks below follow the same rule.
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
    private boolean onChangeEnabled(ObservableField<Boolean> Enabled, int fieldId) {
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
    private boolean onChangeShown(ObservableField<Boolean> Shown, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the mask under one lock keeps a change made during the update from
        // being lost, because it sets a new bit and schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        ObservableField<Boolean> viewModelExpanded = null;
        ObservableField<Boolean> viewModelEnabled = null;
        YoutubeViewModel viewModel = this.viewModel;
        Boolean viewModelExpandedJavaLangObjectNull = null;
        Boolean viewModelEnabledJavaLangObjectNull = null;
        ObservableField<Boolean> viewModelShown = null;
        Boolean viewModelShownJavaLangObjectNull = null;

        if ((dirtyFlags & 0x1fL) != 0) {
            // 0x19 is expanded 0x1 plus view model 0x8 plus full rebind 0x10.
            if((dirtyFlags & 0x19L) != 0) {
                if (viewModel != null) {
                    viewModelExpanded = viewModel.getExpanded();
                }
                // A null model passes null here, dropping any registration this slot held on a
                // previous model's field.
                updateRegistration(0, viewModelExpanded);
                if (viewModelExpanded != null) {
                    viewModelExpandedJavaLangObjectNull = viewModelExpanded.get();
                }
            }
            // Example: when the enabled field is set, bit 0x2 alone is dirty; it misses 0x19 and
            // 0x1c, so only enabled is re-read and only the setViewVisibility call on hintPanel
            // runs.
            if((dirtyFlags & 0x1aL) != 0) {
                if (viewModel != null) {
                    viewModelEnabled = viewModel.getEnabled();
                }
                updateRegistration(1, viewModelEnabled);
                if (viewModelEnabled != null) {
                    viewModelEnabledJavaLangObjectNull = viewModelEnabled.get();
                }
            }
            // 0x1c is shown (0x4) plus the view model and full-rebind bits.
            if((dirtyFlags & 0x1cL) != 0) {
                if (viewModel != null) {
                    viewModelShown = viewModel.getShown();
                }
                // As with the other slots, a null field here unregisters the previously observed
                // shown field.
                updateRegistration(2, viewModelShown);
                if (viewModelShown != null) {
                    viewModelShownJavaLangObjectNull = viewModelShown.get();
                }
            }
        }
        // Enabled and expanded both drive hintPanel. When both are dirty, as on a full rebind,
        // the expanded call runs second.
        if ((dirtyFlags & 0x1aL) != 0) {
            AdapterBindors.setViewVisibility(this.hintPanel, viewModelEnabledJavaLangObjectNull);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            AdapterBindors.setViewHidden(this.hintPanel, viewModelExpandedJavaLangObjectNull);
        }
        // Shown drives both the progress bar and the searching text with the same value.
        if ((dirtyFlags & 0x1cL) != 0) {
            AdapterBindors.setViewVisibility(this.progressBar, viewModelShownJavaLangObjectNull);
            AdapterBindors.setViewVisibility(this.searchingText, viewModelShownJavaLangObjectNull);
        }
    }
}
