package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.gson.annotations.Expose;

/**
 * Paging figures of a search response: how many results match in all and how many one page
 * holds.
 */
public class PageInfo {

    @Expose
    private Integer totalResults;
    @Expose
    private Integer resultsPerPage;

}
