/*
 * Fetches the featured-items feed over HTTP. The constructor builds a Retrofit RestAdapter with
 * Gson conversion and basic request logging sent to Timber, then creates the ExplorerService.
 * getFeaturedItems returns that service's observable.
 */
package com.cyrotro.picplaypost.manager.explorer;

import com.cyrotro.picplaypost.manager.explorer.model.FeaturedItems;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;

import rx.Observable;

import timber.log.Timber;

public class ExplorerApi {

    interface ExplorerService {
        /**
         * Paths are relative to the endpoint set in the constructor, and the request runs when the
         * returned observable is subscribed.
         */
        @GET("/featuresitems.json")
        Observable<FeaturedItems> searchExplorer();
        @GET("/featuresitemsnew.json")
        Observable<Object> searchExplorerNewInfo();

    }

    private ExplorerService service;

    public ExplorerApi() {

        Gson gson = new GsonBuilder()
                .create();

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("https://feed.example")
                .setConverter(new GsonConverter(gson))
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String msg) {
                        Timber.i(msg);

                    }
                })
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        service = adapter.create(ExplorerService.class);
    }

    public Observable<FeaturedItems> getFeaturedItems(){
        return service.searchExplorer();
    }



}
