/*
 * Binds a subscription product card to an ItemSubscriptionViewModel and a click listener. Six
 * observable fields in local slots 0 to 5 feed the icon, the three text views, the title's
 * visibility, and the badge, selection overlay and root's selected and enabled states. Each slot's
 * change sets its own bit 0x1 to 0x20; a new listener sets 0x40, a new model 0x80 and full
 * invalidation 0x100. executeBindings takes the bits under the lock and re-reads and re-registers
 * a field only when its mask matches, so one field's change touches only the views that depend on
 * it. Slots 1 and 4 both read getSelected.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.view.View;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bindtor.AdapterBindors;

public class ItemInappProductBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only slot 7 is looked up by id; slots 0 to 6 are tagged views whose tags the constructor
        // clears.
        sViewsWithIds.put(R.id.content_layout, 7);
    }
    // views
    public final android.widget.ImageView iconView;
    public final android.widget.RelativeLayout selectionView;
    /**
     * Unlike the other views this one is private, so only the bindings below change it.
     */
    private final android.widget.TextView badgeView;
    public final android.widget.LinearLayout contentLayout;
    public final android.widget.TextView descriptionView;
    public final android.widget.RelativeLayout rootLayout;
    public final android.widget.TextView subtitleView;
    public final android.widget.TextView titleView;
    // variables
    private com.cyrotro.picplaypost.viewmodel.ItemSubscriptionViewModel subscriptionModel;
    private com.cyrotro.picplaypost.utils.IOnClickListener clickListener;
    // listeners
    private OnClickListenerImpl mClientClickListenerDisplayOptionDialog;

    /**
     * Pending-update bitmask guarded by synchronized blocks; invalidateAll in the constructor
     * replaces the -1 start value with 256.
     */
    private long dirtyFlags = -1L;

    public ItemInappProductBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 6 observable fields, matching local slots 0 to 5 in onFieldChange.
        super(bindingComponent, root, 6);
        // 8 is the lookup array size, one slot per view held below.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.iconView = (android.widget.ImageView) bindings[1];
        this.iconView.setTag(null);
        this.selectionView = (android.widget.RelativeLayout) bindings[5];
        this.badgeView = (android.widget.TextView) bindings[6];
        this.badgeView.setTag(null);
        this.contentLayout = (android.widget.LinearLayout) bindings[7];
        this.descriptionView = (android.widget.TextView) bindings[2];
        this.descriptionView.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.selectionView.setTag(null);
        this.subtitleView = (android.widget.TextView) bindings[3];
        this.subtitleView.setTag(null);
        this.titleView = (android.widget.TextView) bindings[4];
        this.titleView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
                // 256 is 0x100, which appears in every mask in executeBindings (0x140 and 0x181 to
                // 0x1a0), so all views and the listener are rebound.
                dirtyFlags = 256;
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
     * Id 1 routes to setClickListener and id 8 to setSubscriptionModel; any other id returns false
     * without effect.
     */
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setClickListener((com.cyrotro.picplaypost.utils.IOnClickListener) variable);
        }
        else if (8 == variableId) {
            setSubscriptionModel((com.cyrotro.picplaypost.viewmodel.ItemSubscriptionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClickListener(com.cyrotro.picplaypost.utils.IOnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized(this) {
            // 0x40 appears only in mask 0x140, so a new listener rebinds the root's click handler
            // and no model field.
            dirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setSubscriptionModel(com.cyrotro.picplaypost.viewmodel.ItemSubscriptionViewModel subscriptionModel) {
        this.subscriptionModel = subscriptionModel;
        synchronized(this) {
            // 0x80 is in every model mask (0x181 to 0x1a0), so a new model re-reads all six fields
            // and moves every listener to its fields.
            dirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public com.cyrotro.picplaypost.viewmodel.ItemSubscriptionViewModel getSubscriptionModel() {
        return subscriptionModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slots match the getters used in executeBindings: 0 getDuration, 1 getSelected, 2
        // getPrice, 3 getSubtitle, 4 getSelected, 5 getCaption.
        switch (localFieldId) {
            case 0 :
                return onChangeModelRank((android.databinding.ObservableField<Integer>) object, fieldId);
            case 1 :
                return onChangeModelFeatured((android.databinding.ObservableField<Boolean>) object, fieldId);
            case 2 :
                return onChangeModelPrice((android.databinding.ObservableField<String>) object, fieldId);
            case 3 :
                return onChangeModelTitle((android.databinding.ObservableField<String>) object, fieldId);
            case 4 :
                return onChangeModelSelected((android.databinding.ObservableField<Boolean>) object, fieldId);
            case 5 :
                return onChangeModelDescription((android.databinding.ObservableField<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeModelRank(android.databinding.ObservableField<Integer> ModelRank, int fieldId) {
        // Each handler reacts only to fieldId 0, a change of the field's whole value, and returns
        // false for any other id so no rebind is requested.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeModelFeatured(android.databinding.ObservableField<Boolean> ModelFeatured, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeModelPrice(android.databinding.ObservableField<String> ModelPrice, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeModelTitle(android.databinding.ObservableField<String> ModelTitle, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeModelSelected(android.databinding.ObservableField<Boolean> ModelSelected, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeModelDescription(android.databinding.ObservableField<String> ModelDescription, int fieldId) {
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
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            // Flags are copied and cleared under one lock so a change that arrives during the bind
            // sets fresh bits for another pass.
            this.dirtyFlags = 0;
        }
        // variables
        final com.cyrotro.picplaypost.utils.IOnClickListener clickListener = this.clickListener;
        final com.cyrotro.picplaypost.viewmodel.ItemSubscriptionViewModel subscriptionModel = this.subscriptionModel;

        // listeners
        OnClickListenerImpl clickListenerOnClick = null;

        // 0x140 is 0x40 and 0x100; with a null clickListener the wrapper is skipped and the root's
        // listener is cleared below.
        if ((dirtyFlags & 0x140L) != 0 && clickListener != null) {
            // reuse the cached listener wrapper
            if (mClientClickListenerDisplayOptionDialog == null) {
                mClientClickListenerDisplayOptionDialog = new OnClickListenerImpl();
            }
            // setValue returns the wrapper itself here because the listener is known to be
            // non-null.
            clickListenerOnClick = mClientClickListenerDisplayOptionDialog.setValue(clickListener);
        }

        int modelRankGet = 0;
        java.lang.Boolean modelFeaturedGet = null;
        boolean modelNotFeatured = false;
        java.lang.String modelPriceGet = null;
        java.lang.String modelTitleGet = null;
        java.lang.Boolean modelSelectedGet = null;
        java.lang.String modelDescriptionGet = null;

        // 0x1bf covers bits 0 to 5, 7 and 8 but not 0x40, so a listener-only change skips every
        // model read.
        if ((dirtyFlags & 0x1bfL) != 0) {
            // 0x181 is 0x100, 0x80 and 0x1: full invalidation, a new model, or a change of the
            // getDuration field.
            if ((dirtyFlags & 0x181L) != 0) {
                ObservableField<Integer> modelRank = subscriptionModel != null ? subscriptionModel.getDuration() : null;
                updateRegistration(0, modelRank);
                // A null model or null stored value becomes 0, which is what setImageResource then
                // receives.
                modelRankGet = ViewDataBinding.safeUnbox(modelRank != null ? modelRank.get() : null);
            }
            // 0x182 adds bit 0x2, the getSelected field watched in slot 1.
            if ((dirtyFlags & 0x182L) != 0) {
                ObservableField<Boolean> modelFeatured = subscriptionModel != null ? subscriptionModel.getSelected() : null;
                updateRegistration(1, modelFeatured);
                if (modelFeatured != null) {
                    modelFeaturedGet = modelFeatured.get();
                }
                // A null value unboxes to false, so modelNotFeatured becomes true and the root is
                // marked selected and enabled; a stored true gives the reverse, with the badge and
                // overlay receiving Boolean true.
                boolean featured = ViewDataBinding.safeUnbox(modelFeaturedGet);
                if (featured) {
                    // These bits are set on the local copy only, after the field was cleared, so
                    // they do not reach hasPendingBindings.
                    dirtyFlags |= 0x400L;
                }
                else {
                    dirtyFlags |= 0x200L;
                }
                modelNotFeatured = !featured;
            }
            // 0x184 adds bit 0x4, the getPrice field, whose text goes to subtitleView.
            if ((dirtyFlags & 0x184L) != 0) {
                ObservableField<String> modelPrice = subscriptionModel != null ? subscriptionModel.getPrice() : null;
                updateRegistration(2, modelPrice);
                if (modelPrice != null) {
                    modelPriceGet = modelPrice.get();
                }
            }
            // 0x188 adds bit 0x8, the getSubtitle field, whose text goes to descriptionView.
            if ((dirtyFlags & 0x188L) != 0) {
                ObservableField<String> modelTitle = subscriptionModel != null ? subscriptionModel.getSubtitle() : null;
                updateRegistration(3, modelTitle);
                if (modelTitle != null) {
                    modelTitleGet = modelTitle.get();
                }
            }
            // 0x190 adds bit 0x10; this second registration of the getSelected field drives
            // titleView's visibility.
            if ((dirtyFlags & 0x190L) != 0) {
                ObservableField<Boolean> modelSelected = subscriptionModel != null ? subscriptionModel.getSelected() : null;
                updateRegistration(4, modelSelected);
                if (modelSelected != null) {
                    modelSelectedGet = modelSelected.get();
                }
            }
            // 0x1a0 adds bit 0x20, the getCaption field, whose text goes to titleView.
            if ((dirtyFlags & 0x1a0L) != 0) {
                ObservableField<String> modelDescription = subscriptionModel != null ? subscriptionModel.getCaption() : null;
                updateRegistration(5, modelDescription);
                if (modelDescription != null) {
                    modelDescriptionGet = modelDescription.get();
                }
            }
        }

        // Each view write below uses the same mask as the read that produced its value, so a value
        // is only applied after it was read in this pass.
        if ((dirtyFlags & 0x1a0L) != 0) {
            TextViewBindingAdapter.setText(this.titleView, modelDescriptionGet);
        }
        if ((dirtyFlags & 0x190L) != 0) {
            AdapterBindors.setVisibilityState(this.titleView, modelSelectedGet);
        }
        if ((dirtyFlags & 0x184L) != 0) {
            TextViewBindingAdapter.setText(this.subtitleView, modelPriceGet);
        }
        if ((dirtyFlags & 0x181L) != 0) {
            // The integer from getDuration is passed on as an image resource for the icon.
            AdapterBindors.setImageResource(this.iconView, modelRankGet);
        }
        if ((dirtyFlags & 0x182L) != 0) {
            AdapterBindors.setVisibilityState(this.badgeView, modelFeaturedGet);
            // Selected and enabled both take the negated flag, so a stored true leaves the root
            // neither selected nor enabled.
            AdapterBindors.setSelectedState(this.rootLayout, modelNotFeatured);
            AdapterBindors.setEnabledState(this.rootLayout, modelNotFeatured);
            AdapterBindors.setVisibilityState(this.selectionView, modelFeaturedGet);
        }
        if ((dirtyFlags & 0x140L) != 0) {
            // Receives null when clickListener is null, which removes the root's click handler.
            this.rootLayout.setOnClickListener(clickListenerOnClick);
        }
        if ((dirtyFlags & 0x188L) != 0) {
            TextViewBindingAdapter.setText(this.descriptionView, modelTitleGet);
        }
    }

    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * Listener receiving forwarded clicks, overwritten on each bind with a non-null listener.
         */
        private com.cyrotro.picplaypost.utils.IOnClickListener value;
        public OnClickListenerImpl setValue(com.cyrotro.picplaypost.utils.IOnClickListener value) {
            this.value = value;
            // Returns null for a null listener so the result can go straight to setOnClickListener
            // and clear it.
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
        flag 0 (0x1L): subscriptionModel.rank
        flag 1 (0x2L): subscriptionModel.featured
        flag 2 (0x4L): subscriptionModel.price
        flag 3 (0x8L): subscriptionModel.title
        flag 4 (0x10L): subscriptionModel.selected
        flag 5 (0x20L): subscriptionModel.description
        flag 6 (0x40L): clickListener
        flag 7 (0x80L): subscriptionModel
        flag 8 (0x100L): null
        flag 9 (0x200L): !subscriptionModel.featured.get()
        flag 10 (0x400L): !subscriptionModel.featured.get()
    flag mapping end*/
}
