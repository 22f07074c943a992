/*
 * Groups the three thumbnail entries of a snippet, each parsed into its own one-URL class; any
 * entry the response leaves out stays null.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Thumbnails {

    /**
     * The JSON key is default, a Java keyword, so SerializedName maps it onto the field _default.
     */
    @Expose
    @SerializedName("default")
    private Default _default;
    @Expose
    private Medium medium;
    @Expose
    private High high;

    /**
     * 
     * @return
     *     The _default
     */
    @Deprecated
    public Optional<Default> getDefault() {
        return Optional.fromNullable(_default);
    }
    /**
     * Named after the field because default() cannot be a method name.
     */
    public Default _default() {
        return _default;
    }

    /**
     * 
     * @param _default
     *     The default
     */
    public void setDefault(Default _default) {
        this._default = _default;
    }

    /**
     * 
     * @return
     *     The medium
     */
    @Deprecated
    public Optional<Medium> getMedium() {
        return Optional.fromNullable(medium);
    }
    public Medium medium() {
        return medium;
    }

    /**
     * 
     * @param medium
     *     The medium
     */
    public void setMedium(Medium medium) {
        this.medium = medium;
    }

    /**
     * 
     * @return
     *     The high
     */
    @Deprecated
    public Optional<High> getHigh() {
        return Optional.fromNullable(high);
    }
    public High high() {
        return high;
    }

    /**
     * 
     * @param high
     *     The high
     */
    public void setHigh(High high) {
        this.high = high;
    }

}
