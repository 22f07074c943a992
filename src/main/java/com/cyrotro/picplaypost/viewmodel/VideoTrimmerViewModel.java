package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

/**
 * Bindable state for the trimmer screen. Setters here only call set on the matching field.
 */
public class VideoTrimmerViewModel {

    /**
     * resource id
     **/
    ObservableField<Integer> iconRes = new ObservableField(2131689538);
    /**
     * progress level
     */
    ObservableField<Integer> progress = new ObservableField(0);
    /**
     * position of the selection
     */
    ObservableField<Integer> selectedPosition = new ObservableField(-1);
    /**
     * whether the view is visible or not
     */
    ObservableField<Boolean> visible = new ObservableField(true);
    /**
     * whether the video is muted / sound is on
     */
    ObservableField<Boolean> muted = new ObservableField(false);
    /**
     * loading state
     */
    ObservableField<Boolean> loading = new ObservableField(false);
    /**
     * start time
     */
    ObservableField<String> startTime = new ObservableField("");
    /**
     * end time
     */
    ObservableField<String> endTime = new ObservableField("");

    public ObservableField<String> getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime.set(startTime);
    }

    public ObservableField<String> getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime.set(endTime);
    }

    public ObservableField<Boolean> getMuted() {
        return muted;
    }

    public void setMuted(Boolean muted) {
        this.muted.set(muted);
    }

    public ObservableField<Boolean> getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible.set(visible);
    }

    public ObservableField<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.set(loading);
    }

    public ObservableField<Integer> getIconRes() {
        return iconRes;
    }

    public void setIconRes(Integer iconRes) {
        this.iconRes.set(iconRes);
    }

    public ObservableField<Integer> getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress.set(progress);
    }

    public ObservableField<Integer> getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(Integer selectedPosition) {
        this.selectedPosition.set(selectedPosition);
    }
}
