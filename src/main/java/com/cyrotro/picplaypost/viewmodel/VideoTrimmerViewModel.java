package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

import com.cyrotro.picplaypost.R;

/**
 * Bindable state for the trimmer screen. Setters here only call set on the matching field.
 */
public class VideoTrimmerViewModel {

    /**
     * resource id
     **/
    ObservableField<Integer> iconRes = new ObservableField(R.string.auto_trim);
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
     * start time: as the binding reads it, the string resource of the save button's label
     */
    ObservableField<Integer> startTime = new ObservableField(0);
    /**
     * end time: as the binding reads it, the drawable resource shown over the thumbnail
     */
    ObservableField<Integer> endTime = new ObservableField(0);
    /**
     * whether the preview plays
     */
    ObservableField<Boolean> playing = new ObservableField(false);
    /**
     * whether the trimmed video is being saved into the cell
     */
    ObservableField<Boolean> saving = new ObservableField(false);
    /**
     * title and subtitle lines
     */
    ObservableField<String> title = new ObservableField("");
    ObservableField<String> subtitle = new ObservableField("");

    public ObservableField<Integer> getStartTime() {
        return startTime;
    }

    public void setStartTime(Integer startTime) {
        this.startTime.set(startTime);
    }

    public ObservableField<Integer> getEndTime() {
        return endTime;
    }

    public void setEndTime(Integer endTime) {
        this.endTime.set(endTime);
    }

    public ObservableField<Boolean> getPlaying() {
        return playing;
    }

    public void setPlaying(Boolean playing) {
        this.playing.set(playing);
    }

    public ObservableField<Boolean> getSaving() {
        return saving;
    }

    public void setSaving(Boolean saving) {
        this.saving.set(saving);
    }

    public ObservableField<String> getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public ObservableField<String> getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle.set(subtitle);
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
