package com.cyrotro.flambesdk.util;

import com.cyrotro.flambesdk.playground.Event;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

/**
 * The SDK's raw HTTP calls, outside Retrofit: uploads to the links the Playground API hands out,
 * and plain downloads. Each call runs, blocking, on the thread that subscribes, so callers
 * subscribe on an io scheduler.
 */
public class FlambeHttpClient {

    private final OkHttpClient client;

    public FlambeHttpClient() {
        this(new OkHttpClient());
    }

    public FlambeHttpClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Emits the response of a successful call; any other status ends in an IOException. A cancel
     * event from events cancels the call in flight, and so does unsubscribing.
     */
    public Observable<Response> execute(final Request request, final Observable<Event> events) {
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(Subscriber<? super Response> subscriber) {
                final Call call = client.newCall(request);
                Subscription cancellation = events
                        .filter(new Func1<Event, Boolean>() {
                            @Override
                            public Boolean call(Event event) {
                                // Each factory sets one flag, so an event that is neither a
                                // resume nor a pause is a cancel.
                                return !event.isResumed() && !event.isPaused();
                            }
                        })
                        .subscribe(new Action1<Event>() {
                            @Override
                            public void call(Event event) {
                                call.cancel();
                            }
                        });
                subscriber.add(cancellation);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        call.cancel();
                    }
                }));
                try {
                    Response response = call.execute();
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " from " + request.urlString());
                    }
                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                } finally {
                    cancellation.unsubscribe();
                }
            }
        });
    }

    /** The body of a GET of url; any status but a success ends in an IOException. */
    public Observable<byte[]> downloadSync(final String url) {
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                try {
                    Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " from " + url);
                    }
                    byte[] bytes = response.body().bytes();
                    subscriber.onNext(bytes);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
