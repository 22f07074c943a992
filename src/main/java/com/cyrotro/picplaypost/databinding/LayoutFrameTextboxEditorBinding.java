/*
 * Holds typed references to the views of the text box editor layout, which are found once in the
 * constructor; the layout declares no variables, so there is nothing to bind and executeBindings
 * only clears the dirty state.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyScrollView;

public class LayoutFrameTextboxEditorBinding extends ViewDataBinding {
    private static final IncludedLayouts includedLayouts = null;

    private static final SparseIntArray viewIdToIndex = new SparseIntArray();


    /**
     * Starts with all bits set; the constructor's invalidateAll replaces this with 0x1.
     */
    private long dirtyFlags = -1;

    public final LinearLayout frameContainer;
    public final BouncyScrollView frameScroll;
    public final LinearLayout textContainer;
    public final BouncyScrollView textScroll;
    public final com.cyrotro.picplaypost.ui.controls.HSVColorPicker colorPicker;
    public final SeekBar sizeSeekBar;
    public final Spinner fontSpinner;
    public final BouncyScrollView rootScroll;
    public final LinearLayout optionsLayout;
    public final EditText textEditor;
    static {
        // Each id's index must equal the slot the constructor casts for that view; index 0 is left
        // for the root, which is read as rootScroll.
        viewIdToIndex.put(R.id.optionsLayout, 1);
        viewIdToIndex.put(R.id.textEditor, 2);
        viewIdToIndex.put(R.id.fontSpinner, 3);
        viewIdToIndex.put(R.id.sizeSeekBar, 4);
        viewIdToIndex.put(R.id.textScroll, 5);
        viewIdToIndex.put(R.id.textContainer, 6);
        viewIdToIndex.put(R.id.frameScroll, 7);
        viewIdToIndex.put(R.id.frameContainer, 8);
        viewIdToIndex.put(R.id.colorPicker, 9);
    }

    public LayoutFrameTextboxEditorBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 10 slots cover the root at index 0 plus the nine mapped ids.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, includedLayouts, viewIdToIndex);
        this.frameContainer = (LinearLayout) bindings[8];
        this.frameScroll = (BouncyScrollView) bindings[7];
        this.textContainer = (LinearLayout) bindings[6];
        this.textScroll = (BouncyScrollView) bindings[5];
        this.colorPicker = (com.cyrotro.picplaypost.ui.controls.HSVColorPicker) bindings[9];
        this.sizeSeekBar = (SeekBar) bindings[4];
        this.fontSpinner = (Spinner) bindings[3];
        this.rootScroll = (BouncyScrollView) bindings[0];
        this.rootScroll.setTag(null);
        this.optionsLayout = (LinearLayout) bindings[1];
        this.textEditor = (EditText) bindings[2];
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
            // The single dirty bit used here; it only marks a pending rebind, which
            // executeBindings clears.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts no variable id, since the layout has no variables to set.
     */
    public boolean setVariable(int variableId, Object variable)  {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            long dirtyFlags = this.dirtyFlags;
            // Clearing the flags under the lock makes hasPendingBindings return false again; no
            // view is touched.
            this.dirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change can trigger a rebind.
        return false;
    }

}
