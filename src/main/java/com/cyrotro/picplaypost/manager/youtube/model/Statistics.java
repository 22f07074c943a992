package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

/**
 * The statistics part of one video from the videos endpoint. The API sends the count as a string
 * of digits.
 */
public class Statistics {

    @Expose
    private String viewCount;

    /**
     * 
     * @return
     *     The viewCount
     */
    @Deprecated
    public Optional<String> getViewCount() {
        return Optional.fromNullable(viewCount);
    }

}
