/*
 * Holds the bindable state of the video player screen: a status message resource ID, a fullscreen
 * flag, and the video's ID, title and description. Each setter only calls set, so storing an
 * unchanged value sends no notification.
 */
package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

import com.cyrotro.picplaypost.R;

public class YoutubePlayerViewModel {

    /**
     * Starts on the retrieving-video string resource ID; setMessageRes swaps in another ID.
     */
    ObservableField<Integer> messageRes = new ObservableField(R.string.retrieving_video);
    ObservableField<Boolean> fullscreen = new ObservableField(false);
    ObservableField<String> videoId = new ObservableField("");
    ObservableField<String> videoTitle = new ObservableField("");
    ObservableField<String> description = new ObservableField("");

    public ObservableField<Integer> getMessageRes() {
        return messageRes;
    }

    public void setMessageRes(Integer messageRes) {
        this.messageRes.set(messageRes);
    }

    public ObservableField<String> getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId.set(videoId);
    }

    public ObservableField<String> getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle.set(videoTitle);
    }

    public ObservableField<String> getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public ObservableField<Boolean> getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(Boolean fullscreen) {
        this.fullscreen.set(fullscreen);
    }
}
