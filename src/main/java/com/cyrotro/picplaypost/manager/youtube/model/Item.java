package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

/**
 * One search result, or one video of the videos endpoint: the kind and etag strings plus nested
 * id, snippet and statistics objects, any of which stays null if the response omits it.
 */
public class Item {

    @Expose
    private String kind;
    @Expose
    private String etag;
    @Expose
    private Id id;
    @Expose
    private Snippet snippet;
    /**
     * Sent only by the videos endpoint when "statistics" is among the requested parts.
     */
    @Expose
    private Statistics statistics;

    /**
     * 
     * @return
     *     The kind
     */
    @Deprecated
    public Optional<String> getKind() {
        return Optional.fromNullable(kind);
    }
    /**
     * Plain accessors like this one return the raw field, which may be null; the deprecated
     * getters wrap the same value in Optional.
     */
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
    /**
     * Spelled eTag here while the getter and setter use Etag; all of them read the same etag
     * field.
     */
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
     *     The id
     */
    @Deprecated
    public Optional<Id> getId() {
        return Optional.fromNullable(id);
    }
    public Id id() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Id id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The snippet
     */
    @Deprecated
    public Optional<Snippet> getSnippet() {
        return Optional.fromNullable(snippet);
    }
    public Snippet snippet() {
        return snippet;
    }

    /**
     * 
     * @param snippet
     *     The snippet
     */
    public void setSnippet(Snippet snippet) {
        this.snippet = snippet;
    }

    /**
     * 
     * @return
     *     The statistics
     */
    @Deprecated
    public Optional<Statistics> getStatistics() {
        return Optional.fromNullable(statistics);
    }

}
