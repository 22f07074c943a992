package com.cyrotro.picplaypost.manager.giphy.models;

/**
 * The "meta" object of a Giphy response. GiphyResult keeps it; nothing reads its fields.
 */
public class GiphyMeta {
}
