package com.cyrotro.picplaypost.manager.giphy.models;

/**
 * The "pagination" object of a Giphy response. GiphyResult keeps it; nothing reads its fields.
 */
public class GiphyPagination {
}
