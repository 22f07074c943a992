package com.cyrotro.flambesdk.playground;

import com.cyrotro.flambesdk.playground.user.PatchService;
import com.cyrotro.flambesdk.playground.user.Service;
import com.cyrotro.flambesdk.playground.user.User;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import rx.Observable;

/**
 * The Playground API's profile and video calls. Every call names its request and expected response
 * as versioned vendor media types.
 */
interface PlaygroundService {

    /** Adds the services to the named profile; an unknown profile answers 404. */
    @PATCH("/profiles/{name}")
    Observable<User> patchUser(@Path("name") String name, @Body PatchService services,
                               @Header("Content-Type") String contentType, @Header("Accept") String accept);

    /** The profile the service belongs to, made on first use. */
    @POST("/profiles")
    Observable<User> findOrCreate(@Body Service service,
                                  @Header("Content-Type") String contentType, @Header("Accept") String accept);

    /** Describes a new video of the named profile; the answer holds its page and upload links. */
    @POST("/profiles/{name}/videos")
    Observable<FlambeVideo> postMetaData(@Path("name") String name, @Body Map<String, Object> metadata,
                                         @Header("Content-Type") String contentType, @Header("Accept") String accept);
}
