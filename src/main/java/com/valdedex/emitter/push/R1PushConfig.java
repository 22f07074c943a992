/*
 * Holds push configuration in one shared instance backed by static state. App id, client key,
 * sender id and push id are kept in memory and mirrored in database parameter rows, while the
 * install id lives in the "r1_push_prefs" preferences. The first getInstance call captures the
 * application context, loads properties once and opens the database helper, and other methods rely
 * on that having happened. Setters mark a row changed only when its value differs, which is what
 * makes the next parameter send include it. configure ties these together and requests that send.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.utils.PropertiesLoader;
import com.valdedex.emitter.utils.Utils;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class is singleton for basic configuration
 */
public class R1PushConfig {

    private static R1PushConfig instance = new R1PushConfig();
    private static Context appContext;
    private static SharedPreferences prefs;

    private static boolean initialized;
    /**
     * A single thread, so preference writes from saveAndroidId run one at a time in call order.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    private static R1PushDBHelper dbHelper;

    public static R1PushConfig getInstance(Context context) {
        // A null context always throws, even after initialisation; later non-null contexts do not
        // replace the stored application context.
        if (null == context) {
            throw new IllegalArgumentException("Context MUST BE not null");
        }
        if (null == appContext) {
            appContext = context.getApplicationContext();
        }
        if (null == prefs) {
            if (null != appContext) {
                prefs = appContext.getSharedPreferences("r1_push_prefs", Context.MODE_PRIVATE);
            }
        }
        if (!initialized) {
            initialized = true;
            instance.loadProperties(context);
        }
        if (null == dbHelper) {
            dbHelper = R1PushDBHelper.getInstance(appContext);
        }
        return instance;
    }

    /**
     * In-memory install id, a random UUID made by getAndroidId, distinct from the Settings
     * ANDROID_ID.
     */
    private String androidId;
    private String pushId;

    private int status = -1;
    private String appId;
    private String clientKey;
    private String senderId;

    /**
     * Keeps loadProperties from loading properties more than once for this instance.
     */
    private boolean propertiesLoaded;

    /**
     * Small icon resource for push notifications; -1 means none is set, so the app icon is used.
     */
    private int notificationIcon = -1;

    /**
     * Stores the application id and, unless set only locally, saves it into the database
     *
     * @param id Client application application id
     */
    private void setAppId(String id, boolean localy) {
        appId = id;
        if (null != id && !localy) {
            R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "app_id", null);
            if (null != param) {
                String current = param.getValue();
                param.setValue(id);
                // The value is saved either way, but the changed flag is only raised; saving an
                // equal value leaves an existing flag as it was.
                if (!id.equals(current)) {
                    param.setChanged(true);
                }
                param.save(dbHelper);
            }
        }
    }

    /**
     * Follows the same pattern as setAppId, using the "client_key" row.
     */
    private void setClientKey(String key, boolean localy) {
        clientKey = key;
        if (null != key && !localy) {
            R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "client_key", null);
            if (null != param) {
                String current = param.getValue();
                param.setValue(key);
                if (!key.equals(current)) {
                    param.setChanged(true);
                }
                param.save(dbHelper);
            }
        }
    }

    public String getSenderId() {
        // A non-empty stored value overrides the in-memory one; otherwise the last value set here
        // is returned, possibly null.
        R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "sender_id", null);
        if (null != param) {
            if (!TextUtils.isEmpty(param.getValue())) {
                senderId = param.getValue();
            }
        }
        return senderId;
    }

    public void configure(Context context, String appId, String clientKey, boolean localy) {
        // Old values are read before the setters overwrite them, so the comparison below sees the
        // earlier configuration.
        String oldAppId = getAppId();
        String oldClientKey = getClientKey();

        setAppId(appId, localy);
        setClientKey(clientKey, localy);
        R1Emitter.getInstance().setAppId(context, appId, localy);
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(clientKey)) {
            if (!localy) {
                // Resets only when both the app id and the client key differ; for example, a new
                // app id with the same client key keeps the install id and the parameters.
                if (!appId.equals(oldAppId) && !clientKey.equals(oldClientKey)) {
                    // Clearing the in-memory install id makes the next getAndroidId load or create
                    // one.
                    getInstance(context).saveAndroidId(null);
                    Utils.resetParameters(context);
                }
                // A send is requested whenever both values are non-empty and not local, even if
                // neither changed.
                R1ConnectService.startSendParameters(context, "com.valdedex.r1connect.SEND_PARAMETERS");
            }
        }
    }

    public synchronized void saveAndroidId(final String newAndroidId) {
        // The memory value changes at once; the preference write happens later on the executor.
        androidId = newAndroidId;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (null != prefs) {
                    SharedPreferences.Editor editor = prefs.edit();

                    if (null != editor) {
                        editor.putString("com.valdedex.mobileconnect.android_id", newAndroidId);
                        editor.commit();
                    }
                }
            }
        });
    }

    /**
     * Stores the sender id and, unless set only locally, saves it into the database
     *
     * @param senderId Client sender id
     */

    public void setSenderId(String senderId, boolean localy) {
        this.senderId = senderId;
        if (null != senderId && !localy) {
            R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "sender_id", null);
            if (null != param) {
                String current = param.getValue();
                param.setValue(senderId);
                if (!senderId.equals(current)) {
                    param.setChanged(true);
                    // clear push id if sender id is changed
                    getInstance(appContext).setPushId("");
                }
                param.save(dbHelper);
            }
        }
    }

    /**
     * Return cached application id
     *
     * @return application id
     */
    public String getAppId() {
        if (null != appContext) {
            // A non-empty stored value overrides the cached one.
            R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "app_id", null);
            if (null != param) {
                if (!TextUtils.isEmpty(param.getValue())) {
                    appId = param.getValue();
                }
            }
        }
        return appId;
    }

    public void loadProperties(Context context) {

        if (!propertiesLoaded) {
            PropertiesLoader.loadProperties(context);
            propertiesLoaded = true;
        }

    }

    /**
     * Set registration id from GCM
     *
     * @param pushId Registration Id from GCM
     */
    public void setPushId(String pushId) {

        // The database row is written only when the context is known and the id is non-null; the
        // in-memory value is always replaced.
        if (null != appContext && null != pushId) {
            R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "push_id", null);
            if (null != param) {
                String current = param.getValue();
                param.setValue(pushId);

                if (!pushId.equals(current)) {
                    param.setChanged(true);
                }
                param.save(dbHelper);
            }
        }
        this.pushId = pushId;
    }

    /**
     * Return last cached application key
     *
     * @return application key
     */
    public String getClientKey() {

        if (null != appContext) {
            // Follows the same read pattern as getAppId, using the "client_key" row.
            R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "client_key", null);
            if (null != param) {
                if (!TextUtils.isEmpty(param.getValue())) {
                    clientKey = param.getValue();
                }
            }
        }
        return clientKey;
    }

    public int getStatus() {
        return status;
    }

    /**
     * User name of the registry's basic auth: the application id.
     */
    public String getUsername() {
        return getAppId();
    }

    /**
     * Password of the registry's basic auth: the client key.
     */
    public String getSecret() {
        return getClientKey();
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    /**
     * Reads the stored install id while none is kept in memory. When none exists, it creates an
     * upper-case random UUID and saves it asynchronously; calls made before that save lands get
     * the same id.
     */
    public synchronized String getAndroidId() {
        if (null != appContext) {
            SharedPreferences sharedPrefs = appContext.getSharedPreferences("r1_push_prefs", Context.MODE_PRIVATE);
            if (null == androidId && null != sharedPrefs) {
                androidId = sharedPrefs.getString("com.valdedex.mobileconnect.android_id", null);
            }
            if (null == androidId) {
                androidId = UUID.randomUUID().toString().toUpperCase();
                saveAndroidId(androidId);
            }
        }
        return androidId;
    }

    public String getPushId() {

        if (null != appContext) {
            // The database is read only while the memory value is null, so once setPushId has run
            // its value, even "", is returned directly.
            if (null == pushId) {
                R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "push_id", null);
                if (null != param) {
                    if (!TextUtils.isEmpty(param.getValue())) {
                        pushId = param.getValue();
                    }
                }
            }
        }
        return pushId;
    }

}
