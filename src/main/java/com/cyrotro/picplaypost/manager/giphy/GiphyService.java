package com.cyrotro.picplaypost.manager.giphy;

import com.cyrotro.picplaypost.manager.giphy.models.GiphyResult;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

/**
 * The Giphy GIF endpoints, relative to GiphyManager's endpoint; GiphyManager adds the api_key to
 * every request.
 */
public interface GiphyService {

    /** The GIFs that match the words of query, best first. */
    @GET("/search")
    Observable<GiphyResult> search(@Query("q") String query, @Query("limit") int limit);

    /** The GIFs trending now. */
    @GET("/trending")
    Observable<GiphyResult> trending(@Query("limit") int limit);
}
