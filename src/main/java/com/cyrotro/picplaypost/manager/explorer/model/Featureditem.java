/*
 * One entry of the featured feed as filled by Gson. Text and URL getters wrap their fields in
 * Optional, which is absent when the JSON left the field null.
 */
package com.cyrotro.picplaypost.manager.explorer.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

public class Featureditem {

    @Expose
    private String title;
    @Expose
    private String subtitle;
    @Expose
    private String imageUrl;

    @Expose
    private String videoUrl;

    @Expose
    private String thumbnailUrl;

    @Expose
    private String linkUrl;

    @Expose
    private String description;

    /**
     * These three ints are primitives, so a missing JSON field reads as 0 and getPosition never
     * returns null.
     */
    @Expose
    private int position;

    @Expose
    private int minVersion;

    @Expose
    private int maxVersion;

    public Optional<String> getTitle() {
        return Optional.fromNullable(title);
    }

    public Optional<String> getSubtitle() {
        return Optional.fromNullable(subtitle);
    }

    public Optional<String> getImageUrl() {
        return Optional.fromNullable(imageUrl);
    }

    public Optional<String> getVideoUrl() {
        return Optional.fromNullable(videoUrl);
    }

    public Optional<String> getThumbnailUrl() {
        return Optional.fromNullable(thumbnailUrl);
    }

    public Optional<String> getLinkUrl() {
        return Optional.fromNullable(linkUrl);
    }

    public Optional<String> getDescription() {
        return Optional.fromNullable(description);
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * The boxed int is never null, so this Optional and the one for maxVersion are always present,
     * holding 0 when the feed omitted the field.
     */
    public Optional<Integer> getMinVersion() {
        return Optional.fromNullable(minVersion);
    }

    public Optional<Integer> getMaxVersion() {
        return Optional.fromNullable(maxVersion);
    }


}
