/*
 * Collects device, push, user and app attributes from stored parameter rows and sends only the
 * changed ones to the server as a PUT on the install id. Once the server accepts, it marks those
 * rows unchanged. A single shared instance loads the stored tag set on first getInstance and
 * listens for parameter changes. Each change restarts a two-second timer that asks the connect
 * service to send parameters, so a burst of changes becomes one request. sendIfConfigured chooses
 * between sending at once and registering with GCM first, while a separate looper thread drives
 * location updates.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class R1Push implements R1PushDBParameter.OnChangeListener {

    /**
     * Created eagerly with the private constructor, so every getInstance call returns this one
     * object.
     */
    private static R1Push instance = new R1Push();
    /**
     * storePushAlert queues alerts only while this is 0.
     */
    private volatile int state;
    /**
     * Assigned on the looper thread built by createHandlerThread, so it stays null until that
     * thread has run; postDelayed needs it set.
     */
    private Handler handler;

    private Thread handlerThread;
    private boolean hasPendingAlert;
    /**
     * Created on first use; each entry maps "push" to the MD5 of an alert text rather than the
     * text itself.
     */
    private List<HashMap<String, Object>> pendingMessages;
    /**
     * Filled once by getTags from the comma-separated "tags" row and reused afterwards.
     */
    private HashSet<String> tags;
    private R1PushDBParameter tagsParameter;
    private boolean enabled = true;
    private boolean initialized;

    /**
     * The pending debounced send; onChange cancels it and replaces it with a fresh one.
     */
    private ScheduledFuture<?> scheduledSend;
    /**
     * A single worker thread, so debounced sends run one at a time.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Application context taken from the first non-null context; the static sendDeviceInfo and
     * syncAndroidId both read it.
     */
    private static Context appContext;

    private R1Push() {
    }

    public static R1Push getInstance(Context context) {
        // The context is captured and R1PushConfig is initialised before the null check. A null
        // context makes R1PushConfig.getInstance throw, that throw is ignored, and then the
        // explicit check below throws.
        if (null == appContext && null != context) {
            appContext = context.getApplicationContext();
        }
        try {
            R1PushConfig.getInstance(context);
        } catch (Exception e) {
            // Ignore
        }
        if (context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }
        // Only the first call loads the tags and registers for parameter changes; later calls just
        // return the instance.
        if (!instance.initialized) {
            instance.initTags(context);
            instance.initialized = true;
            R1PushDBParameter.addOnChangeListener(instance);
        }
        return instance;
    }

    /**
     * Fallback when no advertising id is available. It puts the Settings.Secure ANDROID_ID as device
     * "id"; the send stores it under "advertiser_id" once it succeeds. Returns true only when the
     * stored value differed. A null ANDROID_ID or a missing parameter row changes nothing.
     */
    private static boolean syncAndroidId(R1PushDBHelper dbHelper, final Map<String, R1PushDBParameter> parameters, JSONObject device) throws JSONException {
        boolean parametersChanged = false;
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        R1PushDBParameter idparameter = Utils.getParameter(dbHelper, null, "advertiser_id");
        if (idparameter != null) {
            // A null stored value counts as different, so the first run always puts the id when
            // ANDROID_ID is available.
            if ((null != androidId) && (null == idparameter.getValue() || !androidId.equals(idparameter.getValue()))) {
                parametersChanged = true;
                device.put("id", androidId);
                idparameter.setValue(androidId);
                parameters.put(idparameter.getName(), idparameter);
            }
        }
        return parametersChanged;
    }

    private void updateLocation(){
        LocationHelper locationHelper = LocationHelper.getInstance(appContext);
        locationHelper.startDefaultUpdates();
    }

    /**
     * The thread prepares its own Looper before building the Handler, so the Handler is bound to
     * this thread. It then queues message 1 for 3000 ms later and loops, which keeps the thread
     * alive for later messages and for runnables from postDelayed.
     */
    private Thread createHandlerThread() {
        return new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only message 1 is handled; any other message is ignored.
                        switch (msg.what) {
                            case 1:
                                // With an application context it starts the default location
                                // updates; without one it resets the helper's updating state
                                // instead.
                                if (null != appContext) {
                                    updateLocation();
                                } else {
                                    LocationHelper locationHelper = LocationHelper.getInstance(appContext);
                                    locationHelper.resetUpdating();
                                }
                        }
                    }
                };
                handler.sendEmptyMessageDelayed(1, 3000);
                Looper.loop();
            }
        };
    }

    private void initTags(Context context) {
        // Called only so that getTags loads the tag set; the returned array is dropped.
        getTags(context);
    }

    /**
     * Builds one JSON body of top-level fields (ptype, os, disabled, push_id, tags, tz) plus
     * nested "device", "user" and "app" objects. Each nested object is added only when one of its
     * own fields changed. Every row whose value goes into the body is collected in parameters, so
     * onSuccess can clear its changed flag and save it.
     */
    private static void sendDeviceInfo(Context context) {
        if (null == context) return;
        final Context applicationContext = context.getApplicationContext();

        R1PushDBHelper dbHelper = R1PushDBHelper.getInstance(applicationContext);
        final Map<String, R1PushDBParameter> parameters = new HashMap<String, R1PushDBParameter>();

        String regId = R1PushConfig.getInstance(context).getAndroidId();
        // The install id comes from R1PushConfig; when it is empty nothing is sent.
        if (TextUtils.isEmpty(regId)) {
            return;
        }

        // For example, a server URL plus "/devices/" plus an id such as "3F2A…" gives the device
        // resource that is PUT.
        String url = R1Emitter.getServerUrl() + "/devices/" + regId;
        final Request request = new Request(applicationContext, "PUT", url);

        Locale locale = Locale.getDefault();
        String language = null;
        String country = null;


        if (null != locale) {
            language = locale.getLanguage();
            country = locale.getCountry();
        }

        JSONObject parametersJSON = new JSONObject();

        // Set whenever any field goes into the body; the request is queued only if it ends up
        // true.
        boolean needSend = false;
        try {

            R1PushDBParameter ptypeParam = Utils.getParameterWithDefault(dbHelper, null, "ptype", "gcm");
            if (null != ptypeParam) {
                // Most rows below follow this pattern: sent only when isChanged reports true, and
                // then added to parameters.
                if (ptypeParam.isChanged()) {
                    needSend = true;
                    parametersJSON.put("ptype", ptypeParam.getValue());
                    parameters.put(ptypeParam.getName(), ptypeParam);
                }
            }
            R1PushDBParameter osParam = Utils.getParameterWithDefault(dbHelper, null, "os", "Android");
            if (null != osParam) {
                if (osParam.isChanged()) {
                    needSend = true;
                    parametersJSON.put("os", osParam.getValue());
                    parameters.put(osParam.getName(), osParam);
                }
            }
            boolean deviceNeedSend = false;
            JSONObject device = new JSONObject();
            R1PushDBParameter model = Utils.getParameterWithDefault(dbHelper, null, "model", Build.MODEL);
            if (null != model) {
                if (model.isChanged()) {
                    deviceNeedSend = true;
                    device.put("model", model.getValue());
                    parameters.put(model.getName(), model);
                }
            }
            R1PushDBParameter push_enable = Utils.getParameterWithDefault(dbHelper, null, "push_enabled", null);
            if (null != push_enable) {
                if (push_enable.isChanged() && null != push_enable.getValue()) {
                    String push_enable_value = push_enable.getValue().trim();
                    // Only "true", "false" and "system", trimmed and case-insensitive, are
                    // accepted; any other value is not sent and its row stays changed.
                    if ("true".equalsIgnoreCase(push_enable_value) || "false".equalsIgnoreCase(push_enable_value) || "system".equalsIgnoreCase(push_enable_value)) {
                        needSend = true;
                        // With Play services "false" maps to "api", "true" to boolean false and
                        // "system" to "system"; without Play services every accepted value maps to
                        // "system". For example, " TRUE " becomes disabled:false.
                        if (Utils.isGooglePlayServicesAvailable(applicationContext)) {
                            if ("false".equalsIgnoreCase(push_enable_value)) {
                                parametersJSON.put("disabled", "api");
                            } else if ("true".equalsIgnoreCase(push_enable_value)) {
                                parametersJSON.put("disabled", false);
                            } else {
                                parametersJSON.put("disabled", "system");
                            }
                        } else {
                            parametersJSON.put("disabled", "system");
                        }
                        parameters.put(push_enable.getName(), push_enable);
                    }
                }
            }
            R1PushDBParameter osVer = Utils.getParameterWithDefault(dbHelper, null, "os_ver", String.valueOf(Build.VERSION.SDK_INT));
            if (null != osVer) {
                if (osVer.isChanged()) {
                    deviceNeedSend = true;
                    device.put("os_ver", osVer.getValue());
                    parameters.put(osVer.getName(), osVer);
                }
            }

            try {
                // Any Throwable from this lookup, as well as a null result, falls back to
                // syncAndroidId.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
                if (adInfo != null) {
                    String asid = adInfo.getId();
                    if (null != asid && asid.length() > 0) {
                        R1PushDBParameter idparameter = Utils.getParameter(dbHelper, null, "advertiser_id");
                        if (idparameter != null) {

                            // Compared with the stored value rather than the changed flag. It is
                            // saved only after a successful send, so a failed send is retried.
                            if (!asid.equals(idparameter.getValue())) {
                                deviceNeedSend = true;
                                device.put("id", asid);
                                idparameter.setValue(asid);
                                parameters.put(idparameter.getName(), idparameter);
                            }
                        }
                    }
                    // The stored value is the string "true" or "false"; it is sent as boolean
                    // "ad_opt_out" only when it differs from the current setting.
                    boolean limit_tracking = adInfo.isLimitAdTrackingEnabled();
                    R1PushDBParameter limitTrackingParam = Utils.getParameter(dbHelper, null, "limit_tracking");
                    if (null != limitTrackingParam) {
                        if (!String.valueOf(limit_tracking).equals(limitTrackingParam.getValue())) {
                            deviceNeedSend = true;
                            device.put("ad_opt_out", limit_tracking);
                            limitTrackingParam.setValue(String.valueOf(limit_tracking));
                            parameters.put(limitTrackingParam.getName(), limitTrackingParam);
                        }
                    }

                } else if (syncAndroidId(dbHelper, parameters, device)) {
                    deviceNeedSend = true;
                }

            } catch (Throwable e) {
                if (syncAndroidId(dbHelper, parameters, device)) {
                    deviceNeedSend = true;
                }
            }
            // Language and country are sent only when the default locale gives a non-empty value.
            if (null != language && language.length() > 0) {
                R1PushDBParameter languageParam = Utils.getParameterWithDefault(dbHelper, null, "language", language);
                if (null != languageParam) {
                    if (languageParam.isChanged()) {
                        if (!TextUtils.isEmpty(languageParam.getName())) {
                            deviceNeedSend = true;
                            device.put("lang", languageParam.getValue());
                            parameters.put(languageParam.getName(), languageParam);
                        }
                    }
                }
            }
            if (null != country && country.length() > 0) {
                R1PushDBParameter countryParam = Utils.getParameterWithDefault(dbHelper, null, "country", country);
                if (null != countryParam) {
                    if (countryParam.isChanged()) {
                        if (!TextUtils.isEmpty(countryParam.getName())) {
                            deviceNeedSend = true;
                            device.put("country", countryParam.getValue());
                            parameters.put(countryParam.getName(), countryParam);
                        }
                    }
                }
            }

            R1PushDBParameter pushIdParam = Utils.getParameterWithDefault(dbHelper, null, "push_id", R1PushConfig.getInstance(context).getPushId());
            if (null != pushIdParam) {
                if (pushIdParam.isChanged()) {
                    if (!TextUtils.isEmpty(pushIdParam.getName())) {
                        // An empty push id is logged and left out, so its row stays changed and is
                        // tried again on the next send.
                        if (TextUtils.isEmpty(pushIdParam.getValue())) {
                            Log.e("{R1Emitter}", "R1Connect: Not set registration id");
                        } else {
                            needSend = true;
                            parametersJSON.put("push_id", pushIdParam.getValue());
                            parameters.put(pushIdParam.getName(), pushIdParam);
                        }
                    }
                }
            }

            R1PushDBParameter tagsParam = Utils.getParameterWithDefault(dbHelper, null, "tags", "");
            if (null != tagsParam) {
                if (tagsParam.isChanged()) {
                    String tags = tagsParam.getValue();
                    String[] tagArray = null;
                    if (null != tags) {
                        // For example, "a,,b" becomes ["a","b"], and an empty string becomes an
                        // empty array, which is still sent.
                        tagArray = tags.split(",");
                    }
                    JSONArray array = new JSONArray();
                    if (null != tagArray) {
                        for (String tag : tagArray) {
                            if (!TextUtils.isEmpty(tag)) {
                                array.put(tag);
                            }
                        }
                    }
                    needSend = true;
                    parametersJSON.put("tags", array);
                    parameters.put(tagsParam.getName(), tagsParam);
                }
            }
            if (deviceNeedSend) {
                needSend = true;
                parametersJSON.put("device", device);
            }
            // The default is the current UTC offset in hours including daylight saving. For
            // example, 3600000 ms zone offset plus 3600000 ms DST gives "2.0", and a UTC-3:30 zone
            // gives "-3.5".
            R1PushDBParameter tzSetting = Utils.getParameterWithDefault(dbHelper, null, "timezone", "" + (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / (60.0f * 60.0f * 1000.0f));
            if (null != tzSetting) {
                if (tzSetting.isChanged()) {
                    float tz = 0;
                    try {
                        // The value is parsed as a float first, then as an int, and falls back to
                        // 0.
                        tz = Float.parseFloat(tzSetting.getValue());
                    } catch (NumberFormatException e) {
                        try {
                            tz = Integer.parseInt(tzSetting.getValue());
                        } catch (NumberFormatException t) {
                            tz = 0;
                        }
                    }
                    needSend = true;
                    parametersJSON.put("tz", tz);

                    parameters.put(tzSetting.getName(), tzSetting);
                }
            }
            boolean user_need_send = false;
            JSONObject user = new JSONObject();

            R1PushDBParameter mUserID = Utils.getParameterWithDefault(dbHelper, null, "user_id", null);
            String userIDValue = R1Emitter.getInstance().getUserId();
            String userID = (null != mUserID) ? mUserID.getValue() : null;
            // user_id is compared with the emitter's current user id rather than the changed flag.
            // It is sent when that id is non-empty and differs; the new value is set now but saved
            // only on success.
            if (!TextUtils.isEmpty(userIDValue) && !userIDValue.equals(userID)) {
                mUserID.setValue(userIDValue);
                user_need_send = true;
                user.put("user_id", mUserID.getValue());
                parameters.put(mUserID.getName(), mUserID);
            }

            R1PushDBParameter mLocation = Utils.getParameterWithDefault(dbHelper, null, "location", null);
            if (null != mLocation) {
                if (mLocation.isChanged() && !TextUtils.isEmpty(mLocation.getValue())) {
                    // The row must hold "lat,lon". For example, "52.5,13.4" gives [52.5,13.4],
                    // while a parse failure or either coordinate exactly 0 (as in "0,13.4") skips
                    // it and leaves the row changed.
                    String[] latLon = mLocation.getValue().split(",");
                    if (latLon.length == 2) {
                        JSONArray locArray = new JSONArray();

                        double lat = 0;
                        double lon = 0;
                        try {
                            lat = Double.parseDouble(latLon[0]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            lat = 0;
                        }
                        try {
                            lon = Double.parseDouble(latLon[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            lon = 0;
                        }
                        if (Double.compare(lat, 0) != 0 && Double.compare(lon, 0) != 0) {
                            locArray.put(lat);
                            locArray.put(lon);
                            user_need_send = true;
                            user.put("loc", locArray);
                            parameters.put(mLocation.getName(), mLocation);
                        }

                    }
                }
            }

            if (user_need_send) {
                needSend = true;
                parametersJSON.put("user", user);
            }
            boolean application_need_send = false;
            JSONObject application = new JSONObject();
            String current_bundle_id = null;
            try {
                current_bundle_id = applicationContext.getApplicationInfo().packageName;
            } catch (Exception e) {
                //If error getPackageName
                current_bundle_id = null;
            }
            // The row name "bunble_id" differs from the JSON key "bundle_id"; the row tracks
            // whether the package name changed.
            R1PushDBParameter bundle = Utils.getParameterWithDefault(dbHelper, null, "bunble_id", current_bundle_id);
            if (null != bundle) {
                if (bundle.isChanged()) {
                    application_need_send = true;
                    application.put("bundle_id", bundle.getValue());
                    parameters.put(bundle.getName(), bundle);
                }
            }
            // Sent whenever the stored sdk_ver differs from this constant. It is saved, and its
            // changed flag cleared, only after a successful send. A missing sdk_ver row skips it.
            final String SDK_VERSION = "2.0.0";
            R1PushDBParameter sdk = Utils.getParameter(dbHelper, null, "sdk_ver");
            if (null != sdk) {
                if (sdk.isChanged() || !SDK_VERSION.equals(sdk.getValue())) {
                    application_need_send = true;
                    application.put("sdk_ver", SDK_VERSION);
                    sdk.setValue(SDK_VERSION);
                    parameters.put(sdk.getName(), sdk);

                }
            }
            if (application_need_send) {
                needSend = true;
                parametersJSON.put("app", application);
            }

            // The body is encoded as UTF-8, falling back to the platform default; if both fail
            // isSet is false and nothing is queued.
            boolean isSet = true;
            try {
                StringEntity entity = new StringEntity(parametersJSON.toString(), "UTF-8");
                request.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                try {
                    StringEntity entity = new StringEntity(parametersJSON.toString());
                    request.setEntity(entity);
                } catch (UnsupportedEncodingException e1) {
                    isSet = false;
                    e1.printStackTrace();
                }
            }
            if (isSet && needSend) {
                RequestQueryHandler.getInstance().addRequestToQueue(applicationContext, request, new OnRequestFinishListener() {
                    @Override
                    public void onSuccess() {
                        // Every collected row is saved here with its flag cleared, including
                        // values changed only in memory above (advertiser_id, limit_tracking,
                        // user_id, sdk_ver). onFailure saves nothing, so those fields stay
                        // different from what is stored and are built again on the next call.
                        Collection<R1PushDBParameter> sets = parameters.values();
                        if (null != sets) {
                            Iterator<R1PushDBParameter> iter = sets.iterator();
                            if (null != iter) {
                                while (iter.hasNext()) {
                                    R1PushDBParameter param = iter.next();
                                    param.setChanged(false);
                                    param.save(R1PushDBHelper.getInstance(applicationContext));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        } catch (JSONException e) {
            // A JSONException anywhere above skips the queueing step, so nothing is sent and no
            // row is saved.
            e.printStackTrace();
        }


    }

    /**
     * Null until getInstance or startMessageThread has been called with a non-null context.
     */
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public void onChange(long _id, final String key, final String value) {
        // Cancelled without interrupting, then rescheduled. For example, changes at 0 s, 1 s and
        // 1.5 s produce a single service start at about 3.5 s.
        if (null != scheduledSend) {
            scheduledSend.cancel(false);
        }
        scheduledSend = scheduler.schedule(new Runnable() {
            public void run() {
                R1ConnectService.startSendParameters(appContext, "com.valdedex.r1connect.SEND_PARAMETERS");
            }
        }, 2, TimeUnit.SECONDS);

    }

    public void storePushAlert(Intent intent) {
        if (state == 0) {
            String alert = intent.getStringExtra("alert");
            // hasPendingAlert is set for any non-empty alert, even when no hash is produced and
            // nothing is queued.
            if (!TextUtils.isEmpty(alert)) {
                hasPendingAlert = true;
                HashMap<String, Object> msg = new HashMap<String, Object>();
                String alert_md5 = Utils.md5(alert);
                if (!TextUtils.isEmpty(alert_md5)) {
                    msg.put("push", alert_md5);
                    if (null == pendingMessages) {
                        pendingMessages = new ArrayList<HashMap<String, Object>>();
                    }
                    synchronized (this) {
                        pendingMessages.add(msg);
                    }
                }
            }
        }
    }

    public void postDelayed(Runnable runnable, int delayMillis) {
        // The runnable runs on the looper thread; startMessageThread must have run and its thread
        // must have assigned handler.
        handler.postDelayed(runnable, delayMillis);
    }



    /**
     * Nothing happens without a sender id, or when the "default_push_false" preference is true. It
     * reads preferences through appContext, so getInstance must have run first. With a push id
     * already stored the device info is sent at once. Otherwise it registers with GCM when Play
     * services are available, and without them it sends without a push id.
     */
    public void sendIfConfigured(Context context) {
        String senderId = R1PushConfig.getInstance(context).getSenderId();
        if (!TextUtils.isEmpty(senderId)) {
            SharedPreferences prefs = appContext.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("com.valdedex.mobileconnect.default_push_false", false)) {
                if (!TextUtils.isEmpty(R1PushConfig.getInstance(context).getPushId())) {
                    sendDeviceInfo(context);
                    return;
                }
                if (Utils.isGooglePlayServicesAvailable(context)) {
                    R1PushManager.getInstance().registerWithGcm(context);
                } else {
                    sendDeviceInfo(context);
                }
            }
        }
    }


    public String[] getTags(Context context) {

        if (null == tags) {
            // Read only on the first call. A missing row is replaced by an unsaved in-memory row
            // named "tags".
            tagsParameter = R1PushDBParameter.query(R1PushDBHelper.getInstance(context), "parameter_name=?", new String[]{"tags"}, -1);
            if (null == tagsParameter) {
                tagsParameter = new R1PushDBParameter();
                tagsParameter.setName("tags");
            }
            if (!TextUtils.isEmpty(tagsParameter.getValue())) {
                String[] storedTags = tagsParameter.getValue().split(",");
                // Duplicates collapse and order is not kept; for example, "a,b,a" gives the set
                // {a,b}.
                tags = new HashSet<String>(Arrays.asList(storedTags));
            } else {
                tags = new HashSet<String>();
            }
        }

        // Each call returns a new array copied from the set, so callers cannot change the cached
        // tags through it.
        String[] result = new String[tags.size()];
        tags.toArray(result);
        return result;
    }




    public void startMessageThread(Context context) {
        if (null == appContext && null != context) {
            appContext = context.getApplicationContext();
        }
        // A new looper thread is started only when none exists or the previous one has ended.
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = createHandlerThread();
            handlerThread.start();
        }
        // On the first call handler may still be null because the new thread assigns it; in that
        // case only the thread's own 3000 ms message runs.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(1, 1000);
        }

    }

}
