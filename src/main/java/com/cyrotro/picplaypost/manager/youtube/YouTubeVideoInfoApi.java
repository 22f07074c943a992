package com.cyrotro.picplaypost.manager.youtube;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;

import rx.Observable;
import rx.Subscriber;

/**
 * The YouTube video-info endpoint: a form-encoded body that describes one video, its
 * url_encoded_fmt_stream_map listing the streams the video can be downloaded as.
 */
public class YouTubeVideoInfoApi {

    private static final String END_POINT = System.getProperty("youtube.www.url", "https://www.youtube.com");

    /**
     * Emits the raw body for the video once, then completes. The request runs on the subscribing
     * thread; an HTTP error status reaches the subscriber as an IOException.
     */
    public static Observable<byte[]> getVideoInfo(final String videoId) {
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                try {
                    Request request = new Request.Builder()
                            .url(END_POINT + "/get_video_info?video_id=" + URLEncoder.encode(videoId, "UTF-8"))
                            .build();
                    Response response = new OkHttpClient().newCall(request).execute();
                    if (!response.isSuccessful()) {
                        throw new IOException("get_video_info answered " + response.code());
                    }
                    subscriber.onNext(response.body().bytes());
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
