/*
 * Binds a TextBoxViewModel's six observable fields to a TextView and to the TextBoxView that is
 * the layout root. Each field has its own dirty bit, 0x1 through 0x20 in the order of its local
 * field id, while 0x40 marks a new view model and 0x80 a full invalidation. Field change callbacks
 * and setViewModel set bits and request a rebind; executeBindings then takes and clears the bits
 * under the lock, re-reads only the affected fields, moves the change listeners to the current
 * field objects and pushes the values into the views.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.cyrotro.picplaypost.bindtor.AdapterBindors;
import com.cyrotro.picplaypost.ui.controls.TextBoxView;
import com.cyrotro.picplaypost.viewmodel.TextBoxViewModel;

public class TextBoxLayoutBinding extends ViewDataBinding {
    private static final IncludedLayouts includedLayouts = null;
    private static final SparseIntArray viewIdToIndex = null;

    // views
    public final TextView textView;
    public final TextBoxView boxView;
    // variables
    private TextBoxViewModel viewModel;

    /**
     * All bits are set until the constructor's invalidateAll replaces them with 0x80.
     */
    private long dirtyFlags = -1;
    public TextBoxLayoutBinding(DataBindingComponent bindingComponent, View root) {
        // 6 is the number of local field ids, 0 through 5, that executeBindings registers
        // listeners under.
        super(bindingComponent, root, 6);
        // Two slots: index 0 is the root, read as boxView, and index 1 is read as textView.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, includedLayouts, viewIdToIndex);
        this.textView = (TextView) bindings[1];
        this.textView.setTag(null);
        this.boxView = (TextBoxView) bindings[0];
        this.boxView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    /**
     * 0x80 is in every mask tested in executeBindings(), so every field is re-read and every view
     * updated.
     */
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x80L;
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

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // 2 is the view model's variable id, the same id setViewModel reports through
        // notifyPropertyChanged; any other id is rejected with false.
        if (2 == variableId) {
            setViewModel((TextBoxViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setViewModel(TextBoxViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // 0x40 is in every read mask, so a new view model causes every field to be read from
            // it and every listener to be moved to its fields.
            dirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public TextBoxViewModel getViewModel() {
        return viewModel;
    }
    /**
     * localFieldId must match the index each field is registered under in executeBindings(): 0
     * fontRes, 1 textColor, 2 text, 3 alpha, 4 visibility, 5 padding.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // An unknown localFieldId returns false, so nothing is marked dirty.
        switch (localFieldId) {
            case 0 :
                return onFirstIntChanged((ObservableField<Integer>) object, fieldId);
            case 1 :
                return onSecondIntChanged((ObservableField<Integer>) object, fieldId);
            case 2 :
                return onStringChanged((ObservableField<String>) object, fieldId);
            case 3 :
                return onThirdIntChanged((ObservableField<Integer>) object, fieldId);
            case 4 :
                return onFourthIntChanged((ObservableField<Integer>) object, fieldId);
            case 5 :
                return onFifthIntChanged((ObservableField<Integer>) object, fieldId);
        }
        return false;
    }
    /**
     * Each of the six handlers reacts only to fieldId 0, which data binding reports when the
     * observable's value as a whole changes, and sets the single bit 1 << localFieldId for its
     * field; other field ids are ignored.
     */
    private boolean onFirstIntChanged(ObservableField<Integer> viewModelFontRes, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onSecondIntChanged(ObservableField<Integer> viewModelTextColor, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onStringChanged(ObservableField<String> viewModelText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onThirdIntChanged(ObservableField<Integer> viewModelAlpha, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onFourthIntChanged(ObservableField<Integer> viewModelVisibility, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onFifthIntChanged(ObservableField<Integer> viewModelPadding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the bits under the lock means a change that arrives during this pass
        // sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        TextBoxViewModel viewModel = this.viewModel;
        int viewModelFontRes = 0;
        int viewModelTextColor = 0;
        String viewModelText = null;
        int boxVisibility = 0;
        int viewModelVisibility = 0;
        int viewModelPadding = 0;

        // 0xff covers every bit that the setters and change callbacks can set.
        if ((dirtyFlags & 0xffL) != 0) {
            // Each read mask is the field's own bit plus 0x40 and 0x80. Example: a text change
            // sets 0x4; 0x4 & 0xc1 is 0, so the font field is skipped, while 0x4 & 0xc4 is not 0,
            // so the text is re-read.
            if ((dirtyFlags & 0xc1L) != 0) {
                ObservableField<Integer> fontResField = null;
                if (viewModel != null) {
                    // read viewModel.fontRes
                    fontResField = viewModel.getFontRes();
                }
                // Moves listener slot 0 to the current font field, or removes it when the field is
                // null, so later changes reach onFieldChange with id 0.
                updateRegistration(0, fontResField);
                // safeUnbox turns a null Integer into 0, so a missing view model or an unset value
                // binds 0.
                viewModelFontRes = safeUnbox(fontResField != null ? fontResField.get() : null);
            }
            if ((dirtyFlags & 0xc2L) != 0) {
                ObservableField<Integer> textColorField = null;
                if (viewModel != null) {
                    // read viewModel.textColor
                    textColorField = viewModel.getTextColor();
                }
                updateRegistration(1, textColorField);
                viewModelTextColor = safeUnbox(textColorField != null ? textColorField.get() : null);
            }
            if ((dirtyFlags & 0xc4L) != 0) {
                ObservableField<String> textField = null;
                if (viewModel != null) {
                    // read viewModel.text
                    textField = viewModel.getText();
                }
                updateRegistration(2, textField);
                // Text stays null when the field or the view model is missing, and setText then
                // receives null.
                if (textField != null) {
                    viewModelText = textField.get();
                }
            }
            if ((dirtyFlags & 0xc8L) != 0) {
                ObservableField<Integer> alphaField = null;
                if (viewModel != null) {
                    // read viewModel.alpha
                    alphaField = viewModel.getAlpha();
                }
                updateRegistration(3, alphaField);
                // A null alpha unboxes to 0 and so counts as not equal to 1.
                boolean alphaIsOne = safeUnbox(alphaField != null ? alphaField.get() : null) == 1;
                // read viewModel.alpha.get() == 1 ? 0 : 4
                boxVisibility = alphaIsOne ? 0 : 4;
                if (alphaIsOne) {
                    dirtyFlags |= 0x200L;
                } else {
                    dirtyFlags |= 0x100L;
                }
            }
            if ((dirtyFlags & 0xd0L) != 0) {
                ObservableField<Integer> visibilityField = null;
                if (viewModel != null) {
                    // read viewModel.visibility
                    visibilityField = viewModel.getVisibility();
                }
                updateRegistration(4, visibilityField);
                viewModelVisibility = safeUnbox(visibilityField != null ? visibilityField.get() : null);
            }
            if ((dirtyFlags & 0xe0L) != 0) {
                ObservableField<Integer> paddingField = null;
                if (viewModel != null) {
                    // read viewModel.padding
                    paddingField = viewModel.getPadding();
                }
                updateRegistration(5, paddingField);
                viewModelPadding = safeUnbox(paddingField != null ? paddingField.get() : null);
            }
        }
        // Each view update uses the same mask as the read of its value, so a view is only written
        // with a value computed in this pass and never with the local default of 0 or null.
        if ((dirtyFlags & 0xc2L) != 0) {
            AdapterBindors.bindTextColor(this.textView, viewModelTextColor);
        }
        if ((dirtyFlags & 0xe0L) != 0) {
            AdapterBindors.bindPadding(this.textView, viewModelPadding);
        }
        if ((dirtyFlags & 0xd0L) != 0) {
            // This visibility goes to the text view; the root box view's visibility comes from
            // alpha instead.
            AdapterBindors.bindVisibility((View) this.textView, viewModelVisibility);
        }
        if ((dirtyFlags & 0xc4L) != 0) {
            TextViewBindingAdapter.setText(this.textView, viewModelText);
        }
        if ((dirtyFlags & 0xc8L) != 0) {
            this.boxView.setVisibility(boxVisibility);
        }
        // The font resource is applied to the box view, not to the text view.
        if ((dirtyFlags & 0xc1L) != 0) {
            AdapterBindors.bindFontRes(this.boxView, viewModelFontRes);
        }
    }
}
