/*
 * Carries one video entry for binding. The title, video URL and thumbnail URL are observable
 * fields whose setters only call set, while the video ID is a plain string.
 */
package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

public class ItemYoutubeViewModel {
    ObservableField<String> videoTitle = new ObservableField<>("");
    ObservableField<String> videoUrl = new ObservableField<>("");
    ObservableField<String> thumbnailUrl = new ObservableField<>("");
    /**
     * Plain field, not observable, so changing it never refreshes bound views; it starts as an
     * empty string, not null.
     */
    String videoId = new String();

    public ObservableField<String> getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle.set(videoTitle);
    }

    public ObservableField<String> getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl.set(videoUrl);
    }

    public ObservableField<String> getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl.set(thumbnailUrl);
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
