/*
 * Reads the bundled "r1connect.properties" asset line by line and passes each recognised key to
 * the matching singleton: sender id, app id and client key go to the push config and emitter,
 * location settings to LocationPreferences, and enable_push to R1PushPreferences. Settings take
 * effect as they are read, in file order, so a later duplicate key wins. Parameter notification is
 * off for the whole pass and turned back on at the end, and the finally block turns it back on if
 * any step throws. App id and client key are combined in one configure call after the loop.
 */
package com.valdedex.emitter.utils;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PropertiesLoader {

    public static void loadProperties(Context context) {
        if (context == null) {
            return;
        }
        InputStream in = null;
        // Tracks whether notification is currently off, so the finally block turns it back on only
        // when this method turned it off.
        boolean notifyDisabled = false;
        try {
            in = context.getAssets().open("r1connect.properties");
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line;
                String appId = null;
                String clientKey = null;
                R1PushDBParameter.disableNotify();
                notifyDisabled = true;
                while ((line = r.readLine()) != null) {
                    // Only the '#' check trims the line; the key itself is not trimmed, so "
                    // app_id=x" matches no branch.
                    if (line.trim().startsWith("#")) {
                        continue;
                    }
                    String[] parameter = line.split("=");
                    // Lines that don't split into exactly two parts are skipped: "key=" yields one
                    // part because split drops trailing empty strings, and "key=a=b" yields three.
                    if (parameter.length == 2) {
                        String key = parameter[0];
                        String value = null;
                        if (parameter[1] != null) {
                            // Only the value is trimmed, so "location_update_time= 60 " gives 60.
                            value = parameter[1].trim();
                            if ("sender_id".equals(key)) {
                                R1PushConfig config = R1PushConfig.getInstance(context);
                                config.setSenderId(value, true);
                            } else if ("app_id".equals(key)) {
                                appId = value;
                                R1Emitter emitter = R1Emitter.getInstance();
                                // The emitter gets the app id at once; the push config gets it
                                // later together with the client key.
                                emitter.setAppId(context, appId, true);
                            } else if ("client_key".equals(key)) {
                                clientKey = value;
                            } else if ("disable_sdk_location".equals(key)) {
                                // Case-sensitive, unlike enable_push below, so "True" leaves
                                // location enabled.
                                if ("true".equals(value)) {
                                    LocationPreferences.getInstance(context).disable(context);
                                }
                            } else if ("enable_gps".equals(key)) {
                                LocationPreferences.getInstance(context).setGpsEnabled(parseBool(value));
                            } else if ("location_in_background".equals(key)) {
                                LocationPreferences.getInstance(context).setLocationOn(parseBool(value));
                            } else if ("location_update_time".equals(key)) {
                                LocationPreferences.getInstance(context).setInterval(parseInt(value));
                            } else if ("location_update_distance".equals(key)) {
                                LocationPreferences.getInstance(context).setDistance(parseInt(value));
                            } else if ("enable_push".equals(key)) {
                                // Any value other than true or false, in any case, leaves the push
                                // settings unchanged.
                                if ("true".equalsIgnoreCase(value)) {
                                    R1PushPreferences.getInstance(context).enablePush();
                                } else if ("false".equalsIgnoreCase(value)) {
                                    R1PushPreferences.getInstance(context).disablePush();
                                }
                            }
                        }
                    }
                }
                // Runs when either key appeared; the missing one is passed as null.
                if ((appId != null) || (clientKey != null)) {
                    R1PushConfig config = R1PushConfig.getInstance(context);
                    config.configure(context, appId, clientKey, true);
                }
                // Notification resumes only after configure, so every change from the file is made
                // while it is off.
                R1PushDBParameter.enableNotify();
                notifyDisabled = false;
            }
        } catch (Exception e) {
            // Any failure, including a missing asset when opening, is printed and the remaining
            // lines are not applied; settings already made stay in effect.
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (notifyDisabled) {
                R1PushDBParameter.enableNotify();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    private static boolean parseBool(String data) {
        if (data == null) {
            return false;
        }
        // Boolean.parseBoolean ignores case, so "TRUE" gives true and anything else, including
        // "yes", gives false.
        return Boolean.parseBoolean(data);
    }

    private static int parseInt(String data) {
        if (data == null) {
            return 0;
        }
        try {
            return Integer.parseInt(data);
        } catch (NumberFormatException e) {
            // Non-numeric text such as "30s" gives 100, while a missing value gives 0.
            return 100;
        }
    }
}
