/*
 * Wraps one Apache HTTP request, chosen by the method name "PUT", "POST" or "GET", and sends it
 * with basic authentication built from the username and secret held by R1PushConfig. execute runs
 * on the caller's thread. It checks that the network is up and that credentials exist, sets the
 * auth and JSON headers, sends through the given client, and reports to the listener: onSuccess
 * for a 2xx status, onFailure for everything else. executeAsync hands execute to a single-thread
 * executor. There the listener is called on that worker thread. setListener and setEntity must be
 * called before execute for them to take effect.
 */
package com.valdedex.emitter.network;

import android.content.Context;
import android.text.TextUtils;

import com.cyrotro.picplaypost.utils.InternetStatus;
import com.valdedex.emitter.push.R1PushConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;

public class Request {

    private HttpRequestBase request;

    private Executor executor;

    private Context context;

    private OnRequestFinishListener listener;

    /**
     * Matching is exact and case-sensitive. Any other method, such as "get" or "DELETE", leaves
     * request null, and execute then only reports onFailure.
     */
    public Request(Context context, final String method, final String url) {
        // Keeps the application context rather than the one passed in, so a Request does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
        if ("PUT".equals(method)) {
            request = new HttpPut(url);
        } else if ("POST".equals(method)) {
            request = new HttpPost(url);
        } else if ("GET".equals(method)) {
            request = new HttpGet(url);
        }
    }

    public void setListener(OnRequestFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Only PUT and POST carry a body. For a GET or a null request the entity is dropped without
     * notice.
     */
    public void setEntity(HttpEntity entity) {
        if (request instanceof HttpPut) {
            ((HttpPut)request).setEntity(entity);
        } else if (request instanceof HttpPost) {
            ((HttpPost)request).setEntity(entity);
        }
    }

    public void execute(HttpClient client) {
        // When offline, the request fails at once and the client is never used.
        if (!InternetStatus.getInstance().isNetworkAvailable(context)) {
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }
        try {
            if (request != null) {
                // A missing username or secret ends the call and reports a failure to the listener.
                String username = R1PushConfig.getInstance(context).getUsername();
                if (TextUtils.isEmpty(username)) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                    return;
                }

                String secret = R1PushConfig.getInstance(context).getSecret();
                if (TextUtils.isEmpty(secret)) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                    return;
                }

                // Joined as "username:secret", the single-string form this constructor splits back
                // into user name and password.
                final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username + ":" + secret);

                final BasicScheme scheme = new BasicScheme();
                // authenticate yields the Authorization header with the Basic credentials, which
                // replaces any earlier one.
                request.setHeader(scheme.authenticate(credentials, request));
                request.setHeader("Content-Type", "application/json");
                request.setHeader("Accept", "application/vnd.valdedex-v1+json");

                final HttpResponse resp = client.execute(request);
                if (resp != null) {
                    final StatusLine status = resp.getStatusLine();
                    // Only codes 200 to 299 count as success. For example, 204 calls onSuccess,
                    // while 301 or 404 call onFailure.
                    if (status != null && status.getStatusCode() > 199 && status.getStatusCode() < 300) {
                        final HttpEntity entity = resp.getEntity();
                        if (entity != null) {
                            // The body is read fully and thrown away; the result is unused.
                            EntityUtils.toString(entity);
                        }
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                    // Releases the response stream so the client's connection can be reused. On
                    // success the body was already read above.
                    if (resp.getEntity() != null) {
                        resp.getEntity().consumeContent();
                    }
                }
            } else if (listener != null) {
                listener.onFailure();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailure();
            }
        }
    }

    public void executeAsync(final HttpClient client) {
        // Created on the first async call and reused. Requests queued on one instance run one
        // after another in submission order.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(client);
            }
        });
    }
}
