/*
 * Models the top-level Giphy response: the list of entries plus meta and pagination blocks, each
 * filled by Gson and each possibly missing.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

public class GiphyResult {
    private List<GiphyData> data;
    private GiphyMeta meta;
    private GiphyPagination pagination;

    /**
     * Returns a fresh empty list when the response had no data, so callers can iterate without
     * null checks; that list is not stored, so adding to it changes nothing.
     */
    public List<GiphyData> getData() {
        if (data == null) {
            return new ArrayList<GiphyData>();
        }
        return data;
    }

    public Optional<GiphyMeta> getMeta() {
        return Optional.fromNullable(meta);
    }

    public Optional<GiphyPagination> getPagination() {
        return Optional.fromNullable(pagination);
    }

    @Override
    public String toString() {
        return "GiphyResult{" +
                "data=" + data +
                ", meta=" + meta +
                ", pagination=" + pagination +
                '}';
    }
}
