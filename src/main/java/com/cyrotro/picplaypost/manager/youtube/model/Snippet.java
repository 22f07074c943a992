/*
 * Holds the snippet object of a response item: publish time, channel id and title, title,
 * description, live broadcast content and nested thumbnails. Gson fills the fields by name, and
 * any field the response leaves out stays null. So each plain accessor may return null, while its
 * deprecated Optional getter returns absent instead.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

public class Snippet {

    /**
     * Kept as the raw JSON string, so the Date adapter registered in YouTubeApi never parses it.
     */
    @Expose
    private String publishedAt;
    @Expose
    private String channelId;
    @Expose
    private String title;
    @Expose
    private String description;
    /**
     * Nested object holding the default, medium and high thumbnail entries; null if the response
     * has none.
     */
    @Expose
    private Thumbnails thumbnails;
    @Expose
    private String channelTitle;
    @Expose
    private String liveBroadcastContent;

    /**
     * 
     * @return
     *     The publishedAt
     */
    @Deprecated
    public Optional<String> getPublishedAt() {
        // Optional.fromNullable turns a missing value into absent, so callers of these deprecated
        // getters check isPresent instead of testing for null.
        return Optional.fromNullable(publishedAt);
    }
    public String publishedAt() {
        return publishedAt;
    }

    /**
     * 
     * @param publishedAt
     *     The publishedAt
     */
    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    /**
     * 
     * @return
     *     The channelId
     */
    @Deprecated
    public Optional<String> getChannelId() {
        return Optional.fromNullable(channelId);
    }
    public String channelId() {
        return channelId;
    }

    /**
     * 
     * @param channelId
     *     The channelId
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * 
     * @return
     *     The title
     */
    @Deprecated
    public Optional<String> getTitle() {
        return Optional.fromNullable(title);
    }
    public String title() {
        return title;
    }

    /**
     * 
     * @param title
     *     The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 
     * @return
     *     The description
     */
    @Deprecated
    public Optional<String> getDescription() {
        return Optional.fromNullable(description);
    }
    public String description() {
        return description;
    }

    /**
     * 
     * @param description
     *     The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 
     * @return
     *     The thumbnails
     */
    @Deprecated
    public Optional<Thumbnails> getThumbnails() {
        return Optional.fromNullable(thumbnails);
    }
    /**
     * Returns the stored Thumbnails object itself, so changes made through it show up here.
     */
    public Thumbnails thumbnails() {
        return thumbnails;
    }

    /**
     * 
     * @param thumbnails
     *     The thumbnails
     */
    public void setThumbnails(Thumbnails thumbnails) {
        this.thumbnails = thumbnails;
    }

    /**
     * 
     * @return
     *     The channelTitle
     */
    @Deprecated
    public Optional<String> getChannelTitle() {
        return Optional.fromNullable(channelTitle);
    }
    public String channelTitle() {
        return channelTitle;
    }

    /**
     * 
     * @param channelTitle
     *     The channelTitle
     */
    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    /**
     * 
     * @return
     *     The liveBroadcastContent
     */
    @Deprecated
    public Optional<String> getLiveBroadcastContent() {
        return Optional.fromNullable(liveBroadcastContent);
    }
    /**
     * Returns whatever string the response sent; nothing here checks its value.
     */
    public String liveBroadcastContent() { return liveBroadcastContent; }

    /**
     * 
     * @param liveBroadcastContent
     *     The liveBroadcastContent
     */
    public void setLiveBroadcastContent(String liveBroadcastContent) {
        this.liveBroadcastContent = liveBroadcastContent;
    }

}
