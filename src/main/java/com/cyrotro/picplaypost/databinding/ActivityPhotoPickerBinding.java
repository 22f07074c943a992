/*
 * Binds a title TextView to an observable string that the model variable exposes and keeps the
 * text current. setModel raises bit 0x2. A change in the observed field arrives through
 * onFieldChange and raises 0x1. invalidateAll raises 0x4. Each triggers a pass in which
 * executeBindings re-reads the model's field and re-registers on it as local field 0. If the model
 * or its field is null, the title is set to null.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotro.picplaypost.ui.PickerPhotoActivity;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyGridView;

public class ActivityPhotoPickerBinding extends ViewDataBinding {
    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Assigns slots 2 to 6. Slots 0 and 1 are found without the table and have their tags
        // reset in the constructor.
        sViewsWithIds.put(2131231144, 2);
        sViewsWithIds.put(2131231186, 3);
        sViewsWithIds.put(2131231149, 4);
        sViewsWithIds.put(2131231189, 5);
        sViewsWithIds.put(2131231190, 6);
    }

    // views
    public final LinearLayout linearLayout;
    public final RelativeLayout relativeLayout1;
    public final TextView textView1;
    public final BouncyGridView photoGrid;
    public final ProgressBar progressBar;
    public final RelativeLayout relativeLayout2;
    public final TextView titleText;
    private long mDirtyFlags = -1;
    private PickerPhotoActivity.PickerPhotoModel model;

    public ActivityPhotoPickerBinding(DataBindingComponent bindingComponent, View root) {
        // One local field: slot 0 is reserved for the model's observable title and is registered
        // in executeBindings.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.linearLayout = (LinearLayout) bindings[2];
        this.relativeLayout1 = (RelativeLayout) bindings[4];
        this.textView1 = (TextView) bindings[3];
        this.titleText = (TextView) bindings[1];
        this.titleText.setTag(null);
        this.photoGrid = (BouncyGridView) bindings[5];
        this.progressBar = (ProgressBar) bindings[6];
        this.relativeLayout2 = (RelativeLayout) bindings[0];
        this.relativeLayout2.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bits are 0x1 for a title change, 0x2 for a replaced model and 0x4 for a full rebind.
            // executeBindings() tests 0x7, all three together.
            mDirtyFlags = 0x4L;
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
        // Only id 2 is accepted; any other id returns false, and a non-model value fails the cast.
        if (2 == variableId) {
            setModel((PickerPhotoActivity.PickerPhotoModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setModel(PickerPhotoActivity.PickerPhotoModel Model) {
        // The field is stored before the flag, so the pass that sees 0x2 reads the new model.
        this.model = Model;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public PickerPhotoActivity.PickerPhotoModel getModel() {
        return model;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the only registration made, so every other id is ignored.
        switch (localFieldId) {
            case 0:
                return onChangeModelTitle((ObservableField<String>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeModelTitle(ObservableField<String> ModelTitle, int fieldId) {
        switch (fieldId) {
            // Only field id 0 raises 0x1; returning true asks the base class to schedule a rebind.
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Example: replacing the model gives flags 0x2, and 0x2 & 0x7 is nonzero, so the new
            // model's field is registered and its value is shown.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        PickerPhotoActivity.PickerPhotoModel model = this.model;
        String modelTitleGet = null;
        ObservableField<String> model_Title = null;

        if ((dirtyFlags & 0x7L) != 0) {

            if (model != null) {
                // The observable is re-fetched on every pass, so a model that hands back a
                // different field object is followed.
                model_Title = model.getLabel();
            }
            // Moves registration slot 0 to the current field, or clears it when the field is null,
            // so changes to a replaced model's old field stop arriving.
            updateRegistration(0, model_Title);


            if (model_Title != null) {
                modelTitleGet = model_Title.get();
            }
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {

            // modelTitleGet stays null when the model or its field is null, so the title is set to
            // null instead of keeping stale text.
            TextViewBindingAdapter.setText(this.titleText, modelTitleGet);
        }
    }
}
