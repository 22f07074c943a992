package com.lorbelix.itunesmusicsdk.model;

import com.google.gson.annotations.Expose;

/**
 * Gson model for one song of the featured feed; the fields carry the iTunes JSON key names.
 */
public class ItemTrending implements ItemITune {
    @Expose
    private Integer trackId;
    @Expose
    private String artistName;
    @Expose
    private String collectionCensoredName;
    @Expose
    private String trackCensoredName;
    @Expose
    private String trackViewUrl;
    @Expose
    private String previewUrl;
    @Expose
    private String artworkUrl30;
    @Expose
    private String artworkUrl60;
    @Expose
    private String artworkUrl100;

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

    public String getTrackViewUrl() {
        return trackViewUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getArtworkUrl30() {
        return artworkUrl30;
    }

    public String getArtworkUrl60() {
        return artworkUrl60;
    }

    public String getArtworkUrl100() {
        return artworkUrl100;
    }
}
