/*
 * Holds the single thumbnail URL that Thumbnails reads from the "default" key; getUrl wraps it in
 * an Optional, while url() returns it raw, possibly null.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

public class Default {

    @Expose
    private String url;

    /**
     * 
     * @return
     *     The url
     */
    @Deprecated
    public Optional<String> getUrl() {
        return Optional.fromNullable(url);
    }
    public String url() {
        return url;
    }

    /**
     * 
     * @param url
     *     The url
     */
    public void setUrl(String url) {
        this.url = url;
    }

}
