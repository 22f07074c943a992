/*
 * Builds the Retrofit client for the Giphy GIF API. defaultService wires three things together: a
 * request interceptor that appends the api_key query parameter to every call, a Gson converter,
 * and basic Android logging under the GIPHY tag. The converter's lower-case-with-underscores
 * policy maps snake_case JSON keys onto camelCase fields such as bitlyGifUrl.
 */
package com.cyrotro.picplaypost.manager.giphy;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.util.Date;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

public class GiphyManager {
    public static final String TAG = "GIPHY";

    /**
     * Not instantiable; callers only use the static factory.
     */
    private GiphyManager() {
    }

    /**
     * Each call builds a new interceptor, Gson and adapter. The endpoint is read from the
     * giphy.api.url system property at that moment and falls back to the Giphy gifs root, so the
     * property must be set before calling.
     */
    public static GiphyService defaultService(final String apiKey) {
        // Setup API key as query param to be added on all requests.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade requestFacade) {
                requestFacade.addQueryParam("api_key", apiKey);
            }
        };

        // Setup JSON parser.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();

        // Setup retrofit.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("giphy.api.url", "https://api.giphy.com/v1/gifs"))
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(requestInterceptor)
                .setLog(new AndroidLog(TAG))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        return restAdapter.create(GiphyService.class);
    }
}
