/*
 * Wraps an HTTP music search, two static trending feeds, two S3 preview buckets and plain URL
 * downloads behind RxJava Observables. The two Retrofit services are built lazily and cached in
 * fields, so every later call reuses the same adapter and endpoint. The S3 and download methods do
 * their blocking or asynchronous work inside Observable.create, so nothing happens until
 * subscription. A typical flow searches or loads a feed, filters the found videos against the
 * video bucket, then fetches a file with the matching downLoadMedia overload, which reports bytes
 * through a caller-owned PublishSubject.
 */
package com.lorbelix.itunesmusicsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbelix.itunesmusicsdk.model.ItemTrending;
import com.lorbelix.itunesmusicsdk.model.ItemVideo;
import com.lorbelix.itunesmusicsdk.model.MusicVideo;
import com.lorbelix.itunesmusicsdk.model.SearchedMusic;
import com.lorbelix.itunesmusicsdk.model.TrendingMusic;
import com.lorbelix.itunesmusicsdk.util.AwsManager;
import com.lorbelix.itunesmusicsdk.util.Bucket1;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ITunesApi
{
    /**
     * Marks requests as mobile Safari; the same literal is written out again in the search
     * interceptor and in both DownloaderInterceptor calls, so every copy must change together.
     */
    private static final String USER_AGENT_ITUNE = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
    /**
     * Cached Retrofit proxy for the feed files, null until createTrendingService first runs.
     */
    private ITunesApi.TrendingService trending = null;
    /**
     * Cached Retrofit proxy for the search endpoint, null until createSearchService first runs.
     */
    private ITunesApi.SearchService searching = null;

    /**
     * The search service is built on first use and reused afterwards. Every request it sends
     * carries the mobile Safari User-Agent. The system property "itunes.api.url", read when the
     * service is built, replaces the host (e.g. with a local server in tests).
     */
    private ITunesApi.SearchService createSearchService()
    {
        // Because of this check, the system property is read only once; changing it after the
        // first search has no effect on later calls.
        if(this.searching == null)
        {
            RequestInterceptor requestInterceptor = new RequestInterceptor()
            {
                public void intercept(retrofit.RequestInterceptor.RequestFacade request)
                {
                    // Added per request by Retrofit, so it applies to both SearchService methods
                    // alike.
                    request.addHeader("User-Agent", "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3");
                }
            };
            Gson gson = (new GsonBuilder()).create();
            // BASIC logging sends each request's method and URL and each response's status and
            // timing to Timber at info level.
            this.searching = (new RestAdapter.Builder()).setEndpoint(System.getProperty("itunes.api.url", "https://itunes.apple.com")).setConverter(new GsonConverter(gson)).setRequestInterceptor(requestInterceptor).setLog(new RestAdapter.Log()
            {
                public void log(String msg)
                {
                    Timber.i(msg, new Object[0]);
                }
            }).setLogLevel(RestAdapter.LogLevel.BASIC).build().create(ITunesApi.SearchService.class);
        }

        return this.searching;
    }

    /**
     * The trending service is built on first use and reused. It reads static JSON feed files and
     * sends no custom User-Agent. The system property "itunes.feed.url", read when the service is
     * built, replaces the feed location.
     */
    private ITunesApi.TrendingService createTrendingService()
    {
        // As with search, the feed endpoint is fixed by whichever call builds the service first.
        if(this.trending == null)
        {
            Gson gson = (new GsonBuilder()).create();
            this.trending = (new RestAdapter.Builder()).setEndpoint(System.getProperty("itunes.feed.url", "https://s3-us-west-1.amazonaws.com/feed.picplaypost.com")).setConverter(new GsonConverter(gson)).setLog(new RestAdapter.Log()
            {
                public void log(String msg)
                {
                    Timber.i(msg, new Object[0]);
                }
            }).setLogLevel(RestAdapter.LogLevel.BASIC).build().create(ITunesApi.TrendingService.class);
        }

        return this.trending;
    }

    public Observable<MusicVideo> getTrendingMusicVideos()
    {
        // Retrofit's Observable makes the request only when subscribed, and again for each new
        // subscription.
        return this.createTrendingService().searchTrendingMusicVideo();
    }

    public Observable<TrendingMusic> getTrendingMusic()
    {
        return this.createTrendingService().searchTrendingMusic();
    }

    /**
     * Fetches the same feed as getTrendingMusic but emits only its featured list.
     */
    public Observable<List<ItemTrending>> searchTrendingMusic()
    {
        return this.createTrendingService().searchTrendingMusic().map(new Func1<TrendingMusic, List<ItemTrending>>()
        {
            public List<ItemTrending> call(TrendingMusic trendingMusic)
            {
                return trendingMusic.getFeaturedMusic();
            }
        });
    }

    public Observable<SearchedMusic> searchingMusic(String term)
    {
        // Caps results at 60 tracks; e.g. term "hello" becomes
        // /search?term=hello&entity=musicTrack&limit=60, and Retrofit URL-encodes the term.
        return this.createSearchService().searchMusic(term, "musicTrack", 60L);
    }

    public Observable<MusicVideo> searchingMusicVideo(String term)
    {
        // Same endpoint, but the entity asks for music videos and the limit is 20.
        return this.createSearchService().searchMusicVideo(term, "musicVideo", 20L);
    }

    /**
     * Emits once the subset of listMusicVideo whose track id has an .mp4 in the video bucket,
     * keeping input order. Each video costs one S3 listing on the subscribing thread, and an empty
     * input list yields an empty list.
     */
    public Observable<List<ItemVideo>> verifingMusicVideoWithAWS(final Context context, final List<ItemVideo> listMusicVideo)
    {
        return Observable.create(new Observable.OnSubscribe<List<ItemVideo>>()
        {
            public void call(Subscriber<? super List<ItemVideo>> subscriber)
            {
                List<ItemVideo> foundVideo = new ArrayList();
                AmazonS3Client s3Client = AwsManager.getS3Client(context);
                Iterator videoIterator = listMusicVideo.iterator();

                while(true)
                {
                    while(videoIterator.hasNext())
                    {
                        ItemVideo itemVideo = (ItemVideo)videoIterator.next();
                        // The track id's decimal form is the S3 prefix, e.g. 123 for track 123; a
                        // null id fails here before any request.
                        String key = String.valueOf(itemVideo.getTrackId().intValue());
                        // A single listObjects call returns at most one page of keys, so only that
                        // page is searched.
                        List<S3ObjectSummary> result = s3Client.listObjects((new ListObjectsRequest()).withBucketName("mv.preview.lorbelix.co").withPrefix(key)).getObjectSummaries();
                        Iterator summaryIterator = result.iterator();

                        // keep the video only if an .mp4 exists under its track id
                        while(summaryIterator.hasNext())
                        {
                            S3ObjectSummary object = (S3ObjectSummary)summaryIterator.next();
                            // Prefix matching alone also catches longer ids. For key 123, object
                            // 1234.mp4 has '4' at index 3 and is rejected, while 123.mp4 has '.'
                            // there and is kept. charAt stays in range because a match starts with
                            // the digits and still holds .mp4 after them.
                            if(object.getKey().contains(".mp4") && !Character.isDigit(object.getKey().charAt(key.length())))
                            {
                                foundVideo.add(itemVideo);
                                // Stops at the first matching file so a video is added once even
                                // when several files fit.
                                break;
                            }
                        }
                    }

                    // The list is emitted only after every video has been checked.
                    subscriber.onNext(foundVideo);
                    subscriber.onCompleted();
                    return;
                }
            }
        });
    }

    /**
     * Lists the video bucket under any prefix and emits the first page of summaries, which may be
     * empty.
     */
    public Observable<List<S3ObjectSummary>> searchForMusicVideoAtAWS(final Context context, final String prefix)
    {
        return Observable.create(new Observable.OnSubscribe<List<S3ObjectSummary>>()
        {
            public void call(Subscriber<? super List<S3ObjectSummary>> subscriber)
            {
                AmazonS3Client s3Client = AwsManager.getS3Client(context);
                subscriber.onNext(s3Client.listObjects((new ListObjectsRequest()).withBucketName("mv.preview.lorbelix.co").withPrefix(prefix)).getObjectSummaries());
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Emits true when any object key in the audio bucket starts with key; prefix matching means
     * key 12 is also satisfied by an object named 123.
     */
    public Observable<Boolean> hasMedia(final Context context, final String key)
    {
        return Observable.create(new Observable.OnSubscribe<Boolean>()
        {
            public void call(Subscriber<? super Boolean> subscriber)
            {
                AmazonS3Client s3 = AwsManager.getS3Client(context);
                ListObjectsRequest request = (new ListObjectsRequest()).withBucketName("music.preview.lorbelix.co").withPrefix(key);
                ObjectListing list = s3.listObjects(request);
                subscriber.onNext(Boolean.valueOf(list.getObjectSummaries().size() > 0));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Starts an asynchronous transfer from the audio bucket into file, and subscription returns at
     * once. The path is emitted and progress completed when the completion event arrives. Listener
     * callbacks come from the transfer's own threads, not the subscribing one.
     */
    public Observable<String> downLoadMedia(final Context context, final PublishSubject<Long> progress, final String key, final File file)
    {
        return Observable.create(new Observable.OnSubscribe<String>()
        {
            public void call(final Subscriber<? super String> subscriber)
            {
                TransferManager transferManager = AwsManager.getS3TransferManager(context);
                Download download = transferManager.download("music.preview.lorbelix.co", key, file);
                download.addProgressListener(new ProgressListener()
                {
                    public void progressChanged(ProgressEvent progressEvent)
                    {
                        // event code 4: transfer completed
                        if(progressEvent.getEventCode() == 4)
                        {
                            progress.onCompleted();
                            String path = file.getPath();
                            subscriber.onNext(path);
                            subscriber.onCompleted();
                        }
                        else if(progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE || progressEvent.getEventCode() == ProgressEvent.CANCELED_EVENT_CODE)
                        {
                            // On failure or cancel only the result observable errors; the progress
                            // subject gets neither completion nor error.
                            subscriber.onError(new IOException("Download did not finish: " + key));
                        }
                        else
                        {
                            // This forwards the byte count carried by each other event.
                            long t = progressEvent.getBytesTransferred();
                            // getBytesTransferred is the count since the previous event, not a
                            // running total, so a progress bar must sum these values.
                            progress.onNext(Long.valueOf(t));
                        }
                    }
                });
            }
        });
    }

    /**
     * Calling with the extra boolean argument picks this overload, which downloads from the video
     * bucket instead of the audio one; events are handled identically.
     */
    public Observable<String> downLoadMedia(final Context context, final PublishSubject<Long> progress, final String key, final File file, boolean isVideo)
    {
        return Observable.create(new Observable.OnSubscribe<String>()
        {
            public void call(final Subscriber<? super String> subscriber)
            {
                TransferManager transferManager = AwsManager.getS3TransferManager(context);
                Download download = transferManager.download("mv.preview.lorbelix.co", key, file);
                download.addProgressListener(new ProgressListener()
                {
                    public void progressChanged(ProgressEvent progressEvent)
                    {
                        // event code 4: transfer completed
                        if(progressEvent.getEventCode() == 4)
                        {
                            progress.onCompleted();
                            String path = file.getPath();
                            subscriber.onNext(path);
                            subscriber.onCompleted();
                        }
                        else if(progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE || progressEvent.getEventCode() == ProgressEvent.CANCELED_EVENT_CODE)
                        {
                            subscriber.onError(new IOException("Download did not finish: " + key));
                        }
                        else
                        {
                            long t = progressEvent.getBytesTransferred();
                            progress.onNext(Long.valueOf(t));
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a new OkHttpClient for each subscription, fetches url with the Safari User-Agent and
     * emits the whole body as one array. A non-2xx response closes the body and errors with its
     * status, e.g. 404 gives "Unexpected response code 404". Exceptions are logged and passed to
     * onError.
     */
    public Observable<byte[]> downLoadWithUserAgent(final String url)
    {
        return Observable.create(new Observable.OnSubscribe<byte[]>()
        {
            public void call(final Subscriber<? super byte[]> subscriber)
            {
                try
                {
                    OkHttpClient client = new OkHttpClient();
                    Request request = (new Request.Builder()).url(url).build();
                    // Registered as a network interceptor, so the header is rewritten on each
                    // request actually sent, including redirect hops.
                    client.networkInterceptors().add(new ITunesApi.DownloaderInterceptor("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3"));
                    Call call1 = client.newCall(request);
                    Response response = call1.execute();
                    if(!response.isSuccessful())
                    {
                        response.body().close();
                        subscriber.onError(new IOException("Unexpected response code " + response.code()));
                        return;
                    }
                    ResponseBody body = response.body();
                    // bytes() reads the entire body into memory and closes it.
                    byte[] bytes = body.bytes();
                    subscriber.onNext(bytes);
                    subscriber.onCompleted();
                }
                catch(Exception exception)
                {
                    Timber.e(exception, "", new Object[0]);
                    subscriber.onError(exception);
                }

            }
        });
    }

    /**
     * Fetches an image with the Safari User-Agent, decodes it, and emits obj with the Bitmap in
     * object2, so the caller's first value travels with its image. The response status is not
     * checked here. If the bytes are not a decodable image, decodeByteArray returns null and that
     * null is stored.
     */
    public <T> Observable<Bucket1<T, Bitmap>> downLoadWithUserAgentReturnWith(final String url, final Bucket1<T, Bitmap> obj)
    {
        return Observable.create(new Observable.OnSubscribe<Bucket1<T, Bitmap>>()
        {
            public void call(final Subscriber<? super Bucket1<T, Bitmap>> subscriber)
            {
                try
                {
                    OkHttpClient client = new OkHttpClient();
                    Request request = (new Request.Builder()).url(url).build();
                    client.networkInterceptors().add(new ITunesApi.DownloaderInterceptor("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3"));
                    Call call = client.newCall(request);
                    Response response = call.execute();
                    ResponseBody body = response.body();
                    byte[] buffer = body.bytes();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    // Mutates the caller's instance rather than a copy, so one Bucket1 passed to
                    // overlapping downloads ends up with whichever bitmap is assigned last.
                    obj.object2 = bitmap;
                    subscriber.onNext(obj);
                    subscriber.onCompleted();
                }
                catch(Exception exception)
                {
                    Timber.e(exception, "", new Object[0]);
                    subscriber.onError(exception);
                }

            }
        });
    }

    private class DownloaderInterceptor implements Interceptor
    {
        private final String userAgent;

        public DownloaderInterceptor(String userAgent)
        {
            this.userAgent = userAgent;
        }

        public Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException
        {
            Request request = chain.request();
            // Removing before adding leaves exactly one User-Agent, replacing OkHttp's default
            // instead of sending two.
            request = request.newBuilder().removeHeader("User-Agent").addHeader("User-Agent", this.userAgent).build();
            return chain.proceed(request);
        }
    }

    /**
     * Both methods hit the same path; entity and limit choose the result kind and count, and the
     * Gson converter maps the JSON reply into the declared return type.
     */
    interface SearchService
    {
        @GET("/search")
        Observable<SearchedMusic> searchMusic(@Query("term") String term, @Query("entity") String entity, @Query("limit") long limit);
        @GET("/search")
        Observable<MusicVideo> searchMusicVideo(@Query("term") String term, @Query("entity") String entity, @Query("limit") long limit);
    }

    /**
     * Paths are resolved against the feed endpoint and take no query parameters; each file is
     * parsed by Gson into its model.
     */
    interface TrendingService
    {
        @GET("/androidFeaturediMusic.json")
        Observable<TrendingMusic> searchTrendingMusic();
        @GET("/androidFeaturediMusicVideo.json")
        Observable<MusicVideo> searchTrendingMusicVideo();
    }
}
