/*
 * Binds a video-player screen layout to a YoutubePlayerViewModel. Each rebind copies the model's
 * message resource into the status text and its fullscreen flag into the player container through
 * AdapterBindors. setViewModel and the two observed-field callbacks only set bits in dirtyFlags
 * and request a rebind. executeBindings later takes and clears those bits under the lock, reads
 * just the model fields whose bits are set, and pushes the values to the views. Bit 0x4 (a new
 * view model) and bit 0x8 (full invalidation) refresh both outputs.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.bindtor.AdapterBindors;

public class ActivityYoutubePlayerBBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps layout ids to slots in the array returned by mapBindings; slots 3 to 5 are looked
        // up by id, while slots 0 to 2 are the tagged views whose tags the constructor clears with
        // setTag(null).
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.title_action_bar, 3);
        sViewsWithIds.put(R.id.recycler_view, 4);
        sViewsWithIds.put(R.id.progressBar, 5);
    }
    // views
    public final com.chauthai.overscroll.RecyclerViewBouncy recyclerView;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.RelativeLayout playerContainer;
    public final android.widget.RelativeLayout rootLayout;
    public final com.google.android.youtube.player.YouTubePlayerView playerView;
    public final android.widget.TextView statusView;
    // variables
    private com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel viewModel;

    /**
     * Bitmask of pending view updates, read and written only inside synchronized blocks; the -1
     * start value is replaced by 8 when the constructor calls invalidateAll.
     */
    private long dirtyFlags = -1L;

    public ActivityYoutubePlayerBBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 2 is the number of observable fields this binding can watch, matching local ids 0
        // and 1 in onFieldChange.
        super(bindingComponent, root, 2);
        // 6 is the size of the lookup array, one slot per view held below.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.recyclerView = (com.chauthai.overscroll.RecyclerViewBouncy) bindings[4];
        this.playerContainer = (android.widget.RelativeLayout) bindings[1];
        this.playerContainer.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[5];
        this.statusView = (android.widget.TextView) bindings[2];
        this.statusView.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.playerView = (com.google.android.youtube.player.YouTubePlayerView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
                // 8 is the full-invalidation bit; it is inside both masks 0xd and 0xe, so the next
                // executeBindings rebinds the status text and the container.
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
     * Accepts only variable id 8, the same id setViewModel reports through notifyPropertyChanged;
     * any other id leaves the binding untouched and returns false.
     */
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (8 == variableId) {
            setViewModel((com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // 0x4 means the model object itself changed, so both field reads rerun and move their
            // listeners to the new model's fields.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration in executeBindings: 0 is the
        // message-resource field and 1 the fullscreen field.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelProgress((android.databinding.ObservableField<Integer>) object, fieldId);
            case 1 :
                return onChangeViewModelPlaying((android.databinding.ObservableField<Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelProgress(android.databinding.ObservableField<Integer> ViewModelProgress, int fieldId) {
        // Only fieldId 0, a change of the field's whole value, marks the binding dirty; other
        // property ids return false and request no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPlaying(android.databinding.ObservableField<Boolean> ViewModelPlaying, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing the flags in one locked step means a change that arrives during
            // the bind sets fresh bits for another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // variables
        final com.cyrotro.picplaypost.viewmodel.YoutubePlayerViewModel viewModel = this.viewModel;

        int viewModelMessageResGet = 0;
        java.lang.Boolean viewModelFullscreenGet = null;

        if ((dirtyFlags & 0xfL) != 0) {
            // 0xd is 0x1, 0x4 and 0x8 together; a change of only the fullscreen field (0x2) skips
            // this read and leaves the status text as it was.
            if ((dirtyFlags & 0xdL) != 0) {
                ObservableField<Integer> viewModelMessageRes = viewModel != null ? viewModel.getMessageRes() : null;
                // updateRegistration moves slot 0's listener from the previously watched field to
                // this one, or drops it when the value is null.
                updateRegistration(0, viewModelMessageRes);
                // A null model or null stored value unboxes to 0, and that 0 is what
                // setTextResource receives.
                viewModelMessageResGet = ViewDataBinding.safeUnbox(viewModelMessageRes != null ? viewModelMessageRes.get() : null);
            }
            if ((dirtyFlags & 0xeL) != 0) {
                ObservableField<Boolean> viewModelFullscreen = viewModel != null ? viewModel.getFullscreen() : null;
                updateRegistration(1, viewModelFullscreen);
                if (viewModelFullscreen != null) {
                    viewModelFullscreenGet = viewModelFullscreen.get();
                }
            }
        }

        if ((dirtyFlags & 0xeL) != 0) {
            // With no model or no stored value, a null Boolean is passed on.
            AdapterBindors.setVisibilityState(this.playerContainer, viewModelFullscreenGet);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            AdapterBindors.setTextResource(this.statusView, viewModelMessageResGet);
        }
    }

    // dirty flag values
    /* flag mapping
        flag 0 (0x1L): viewModel.progress
        flag 1 (0x2L): viewModel.playing
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
