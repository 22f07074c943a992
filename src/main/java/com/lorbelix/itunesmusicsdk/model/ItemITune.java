/*
 * Getter-only contract for one media item: preview and page links, three artwork sizes, censored
 * names, artist and track id.
 */
package com.lorbelix.itunesmusicsdk.model;

public interface ItemITune {
    String getPreviewUrl();

    String getArtworkUrl30();

    String getArtworkUrl60();

    String getArtworkUrl100();

    String getTrackCensoredName();

    Integer getTrackId();

    String getTrackViewUrl();

    String getCollectionCensoredName();

    String getArtistName();
}
