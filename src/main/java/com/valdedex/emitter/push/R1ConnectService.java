/*
 * Background IntentService that handles queued intents one at a time on a worker thread. A
 * SEND_EVENTS intent flushes events through R1Emitter. A SEND_PARAMETERS intent calls
 * R1Push.sendIfConfigured, but only once a sender id is configured. startSendParameters queues
 * SEND_PARAMETERS, but only after confirming that the service is declared in the app's manifest.
 */
package com.valdedex.emitter.push;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;

public class R1ConnectService extends IntentService {

    public R1ConnectService() {
        super("R1ConnectService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.valdedex.r1connect.SEND_EVENTS".equals(action)) {
            R1Emitter.getInstance().sendEvents();

        } else if ("com.valdedex.r1connect.SEND_PARAMETERS".equals(action)) {
            // With no sender id configured, nothing is sent and the intent is dropped.
            if (!TextUtils.isEmpty(R1PushConfig.getInstance(this).getSenderId())) {
                R1Push.getInstance(getApplicationContext()).sendIfConfigured(getApplicationContext());
            }
        }
    }

    public static boolean startSendParameters(Context context, String list) {
        if (context == null) {
            return false;
        }

        // list is checked only for null; its content is not put into the intent.
        if (list == null) {
            return false;
        }

        final Intent intent = new Intent();
        intent.setAction("com.valdedex.r1connect.SEND_PARAMETERS");
        intent.setClass(context, R1ConnectService.class);

        final PackageManager pack = context.getPackageManager();
        final String packageName = context.getPackageName();
        ComponentName componentName = new ComponentName(packageName, R1ConnectService.class.getCanonicalName());
        if (pack != null) {
            try {
                // Throws NameNotFoundException when the manifest lacks this service, so
                // startService runs only for a declared service.
                pack.getServiceInfo(componentName, PackageManager.GET_META_DATA);
                context.startService(intent);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("MC", "AndroidManifest.xml must contain service " + R1ConnectService.class.getCanonicalName());
            }
        }

        // Also reached when there is no PackageManager, so the service is never started
        // unverified.
        return false;
    }
}
