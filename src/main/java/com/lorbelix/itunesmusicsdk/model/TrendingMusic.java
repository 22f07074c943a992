/*
 * Wrapper for a list of featured items plus a text flag read as a boolean.
 */
package com.lorbelix.itunesmusicsdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class TrendingMusic {
    @Expose
    private List<ItemTrending> featuredMusic = new ArrayList<ItemTrending>();
    @Expose
    private String useAllMusic;

    public List<ItemTrending> getFeaturedMusic() {
        return featuredMusic;
    }

    public void setFeaturedMusic(List<ItemTrending> featuredMusic) {
        this.featuredMusic = featuredMusic;
    }

    public boolean isUseAllMusic() {
        // This field has no default, so null is checked first and reads false; otherwise the value
        // must contain YES or yes.
        return useAllMusic != null && (useAllMusic.contains("YES") || useAllMusic.contains("yes"));
    }

    public void setUseAllMusic(String useAllMusic) {
        this.useAllMusic = useAllMusic;
    }
}
