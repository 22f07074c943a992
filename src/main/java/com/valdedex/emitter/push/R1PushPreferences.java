/*
 * Keeps the push on/off choice in three places: a static flag, a one-time first-choice preference,
 * and the "push_enabled" parameter row read and written through R1PushDBHelper. getInstance must
 * be called first, because it fills the static context, preferences and database helper that the
 * other methods use. enablePush and disablePush mirror each other. isPushEnabled reads the stored
 * parameter back and treats "system" as off.
 */
package com.valdedex.emitter.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.utils.Utils;

/**
 * Keeps the push enabled setting in the preferences and the parameter database
 *
 */
public class R1PushPreferences {

    /**
     * Created once in the static initializer, so getInstance hands out this same object for every
     * context.
     */
    private static R1PushPreferences instance;
    private static SharedPreferences prefs;
    private static Context appContext;
    private static boolean pushEnabled = true;
    private static R1PushDBHelper dbHelper;

    static {
        instance = new R1PushPreferences();
    }

    public static R1PushPreferences getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context MUST BE not null");
        }
        // Only the first context is kept, as its application context, so later calls with other
        // contexts don't replace it.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (prefs == null) {
            prefs = appContext.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE);
        }
        if (dbHelper == null) {
            dbHelper = R1PushDBHelper.getInstance(context);
        }
        return instance;
    }

    public void enablePush() {
        SharedPreferences prefs = appContext.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE);
        // The flag is written only once, by whichever of enablePush or disablePush runs first, so
        // it records the first choice and is never overwritten here.
        if (!prefs.contains("com.valdedex.mobileconnect.default_push_false")) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putBoolean("com.valdedex.mobileconnect.default_push_false", false);
            prefEdit.commit();
        }
        R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "push_enabled", null);
        if (param != null) {
            String value = param.getValue();
            // The row is marked changed only when the stored value differs from the new one; a
            // stored "true" is saved as is without being flagged.
            if ((value == null) || ("false".equalsIgnoreCase(value)) || ("system".equalsIgnoreCase(value))) {
                param.setChanged(true);
            }
            if (Utils.isGooglePlayServicesAvailable(appContext)) {
                param.setValue("true");
            } else {
                // Example: with a stored "system" and no Play Services, changed is set true and
                // then false, and the value stays "system", so nothing new is flagged.
                if ("system".equalsIgnoreCase(value)) {
                    param.setChanged(false);
                }
                param.setValue("system");
            }
            param.save(dbHelper);
        }
        pushEnabled = true;
    }

    public void disablePush() {
        SharedPreferences prefs = appContext.getSharedPreferences("r1_mobile_connect_prefs", Context.MODE_PRIVATE);
        if (!prefs.contains("com.valdedex.mobileconnect.default_push_false")) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putBoolean("com.valdedex.mobileconnect.default_push_false", true);
            prefEdit.commit();
        }
        R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "push_enabled", null);
        if (param != null) {
            String value = param.getValue();
            // Same rule as in enablePush with the values swapped: a stored "false" is saved
            // without being flagged.
            if ((value == null) || ("true".equalsIgnoreCase(value)) || ("system".equalsIgnoreCase(value))) {
                param.setChanged(true);
            }
            if (Utils.isGooglePlayServicesAvailable(appContext)) {
                param.setValue("false");
            } else {
                if ("system".equalsIgnoreCase(value)) {
                    param.setChanged(false);
                }
                param.setValue("system");
            }
            param.save(dbHelper);
        }
        pushEnabled = false;
    }

    public boolean isPushEnabled() {
        R1PushDBParameter param = Utils.getParameterWithDefault(dbHelper, null, "push_enabled", null);
        if (param != null) {
            String value = param.getValue();
            // A missing value returns true at once and leaves the static flag untouched.
            if (value == null) {
                return true;
            }
            // "system" is written when Play Services is unavailable, and it reads as disabled here
            // even after enablePush.
            if ("false".equalsIgnoreCase(value) || "system".equalsIgnoreCase(value)) {
                pushEnabled = false;
            } else {
                pushEnabled = true;
            }
        }
        // The static flag decides the result only when no parameter object is returned.
        return pushEnabled;
    }

}
