/*
 * Wraps the Instagram HTTP API in a Retrofit-generated InstagramService built once in the
 * constructor, with the access token passed in on each call rather than stored. The public methods
 * either hand the service's observables straight through or map the small Gson response classes
 * (Likes, Relationship, Result) into InstagramLikers, a boolean or a status code. authenticateUser
 * reads the stored token lazily from shared preferences and emits either that token or a login
 * intent.
 */
package com.cyrotro.instagramsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyrotro.instagramsdk.model.self.SelfProfile;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit.RestAdapter;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Retrofit client for the Instagram API: the signed-in user, a post's author and media id (by
 * oEmbed on the post's url), its likes, and the follow relationship. Results are RxJava
 * observables.
 */
public class InstagramApi {

    /** Where the caller keeps the token; "DIDNOTLOGIN" marks a declined login. */
    private static final String PREFERENCES = "PREFERENCE_INSTAGRAM";
    private static final String KEY_TOKEN = "INSTAGRAM_TOKEN";
    private static final String NO_LOGIN = "DIDNOTLOGIN";

    /**
     * Base of both the Retrofit endpoint and the authorisation URL built in authenticateUser.
     */
    private static final String API_URL = "https://api.instagram.com";

    /**
     * The token goes as a query parameter on the GET and DELETE calls and as a form field on the
     * two POSTs.
     */
    interface InstagramService {
        @GET("/v1/users/self")
        Observable<SelfProfile> getSelf(@Query("access_token") String token);

        /**
         * Takes the post's public url and carries no token.
         */
        @GET("/oembed")
        Observable<InstagramProfile> getOEmbed(@Query("url") String url);

        @GET("/v1/media/{media}/likes")
        Observable<Likes> getLikes(@Path("media") String mediaId, @Query("access_token") String token);

        /**
         * FormUrlEncoded turns the Field parameters into the request body.
         */
        @FormUrlEncoded
        @POST("/v1/media/{media}/likes")
        Observable<Result> like(@Path("media") String mediaId, @Field("access_token") String token);

        @DELETE("/v1/media/{media}/likes")
        Observable<Result> unlike(@Path("media") String mediaId, @Query("access_token") String token);

        @GET("/v1/users/{user}/relationship")
        Observable<Relationship> getRelationship(@Path("user") String userId, @Query("access_token") String token);

        @FormUrlEncoded
        @POST("/v1/users/{user}/relationship")
        Observable<Relationship> setRelationship(@Path("user") String userId, @Field("action") String action,
                                                 @Field("access_token") String token);
    }

    /** How many users like a post, and whether the signed-in user is one of them. */
    public static class InstagramLikers {
        public int countOfLikersToThisPost;
        public boolean doILikeThisPost;
    }

    /** The author and media id of a post, from its oEmbed; doIFollowThisPost is set by the caller. */
    public static class InstagramProfile {
        @SerializedName("media_id")
        public String mediaId;
        @SerializedName("author_id")
        public String userId;
        /**
         * transient keeps Gson from reading or writing it, so it is false right after parsing.
         */
        public transient boolean doIFollowThisPost;
    }

    /**
     * Only meta.code of the response envelope is read; Gson skips the other fields.
     */
    static class Meta {
        int code;
    }

    static class Result {
        Meta meta;
    }

    static class Likes {
        /**
         * Each liker parses into the same shape as the signed-in user's data, so their ids compare
         * directly.
         */
        List<SelfProfile.Data> data;
    }

    static class Relationship {
        Data data;

        static class Data {
            @SerializedName("outgoing_status")
            String outgoingStatus;
        }

        /**
         * False when data is missing or outgoing_status holds anything other than "follows".
         */
        boolean follows() {
            return data != null && "follows".equals(data.outgoingStatus);
        }
    }

    private final String clientId;
    private final String redirectUri;
    private final InstagramService service;

    public InstagramApi(String clientId, String redirectUri) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        // BASIC logging sends Retrofit's request and response summary lines to Timber at info
        // level.
        service = new RestAdapter.Builder()
                .setEndpoint(API_URL)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String msg) {
                        Timber.i(msg);
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build()
                .create(InstagramService.class);
    }

    public Observable<SelfProfile> getSelf(String token) {
        return service.getSelf(token);
    }

    public Observable<InstagramProfile> getPostProfileByOrginalUrl(String url) {
        return service.getOEmbed(url);
    }

    /**
     * Emits an intent with the stored "TOKEN" when the user has signed in before. Otherwise it
     * emits an intent to the authorisation page, marked with "LOGIN_URL", for the caller to start.
     */
    public Observable<Intent> authenticateUser(final Context context) {
        // defer reads the preferences at each subscription, so a token saved after this method is
        // called is still picked up.
        return Observable.defer(new Func0<Observable<Intent>>() {
            @Override
            public Observable<Intent> call() {
                String token = context.getSharedPreferences(PREFERENCES, 0).getString(KEY_TOKEN, "");
                // An empty token (the default when none is stored) and the NO_LOGIN marker both
                // lead to the login intent.
                if (token.length() > 0 && !token.contentEquals(NO_LOGIN)) {
                    return Observable.just(new Intent().putExtra("TOKEN", token));
                }
                // Client id and redirect are URL-encoded; response_type=token asks for the token
                // directly in the redirect, and the scope asks for likes and relationships.
                String loginUrl = API_URL + "/oauth/authorize/?client_id=" + Uri.encode(clientId)
                        + "&redirect_uri=" + Uri.encode(redirectUri)
                        + "&response_type=token&scope=likes+relationships";
                return Observable.just(new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl))
                        .putExtra("LOGIN_URL", loginUrl));
            }
        });
    }

    /** True when the signed-in user follows userId. */
    public Observable<Boolean> doIFollowThis(String userId, SelfProfile.Data self, String token) {
        // The answer is for the token's owner, read from outgoing_status by Relationship.follows.
        return service.getRelationship(userId, token).map(new Func1<Relationship, Boolean>() {
            @Override
            public Boolean call(Relationship relationship) {
                return relationship.follows();
            }
        });
    }

    public Observable<InstagramLikers> likersAttributeToThisPost(String mediaId, final SelfProfile.Data self,
                                                                 String token) {
        return service.getLikes(mediaId, token).map(new Func1<Likes, InstagramLikers>() {
            @Override
            public InstagramLikers call(Likes likes) {
                InstagramLikers likers = new InstagramLikers();
                // A null list leaves the count at 0 and the flag false.
                if (likes.data != null) {
                    likers.countOfLikersToThisPost = likes.data.size();
                    for (SelfProfile.Data liker : likes.data) {
                        // Ids are compared, and a liker without an id never matches; with likers
                        // 1, 7 and 9 and self id 7, the result is count 3, liked true.
                        if (liker.getId() != null && liker.getId().equals(self.getId())) {
                            likers.doILikeThisPost = true;
                        }
                    }
                }
                return likers;
            }
        });
    }

    /** Emits the response's status code, 200 when the like was recorded. */
    public Observable<Integer> iLikeThis(String mediaId, String token) {
        // CODE is shared with iUnLikeThis.
        return service.like(mediaId, token).map(CODE);
    }

    public Observable<Integer> iUnLikeThis(String mediaId, String token) {
        return service.unlike(mediaId, token).map(CODE);
    }

    /** Sends action ("follow" or "unfollow") and emits whether the user follows userId afterwards. */
    public Observable<Boolean> doFollowingForThisPost(String action, String userId, String token) {
        // Emits the state the response reports, not the action that was requested.
        return service.setRelationship(userId, action, token).map(new Func1<Relationship, Boolean>() {
            @Override
            public Boolean call(Relationship relationship) {
                return relationship.follows();
            }
        });
    }

    /**
     * A response without meta maps to 0, which no HTTP status code uses.
     */
    private static final Func1<Result, Integer> CODE = new Func1<Result, Integer>() {
        @Override
        public Integer call(Result result) {
            return result.meta != null ? result.meta.code : 0;
        }
    };
}
