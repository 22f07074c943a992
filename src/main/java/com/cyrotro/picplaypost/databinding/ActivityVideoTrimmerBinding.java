/*
 * Binds the video trimmer layout to VideoTrimmerViewModel and one click listener. Eight observable
 * fields of the model each own a dirty bit from 0x1 to 0x80; the listener owns 0x100, the view
 * model 0x200 and a full rebind 0x400. Field callbacks and setters OR their bit into mDirtyFlags
 * and request a rebind. executeBindings then snapshots the mask, re-reads and re-registers only
 * the fields whose mask matches, and hands each value to a view setter or an AdapterBindors
 * adapter. The trim button, save button and preview view share the one listener wrapper.
 */
package com.cyrotro.picplaypost.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrotro.picplaypost.bindtor.AdapterBindors;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.viewmodel.VideoTrimmerViewModel;

public class ActivityVideoTrimmerBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Places the views that carry no binding expression, videoContainer through startLayout, at
     * slots 7 to 14 of the bindings array.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    /**
     * One wrapper shared by the trim, save and preview views and reused across rebinds.
     */
    private OnClickListenerImpl clickListenerImpl;
    static {
        viewIdMap.put(2131231579, 7);
        viewIdMap.put(2131231582, 8);
        viewIdMap.put(2131231503, 9);
        viewIdMap.put(2131231432, 10);
        viewIdMap.put(2131231516, 11);
        viewIdMap.put(2131231017, 12);
        viewIdMap.put(2131231517, 13);
        viewIdMap.put(2131230879, 14);
    }
    // views
    public final Button trimButton;
    public final ImageView thumbnailView;
    public final Button saveButton;
    public final LinearLayout startLayout;
    public final LinearLayout endLayout;
    public final LinearLayout previewButton;
    public final LinearLayout controlsLayout;
    public final SeekBar seekBar;
    public final RelativeLayout progressContainer;
    public final TextView startTimeText;
    public final TextView endTimeText;
    public final TextView durationText;
    public final RelativeLayout videoContainer;
    public final TextView titleText;
    public final VideoView videoView;
    // variables
    private VideoTrimmerViewModel viewModel;
    private IOnClickListener listener;
    // one bit per observed field and variable; 0x400 requests a full rebind
    private long mDirtyFlags = -1L;

    public ActivityVideoTrimmerBinding(DataBindingComponent bindingComponent, View root) {
        // 8 observable slots, one for each local field id 0 to 7 dispatched in onFieldChange.
        super(bindingComponent, root, 8);
        // Fifteen slots: controlsLayout as the root at 0, the six tagged bound views at 1 to 6,
        // and the id-mapped views at 7 to 14.
        final Object[] bindings = mapBindings(bindingComponent, root, 15, includes, viewIdMap);
        this.trimButton = (Button) bindings[5];
        this.trimButton.setTag(null);
        this.thumbnailView = (ImageView) bindings[2];
        this.thumbnailView.setTag(null);
        this.saveButton = (Button) bindings[6];
        this.saveButton.setTag(null);
        this.startLayout = (LinearLayout) bindings[14];
        this.endLayout = (LinearLayout) bindings[12];
        this.previewButton = (LinearLayout) bindings[1];
        this.previewButton.setTag(null);
        this.controlsLayout = (LinearLayout) bindings[0];
        this.controlsLayout.setTag(null);
        this.seekBar = (SeekBar) bindings[10];
        this.progressContainer = (RelativeLayout) bindings[9];
        this.startTimeText = (TextView) bindings[11];
        this.endTimeText = (TextView) bindings[13];
        this.durationText = (TextView) bindings[4];
        this.durationText.setTag(null);
        this.videoContainer = (RelativeLayout) bindings[7];
        this.titleText = (TextView) bindings[3];
        this.titleText.setTag(null);
        this.videoView = (VideoView) bindings[8];
        setRootTag(root);
        // Replaces the all-ones start value with just the full-rebind bit.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x400 is in every mask executeBindings tests (0x500, 0x6ff and each 0x6xx), so
                // this one bit refreshes every bound view.
                mDirtyFlags = 0x400L;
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
        // Id 1 routes to the listener and id 8 to the view model; any other id returns false.
        if (1 == variableId) {
            setListener((IOnClickListener) variable);
        }
        else if (8 == variableId) {
            setViewModel((VideoTrimmerViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Bit 0x100 only matches 0x500, so a new listener rewires the three clickable views without
     * re-reading any field.
     */
    public void setListener(IOnClickListener listener) {
        this.listener = listener;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * Bit 0x200 is in 0x6ff and in every per-field mask, so a new model causes all eight fields to
     * be re-read and their registrations moved off the old model.
     */
    public void setViewModel(VideoTrimmerViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids follow the updateRegistration slots in executeBindings: 0 playing, 1
        // start time, 2 title, 3 end time, 4 saving, 5 progress, 6 visible, 7 subtitle. Returning
        // true asks the base class for a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangePlaying((ObservableField<Boolean>) object, fieldId);
            case 1 :
                return onChangeStartTime((ObservableField<Integer>) object, fieldId);
            case 2 :
                return onChangeTitle((ObservableField<String>) object, fieldId);
            case 3 :
                return onChangeEndTime((ObservableField<Integer>) object, fieldId);
            case 4 :
                return onChangeSaving((ObservableField<Boolean>) object, fieldId);
            case 5 :
                return onChangeProgress((ObservableField<Integer>) object, fieldId);
            case 6 :
                return onChangeVisible((ObservableField<Boolean>) object, fieldId);
            case 7 :
                return onChangeSubtitle((ObservableField<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangePlaying(ObservableField<Boolean> Playing, int fieldId) {
        // Only property id 0, which is sent when the field's value is set, marks the field dirty;
        // every other id is ignored and returns false.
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
    private boolean onChangeStartTime(ObservableField<Integer> StartTime, int fieldId) {
        // Bit 0x2 is read only by the 0x602 start-time block.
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
    private boolean onChangeTitle(ObservableField<String> Title, int fieldId) {
        // Bit 0x4 feeds the 0x604 block that sets durationText.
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
    private boolean onChangeEndTime(ObservableField<Integer> EndTime, int fieldId) {
        // Bit 0x8 feeds the 0x608 block for thumbnailView.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeSaving(ObservableField<Boolean> Saving, int fieldId) {
        // Bit 0x10 feeds the 0x610 block for the save button's state.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeProgress(ObservableField<Integer> Progress, int fieldId) {
        // Bit 0x20 feeds the 0x620 block for thumbnailView.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeVisible(ObservableField<Boolean> Visible, int fieldId) {
        // Bit 0x40 feeds the 0x640 block for previewButton.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeSubtitle(ObservableField<String> Subtitle, int fieldId) {
        // Bit 0x80 feeds the 0x680 block for titleText.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the mask under one lock means a field change during the update sets
        // a fresh bit and schedules another pass rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        IOnClickListener listener = this.listener;
        VideoTrimmerViewModel viewModel = this.viewModel;
        View.OnClickListener clickListener = null;
        Boolean viewModelPlayingValue = null;
        int viewModelStartTimeValue = 0;
        String viewModelTitleValue = null;
        int viewModelEndTimeValue = 0;
        Boolean viewModelSavingValue = null;
        int viewModelProgressValue = 0;
        Boolean viewModelVisibleValue = null;
        String viewModelSubtitleValue = null;

        // 0x500 is the listener bit or a full rebind. A null listener leaves clickListener null,
        // which clears the click listeners of the three views below.
        if ((dirtyFlags & 0x500L) != 0) {
                if (listener != null) {
                    clickListener = (((clickListenerImpl == null) ? (clickListenerImpl = new OnClickListenerImpl()) : clickListenerImpl).setListener(listener));
                }
        }
        // 0x6ff is any field bit, the view model or a full rebind; when only the listener bit is
        // set, as after setListener, this whole read section is skipped.
        if ((dirtyFlags & 0x6ffL) != 0) {
            // Example: after the playing field is set, only bit 0x1 is dirty; 0x1 & 0x601 is
            // nonzero but every other per-field mask misses it, so only the trim button's state is
            // recomputed.
            if ((dirtyFlags & 0x601L) != 0) {
                ObservableField<Boolean> viewModelPlaying = null;
                if (viewModel != null) {
                    viewModelPlaying = viewModel.getPlaying();
                }
                // Passing null when the model is missing unregisters any field observed before at
                // slot 0; every slot below works the same way.
                updateRegistration(0, viewModelPlaying);
                if (viewModelPlaying != null) {
                    viewModelPlayingValue = viewModelPlaying.get();
                }
            }
            if ((dirtyFlags & 0x602L) != 0) {
                ObservableField<Integer> viewModelStartTime = null;
                if (viewModel != null) {
                    viewModelStartTime = viewModel.getStartTime();
                }
                updateRegistration(1, viewModelStartTime);
                // safeUnbox turns a missing field or a null value into 0 instead of throwing on
                // unboxing.
                viewModelStartTimeValue = safeUnbox(viewModelStartTime != null ? viewModelStartTime.get() : null);
            }
            if ((dirtyFlags & 0x604L) != 0) {
                ObservableField<String> viewModelTitle = null;
                if (viewModel != null) {
                    viewModelTitle = viewModel.getTitle();
                }
                updateRegistration(2, viewModelTitle);
                if (viewModelTitle != null) {
                    viewModelTitleValue = viewModelTitle.get();
                }
            }
            if ((dirtyFlags & 0x608L) != 0) {
                ObservableField<Integer> viewModelEndTime = null;
                if (viewModel != null) {
                    viewModelEndTime = viewModel.getEndTime();
                }
                updateRegistration(3, viewModelEndTime);
                viewModelEndTimeValue = safeUnbox(viewModelEndTime != null ? viewModelEndTime.get() : null);
            }
            if ((dirtyFlags & 0x610L) != 0) {
                ObservableField<Boolean> viewModelSaving = null;
                if (viewModel != null) {
                    viewModelSaving = viewModel.getSaving();
                }
                updateRegistration(4, viewModelSaving);
                if (viewModelSaving != null) {
                    viewModelSavingValue = viewModelSaving.get();
                }
            }
            if ((dirtyFlags & 0x620L) != 0) {
                ObservableField<Integer> viewModelProgress = null;
                if (viewModel != null) {
                    viewModelProgress = viewModel.getProgress();
                }
                updateRegistration(5, viewModelProgress);
                viewModelProgressValue = safeUnbox(viewModelProgress != null ? viewModelProgress.get() : null);
            }
            if ((dirtyFlags & 0x640L) != 0) {
                ObservableField<Boolean> viewModelVisible = null;
                if (viewModel != null) {
                    viewModelVisible = viewModel.getVisible();
                }
                updateRegistration(6, viewModelVisible);
                if (viewModelVisible != null) {
                    viewModelVisibleValue = viewModelVisible.get();
                }
            }
            if ((dirtyFlags & 0x680L) != 0) {
                ObservableField<String> viewModelSubtitle = null;
                if (viewModel != null) {
                    viewModelSubtitle = viewModel.getSubtitle();
                }
                updateRegistration(7, viewModelSubtitle);
                if (viewModelSubtitle != null) {
                    viewModelSubtitleValue = viewModelSubtitle.get();
                }
            }
        }
        if ((dirtyFlags & 0x500L) != 0) {
            // All three clickable views share one wrapper and therefore one target listener.
            this.trimButton.setOnClickListener(clickListener);
            this.saveButton.setOnClickListener(clickListener);
            this.previewButton.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x601L) != 0) {
            // Playing and saving reach setButtonState as nullable Booleans, so a missing field or
            // unset value passes null to the adapter.
            AdapterBindors.setButtonState(this.trimButton, viewModelPlayingValue);
        }
        // The end time (0x8) and the progress (0x20) both drive thumbnailView through different
        // adapters; when both are dirty, as on a full rebind, the progress call runs second.
        if ((dirtyFlags & 0x608L) != 0) {
            AdapterBindors.setImageResource(this.thumbnailView, viewModelEndTimeValue);
        }
        if ((dirtyFlags & 0x620L) != 0) {
            AdapterBindors.setViewResource((View) this.thumbnailView, viewModelProgressValue);
        }
        if ((dirtyFlags & 0x602L) != 0) {
            this.saveButton.setText(viewModelStartTimeValue);
        }
        if ((dirtyFlags & 0x610L) != 0) {
            AdapterBindors.setButtonState(this.saveButton, viewModelSavingValue);
        }
        if ((dirtyFlags & 0x640L) != 0) {
            AdapterBindors.setViewVisibility(this.previewButton, viewModelVisibleValue);
        }
        if ((dirtyFlags & 0x604L) != 0) {
            // A missing title field leaves the value null before it reaches the adapter.
            TextViewBindingAdapter.setText(this.durationText, viewModelTitleValue);
        }
        if ((dirtyFlags & 0x680L) != 0) {
            TextViewBindingAdapter.setText(this.titleText, viewModelSubtitleValue);
        }
    }


    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener{
        private IOnClickListener value;
        public OnClickListenerImpl setListener(IOnClickListener value) {
            this.value = value;
            // Returns null for a null listener, so the views get no wrapper with an empty target.
            return value == null ? null : this;
        }
        @Override
        public void onClick(View view) {
            this.value.onClick(view); 
        }
    }
}
