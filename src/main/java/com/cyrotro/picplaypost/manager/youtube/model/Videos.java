/*
 * Holds one page of a search or videos response: kind, etag, the page tokens, page info and the
 * list of items. Gson fills it by field name, and queryYoutubeVideoSnippet reads only its first
 * item.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Videos {

    @Expose
    private String kind;
    @Expose
    private String etag;
    /**
     * Null unless the response includes a token; nothing here gives it a default.
     */
    @Expose
    private String nextPageToken;
    @Expose
    private String prevPageToken;
    @Expose
    private PageInfo pageInfo;
    /**
     * Starts as an empty list, so a response without items leaves items() empty rather than null;
     * only setItems(null) replaces it with null.
     */
    @Expose
    private List<Item> items = new ArrayList<>();

    /**
     * 
     * @return
     *     The kind
     */
    @Deprecated
    public Optional<String> getKind() {
        return Optional.fromNullable(kind);
    }
    public String kind() {
        return kind;
    }

    /**
     * 
     * @param kind
     *     The kind
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * 
     * @return
     *     The etag
     */
    @Deprecated
    public Optional<String> getEtag() {
        return Optional.fromNullable(etag);
    }
    public String eTag() {
        return etag;
    }

    /**
     * 
     * @param etag
     *     The etag
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * 
     * @return
     *     The nextPageToken
     */
    @Deprecated
    public Optional<String> getNextPageToken() {
        return Optional.fromNullable(nextPageToken);
    }
    public String nextPageToken() {
        return nextPageToken;
    }

    /**
     * 
     * @param nextPageToken
     *     The nextPageToken
     */
    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    /**
     * 
     * @return
     *     The prevPageToken
     */
    @Deprecated
    public Optional<String> getPrevPageToken() {
        return Optional.fromNullable(prevPageToken);
    }
    /**
     * Returns the prevPageToken field under a longer method name.
     */
    public String previousPageToken() { return prevPageToken; }

    /**
     * 
     * @param prevPageToken
     *     The prevPageToken
     */
    public void setPrevPageToken(String prevPageToken) {
        this.prevPageToken = prevPageToken;
    }

    /**
     * 
     * @return
     *     The pageInfo
     */
    @Deprecated
    public Optional<PageInfo> getPageInfo() {
        return Optional.fromNullable(pageInfo);
    }
    public PageInfo pageInfo() {
        return pageInfo;
    }

    /**
     * 
     * @param pageInfo
     *     The pageInfo
     */
    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    /**
     * 
     * @return
     *     The items
     */
    @Deprecated
    public Optional<List<Item>> getItems() {
        // Absent only after setItems(null); an empty list still counts as present.
        return Optional.fromNullable(items);
    }
    public List<Item> items() {
        return items;
    }

    /**
     * 
     * @param items
     *     The items
     */
    public void setItems(List<Item> items) {
        // Stores the caller's list itself, so later changes to that list show through items().
        this.items = items;
    }

}
