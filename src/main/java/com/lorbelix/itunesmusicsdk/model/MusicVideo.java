/*
 * Result wrapper holding a count, a list of video items, and a text flag that is read as a
 * boolean.
 */
package com.lorbelix.itunesmusicsdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class MusicVideo {
    /**
     * Defaults to NO, so isUseAllMusic reads false until a value is set.
     */
    @Expose
    private String useAllMusic = "NO";
    @Expose
    private Integer resultCount;
    @Expose
    private List<ItemVideo> results = new ArrayList<ItemVideo>();

    public Integer getResultCount() {
        return resultCount;
    }

    public void setResultCount(Integer resultCount) {
        this.resultCount = resultCount;
    }

    public List<ItemVideo> getResults() {
        return results;
    }

    public void setResults(List<ItemVideo> results) {
        this.results = results;
    }

    public boolean isUseAllMusic() {
        // Substring check, so "YES_ALL" also counts while "Yes" does not.
        return useAllMusic.contains("YES") || useAllMusic.contains("yes");
    }

    public void setUseAllMusic(String useAllMusic) {
        this.useAllMusic = useAllMusic;
    }
}
