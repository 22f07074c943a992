/*
 * Holds one music video as Gson fills it from iTunes JSON; with Gson's expose-only mode, just
 * these annotated fields are read, and each getter hands its field back unchanged.
 */
package com.lorbelix.itunesmusicsdk.model;

import com.google.gson.annotations.Expose;

/**
 * Gson model for one music video; the fields carry the iTunes JSON key names.
 */
public class ItemVideo {
    @Expose
    private Integer trackId;
    @Expose
    private String artistName;
    @Expose
    private String collectionCensoredName;
    @Expose
    private String trackCensoredName;
    @Expose
    private String artworkUrl100;

    /**
     * Boxed, so a video whose JSON has no trackId gives null here rather than 0.
     */
    public Integer getTrackId() {
        return trackId;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getCollectionCensoredName() {
        return collectionCensoredName;
    }

    public String getTrackCensoredName() {
        return trackCensoredName;
    }

    public String getArtworkUrl100() {
        return artworkUrl100;
    }
}
