package com.lorbelix.itunesmusicsdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model for a song search result; the result list starts empty rather than null.
 */
public class SearchedMusic {
    @Expose
    private List<ItemSearch> results = new ArrayList<ItemSearch>();

    public List<ItemSearch> getResults() {
        return results;
    }
}
