package com.lorbelix.itunesmusicsdk.model;

/**
 * Gson model for one song of the featured feed: the same iTunes JSON keys as a search result.
 */
public class ItemTrending extends ItemSearch {
}
