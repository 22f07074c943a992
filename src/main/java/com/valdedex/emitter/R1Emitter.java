package com.valdedex.emitter;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.push.R1PushConfig;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton for the event side of the SDK. It keeps the application id and context
 * handed over by the configuration and sends the events stored in r1_emitter.db.
 */
public class R1Emitter {

    /**
     * Base URL of the device registry, without a trailing slash. It is read on each request from
     * the system property r1connect.server.url, so runs and tests can point the SDK at a local
     * server whenever it starts.
     */
    public static String getServerUrl() {
        return System.getProperty("r1connect.server.url", "https://api.device-registry.example");
    }

    private static R1Emitter instance = new R1Emitter();

    private Context appContext;
    private String appId;
    private String userId;

    private R1Emitter() {
    }

    public static R1Emitter getInstance() {
        return instance;
    }

    /**
     * The first non-null context's application context is kept. The id is kept in memory only:
     * when not local, R1PushConfig has already saved it into the parameter database.
     */
    public void setAppId(Context context, String appId, boolean localy) {
        if (null == appContext && null != context) {
            appContext = context.getApplicationContext();
        }
        this.appId = appId;
    }

    /**
     * Id of the app's user, which R1Push sends as user_id when it is non-empty. Nothing in this
     * build sets it, so it stays null.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * POSTs one query batch (at most 50) of unsent events, oldest first, to the device's events
     * endpoint, keyed by the install id like the device PUT. Sent events are deleted. On failure
     * each event's tries count goes up and the event stays for the next call. Does nothing until
     * setAppId has given a context and a non-empty id, or when there is no event. The request runs
     * later on the queue, so a call made meanwhile may send the same events again; their
     * transaction_id lets the server tell.
     */
    public synchronized void sendEvents() {
        if (null == appContext || TextUtils.isEmpty(appId)) {
            return;
        }
        final EmitterDBHelper dbHelper = EmitterDBHelper.getInstance(appContext);
        final R1EmitterDbObject[] events = R1EmitterDbObject.query(dbHelper, "is_sent=? ORDER BY _id", new String[]{"0"});
        if (null == events || events.length == 0) {
            return;
        }
        String regId = R1PushConfig.getInstance(appContext).getAndroidId();
        if (TextUtils.isEmpty(regId)) {
            return;
        }

        JSONObject body = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (R1EmitterDbObject event : events) {
                JSONObject json = new JSONObject();
                json.put("event_name", event.eventName);
                json.put("timestamp", event.timestamp);
                json.put("transaction_id", toHex(event.transactionId));
                if (null != event.parameters) {
                    json.put("parameters", new JSONObject(event.parameters));
                }
                // -1 marks a coordinate that was not recorded.
                if (event.latitude != -1 && event.longitude != -1) {
                    JSONArray loc = new JSONArray();
                    loc.put(event.latitude);
                    loc.put(event.longitude);
                    json.put("loc", loc);
                }
                array.put(json);
            }
            body.put("events", array);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Request request = new Request(appContext, "POST", getServerUrl() + "/devices/" + regId + "/events");
        try {
            request.setEntity(new StringEntity(body.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        RequestQueryHandler.getInstance().addRequestToQueue(appContext, request, new OnRequestFinishListener() {
            @Override
            public void onSuccess() {
                for (R1EmitterDbObject event : events) {
                    event.delete(dbHelper);
                }
            }

            @Override
            public void onFailure() {
                for (R1EmitterDbObject event : events) {
                    event.tries++;
                    event.save(dbHelper);
                }
            }
        });
    }

    /**
     * Lower-case hex of the stored transaction id bytes; null gives null.
     */
    private static String toHex(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
