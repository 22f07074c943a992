/*
 * Registers the device with Google Cloud Messaging on a background AsyncTask and stores the
 * returned registration id through R1PushConfig. getInstance stores the application context in a
 * static field on its first call, and register reads that field, so getInstance must run first.
 * register returns early when there is no sender id, push is disabled or Play services are
 * missing. It starts a new task only when no earlier one is still pending or running.
 */
package com.valdedex.emitter.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.push.R1PushPreferences;
import com.valdedex.emitter.utils.Utils;

public class R1GCMManager {
    private static R1GCMManager instance = new R1GCMManager();
    private static GoogleCloudMessaging gcm;
    private static AsyncTask<Void, Void, Boolean> task;
    private static Context context;
    public static R1GCMManager getInstance(Context context){
        // Only the first context is kept; later callers' contexts are ignored.
        if (R1GCMManager.context == null) R1GCMManager.context = context.getApplicationContext();
        return instance;
    }

    public R1GCMManager(){}

    public void register() {
        // Only null stops here; an empty sender id reaches the task, which logs an error instead
        // of registering.
        if (R1PushConfig.getInstance(context).getSenderId() == null) return;
        if (!R1PushPreferences.getInstance(context).isPushEnabled()) return;
        if (Utils.isGooglePlayServicesAvailable(context)) {
            // Allows at most one registration at a time; a new task replaces the old one only
            // after it has finished or been cancelled.
            if (task == null || task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED) {
                task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        String regid = null;
                        try {
                            // Checked again because push can be turned off between scheduling and
                            // running.
                            if (R1PushPreferences.getInstance(context).isPushEnabled()) {
                                gcm = GoogleCloudMessaging.getInstance(context);
                                String senderId = R1PushConfig.getInstance(context).getSenderId();
                                if(TextUtils.isEmpty(senderId)){
                                    Log.e("{R1Emitter}", "R1Connect: YOU MUST SET sender_id IN r1connect.properties");
                                } else {
                                    regid = gcm.register(senderId);
                                }
                            }
                        } catch (Exception e) {
                            // On a failed registration regid stays null, so the stored push id is
                            // left unchanged.
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(regid))
                            R1PushConfig.getInstance(context).setPushId(regid);
                        // The task returns true on every path, and nothing reads the result.
                        return true;
                    }
                };
                // Above SDK 10 the task runs on the shared thread pool, so it does not wait behind
                // other tasks on the serial executor that execute uses from API 11 on.
                if (Build.VERSION.SDK_INT > 10)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
                else
                    task.execute(null, null, null);
            }
        }
    }
}
