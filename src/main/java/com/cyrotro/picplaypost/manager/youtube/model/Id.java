/*
 * Holds the kind and videoId of one result's id. YouTubeApi's deserializer fills both fields from
 * a JSON object, or sets only videoId from a bare string and leaves kind null.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

public class Id {

    @Expose
    private String kind;
    @Expose
    private String videoId;

    /**
     * 
     * @return
     *     The kind
     */
    @Deprecated
    public Optional<String> getKind() {
        return Optional.fromNullable(kind);
    }
    public String kind() {
        return kind;
    }

    /**
     * 
     * @param kind
     *     The kind
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * 
     * @return
     *     The videoId
     */
    @Deprecated
    public Optional<String> getVideoId() {
        return Optional.fromNullable(videoId);
    }
    /**
     * Callers that need the video id use this one field whichever JSON shape the id came in.
     */
    public String videoId() {
        return videoId;
    }

    /**
     * 
     * @param videoId
     *     The videoId
     */
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

}
