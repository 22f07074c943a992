/*
 * Calls the YouTube Data API over Retrofit and returns the results as RxJava Observables. The
 * public static methods fill in fixed search or lookup parameters and hand them to a single
 * YouTubeService1 proxy held in Wrapper. That proxy's RestAdapter adds the key and User-Agent to
 * each request and parses the JSON with a Gson that accepts two shapes of id. The deprecated
 * variants emit the same response wrapped in a Guava Optional.
 */
package com.cyrotro.picplaypost.manager.youtube;

import android.os.Build;

import com.cyrotro.picplaypost.manager.youtube.model.Id;
import com.cyrotro.picplaypost.manager.youtube.model.Item;
import com.cyrotro.picplaypost.manager.youtube.model.Snippet;
import com.cyrotro.picplaypost.manager.youtube.model.Videos;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.lang.reflect.Type;
import java.util.Date;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class YouTubeApi {

    /**
     * Sent as the key query parameter on every request by the interceptor in Wrapper.make.
     */
    public static final String KEY = "YOUR_YOUTUBE_API_KEY";
    /**
     * Base URL for the RestAdapter, read once when the class loads; setting the system property
     * youtube.api.url replaces the default.
     */
    private static final String END_POINT = System.getProperty("youtube.api.url", "https://www.googleapis.com");
    /**
     * Sent as the User-Agent header on every request.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117 Safari/537.36";

    /**
     * Searches for videos matching query, at most maxResults per page, narrowed by the fixed
     * filters passed below, and emits one Videos page or an error. Below API level 18 the
     * definition filter is set to standard; from level 18 on, any definition is accepted.
     */
    public static Observable<Videos> queryVideos(String query, int maxResults) {
        String videoDefinition = Build.VERSION.SDK_INT < 18 ? "standard" : "any";
        return Wrapper.instance.searchVideos("snippet", "video", videoDefinition, "short", "true", "true", "2d", query, maxResults);
    }

    @Deprecated
    public static Observable<Optional<Videos>> searchVideos(String query, int maxResults) {
        String videoDefinition = Build.VERSION.SDK_INT < 18 ? "standard" : "any";
        return Wrapper.instance.searchVideos("snippet", "video", videoDefinition, "short", "true", "true", "2d", query, maxResults).map(new Func1<Videos, Optional<Videos>>() {
            @Override
            public Optional<Videos> call(Videos videos) {
                return Optional.fromNullable(videos);
            }
        });
    }

    /**
     * Looks up one video by id and emits the snippet of the first returned item; if items is
     * empty, get(0) throws and the stream ends with an error instead of emitting.
     */
    public static Observable<Snippet> queryYoutubeVideoSnippet(String videoId) {
        return Wrapper.instance.queryVideosStatistics("snippet,statistics", videoId, "items").map(new Func1<Videos, Snippet>() {
            @Override
            public Snippet call(Videos videoStatistics) {
                return ((Item) videoStatistics.items().get(0)).snippet();
            }
        });
    }

    @Deprecated
    public static Observable<Optional<Videos>> queryVideosStatistics(String videoId) {
        return Wrapper.instance.queryVideosStatistics("snippet,statistics", videoId, "items").map(new Func1<Videos, Optional<Videos>>() {
            @Override
            public Optional<Videos> call(Videos videoStatistics) {
                return Optional.fromNullable(videoStatistics);
            }
        });
    }

    /**
     * Retrofit turns each annotated method into a GET on the endpoint and sends every argument as
     * the query parameter named in its annotation.
     */
    interface YouTubeService1 {
        @GET("/youtube/v3/search")
        Observable<Videos> searchVideos(
                @Query("part") String part,
                @Query("type") String type,
                @Query("videoDefinition") String videoDefinition,
                @Query("videoDuration") String videoDuration,
                @Query("videoSyndicated") String videoSyndicated,
                @Query("videoEmbeddable") String videoEmbeddable,
                @Query("videoDimension") String videoDimension,
                @Query("q") String q,
                @Query("maxResults") int maxResults
        );

        @GET("/youtube/v3/videos")
        Observable<Videos> queryVideosStatistics(
                @Query("part") String part,
                @Query("id") String id,
                @Query("items") String items
        );
    }

    /**
     * Holder class: instance is built the first time any YouTubeApi method touches Wrapper, once
     * per class loader, and class initialization keeps that build thread-safe.
     */
    private static final class Wrapper {

        static final YouTubeService1 instance = make().create(YouTubeService1.class);

        private static RestAdapter make() {

            // The search endpoint sends an item's id as an object, the videos endpoint as the
            // bare video id.
            final JsonDeserializer<Id> idDeserializer = new JsonDeserializer<Id>() {
                @Override
                public Id deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                    // Objects go through a separate plain Gson so kind and videoId map by name;
                    // deserializing through context would call this same adapter again and
                    // recurse.
                    if (!json.isJsonPrimitive()) {
                        return new Gson().fromJson(json, Id.class);
                    }
                    // A bare string such as "abc" yields an Id whose videoId is "abc" and whose
                    // kind stays null.
                    Id id = new Id();
                    id.setVideoId(json.getAsString());
                    return id;
                }
            };

            // Date fields use DateTypeAdapter, and Id fields use the two-shape deserializer above.
            final Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .registerTypeAdapter(Id.class, idDeserializer)
                    .create();

            final RequestInterceptor interceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addQueryParam("key", KEY);
                    request.addHeader("User-Agent", USER_AGENT);
                }
            };

            return new RestAdapter.Builder()
                    .setEndpoint(END_POINT)
                    .setRequestInterceptor(interceptor)
                    .setConverter(new GsonConverter(gson))
                    .build();
        }
    }
}
