/*
 * Talks to the playground REST API and uploads video files. Profile calls go through a Retrofit
 * service, and every request it makes carries the API key in an x-token Authorization header. A
 * video upload first posts the metadata, then PUTs the video and then the thumbnail directly to
 * the URLs the server returned, using the shared HTTP client. Both PUTs report into the same
 * progress subject and watch the same event stream.
 */
package com.cyrotro.flambesdk.playground;

import com.cyrotro.flambesdk.playground.user.PatchService;
import com.cyrotro.flambesdk.playground.user.Service;
import com.cyrotro.flambesdk.playground.user.User;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.playground.video.VideoUpload;
import com.cyrotro.flambesdk.util.BooleanTypeAdapter;
import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class PlaygroundManager {

    private PlaygroundService playgroundService;
    private final FlambeHttpClient httpClient;
    private final String playgroundApiKey;

    public PlaygroundManager(String playgroundApiKey, FlambeHttpClient httpClient, String baseUrl) {
        playgroundService = createService(playgroundApiKey, baseUrl);

        this.httpClient = httpClient;

        this.playgroundApiKey = playgroundApiKey;
    }

    /**
     * Dates and Booleans are decoded by the registered adapters, and BASIC logging sends the
     * adapter's log lines to Timber at info level.
     */
    private PlaygroundService createService(final String playgroundApiKey, String baseUrl) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
                .create();


        // Runs for every Retrofit request, so no call has to pass the key itself.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Authorization", "x-token " + playgroundApiKey);
            }
        };

        return new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setConverter(new GsonConverter(gson))
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        Timber.i(message);
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setRequestInterceptor(requestInterceptor)
                .build()
                .create(PlaygroundService.class);
    }

    /**
     * The profile is addressed by user name and the body wraps only the new service. The two
     * versioned vendor media types describe the update payload and the profile expected back.
     */
    public Observable<User> updateUser(String name, Service service) {
        return playgroundService.patchUser(name,
                new PatchService(service),
                "application/vnd.playground.profile-update+json; version=1.0; charset=UTF-8",
                "application/vnd.playground.profile+json; version=1.0; charset=UTF-8");
    }

    public Observable<User> findOrCreateUser(Service service) {
        return playgroundService.findOrCreate(service,
                "application/vnd.playground.profile-query+json; version=1.0; charset=UTF-8",
                "application/vnd.playground.profile+json; version=1.0; charset=UTF-8");
    }

    /**
     * Metadata is posted first because its reply holds the video and thumbnail upload URLs. The
     * emitted value is that reply, not anything parsed from the file uploads.
     */
    public Observable<FlambeVideo> uploadVideo(User user, final VideoUpload upload, final Observable<Event> events, final PublishSubject<Integer> progress) {
        return playgroundService.postMetaData(
                user.getName(),
                upload.getMetadata(),
                "application/vnd.playground.video-description-update+json; version=1.0; charset=UTF-8",
                "application/vnd.playground.video+json; version=1.0; charset=UTF-8"
        ).flatMap(new Func1<FlambeVideo, Observable<? extends FlambeVideo>>() {
            @Override
            public Observable<? extends FlambeVideo> call(FlambeVideo video) {
                return uploadFiles(video);

            }

            public Observable<FlambeVideo> uploadFiles(final FlambeVideo video) {
                File videoFile = upload.getVideoFile();

                // The video PUT starts its share of progress at 10 percent.
                Request videoRequest = buildPutRequest(video.getVideo().getUrl(), videoFile, upload.videoMediaType(), progress, 0.1);

                // The thumbnail upload begins only after the video response arrives; an error in
                // the video PUT ends the chain before it.
                return httpClient.execute(videoRequest, events).flatMap(
                        new Func1<Response, Observable<? extends Response>>() {
                            @Override
                            public Observable<? extends Response> call(Response thumbnailResponse) {
                                return uploadThumbnail(thumbnailResponse);
                            }

                            public Observable<Response> uploadThumbnail(Response videoReponse) {
                                File thumbnailFile = upload.getThumbnailFile();

                                // The thumbnail share starts at 90 percent of the same progress
                                // subject.
                                Request thumbnailRequest = buildPutRequest(video.getThumbnail().getUrl(), thumbnailFile, upload.thumbnailMediaType(), progress, 0.9);

                                return httpClient.execute(thumbnailRequest, events);
                            }
                        }).map(
                        new Func1<Response, FlambeVideo>() {
                            @Override
                            public FlambeVideo call(Response videoResponse) {
                                return video(videoResponse);
                            }

                            // The upload response is ignored; the metadata reply from the first
                            // step is the result.
                            public FlambeVideo video(Response videoResponse) {
                                return video;
                            }
                        }
                );
            }
        });


    }

    /**
     * Content-Range names the whole file as one piece: for a 1000-byte file it is bytes
     * 0-999/1000. The API key header is added by hand, since these requests do not go through the
     * Retrofit interceptor.
     */
    private Request buildPutRequest(String url, File file, MediaType mediaType, final PublishSubject<Integer> progress, double multiplier) {
        return new Request.Builder()
                .url(url)
                .put(createProgressBody(mediaType, file, progress, multiplier))
                .addHeader("Authorization", "x-token " + playgroundApiKey)
                .addHeader("Content-Type", mediaType.toString())
                .addHeader("Content-Range", "bytes 0-" + (file.length() - 1) + "/" + file.length())
                .build();
    }

    /**
     * Streams the file from disk instead of loading it whole, and contentLength reads the file
     * size each time it is asked.
     */
    private RequestBody createProgressBody(final MediaType mediaType, final File file, final PublishSubject<Integer> progress, final double multiplier) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Each writeTo call opens the file afresh; the finally block closes it even if
                // writing to the sink throws.
                Source source = Okio.source(file);
                try {
                    Buffer buffer = new Buffer();
                    long totalBytes = 0;
                    // Reads up to 2048 bytes per pass until end of file, and reports progress
                    // after every chunk written.
                    for (long readCount; (readCount = source.read(buffer, 2048)) != -1; ) {
                        sink.write(buffer, readCount);
                        totalBytes += readCount;
                        // The multiplier is where this file's share starts, and it runs on to 100:
                        // with 0.1 and half the file written, 100 * (0.1 + 0.9 * 0.5) = 55.
                        int progressPercent = (int) Math.round(100 * (multiplier + ((1 - multiplier) * totalBytes) / contentLength()));
                        // onNext runs on whichever thread writes the request body, so progress
                        // subscribers cannot assume the main thread.
                        progress.onNext(progressPercent);
                    }
                } finally {
                    source.close();
                }
            }

        };
    }
}
