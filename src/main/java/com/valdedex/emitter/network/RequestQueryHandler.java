package com.valdedex.emitter.network;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Queue for requests to the registry. A single worker thread runs them one at a time in the order
 * they were added, all on one shared HttpClient.
 */
public class RequestQueryHandler {

    private static RequestQueryHandler instance = new RequestQueryHandler();

    private Executor executor = Executors.newSingleThreadExecutor();

    private HttpClient client;

    private RequestQueryHandler() {
    }

    public static RequestQueryHandler getInstance() {
        return instance;
    }

    /**
     * The listener is called on the worker thread once the request has run. A null request is
     * ignored. The Request already holds its own application context, so context is not kept.
     */
    public void addRequestToQueue(Context context, final Request request, OnRequestFinishListener listener) {
        if (request == null) {
            return;
        }
        request.setListener(listener);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request.execute(getClient());
            }
        });
    }

    /**
     * Created on first use, on the worker thread only. The timeouts keep a dead server from
     * blocking the queue for good.
     */
    private HttpClient getClient() {
        if (client == null) {
            client = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
        }
        return client;
    }
}
