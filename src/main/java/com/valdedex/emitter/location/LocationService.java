package com.valdedex.emitter.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdedex.emitter.push.R1PushPreferences;

/**
 * Service to handle location updates
 */
public class LocationService extends Service {
    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent is ignored. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent){
            String action = intent.getAction();
            if ("com.valdedex.mobileconnect.STOP_SERVICE".equals(action)){
                //stop service. Called on location updates disabled
                try {
                    // Exceptions are swallowed so that stopSelf still runs.
                    LocationHelper.getInstance(this).stopUpdates();
                }catch (Exception e) {}
                stopSelf();
            } else if ("com.valdedex.mobileconnect.START_UPDATES".equals(action)){
                //start/resume updates
                if (R1PushPreferences.getInstance(this).isPushEnabled()) {
                    // Reached only while push is enabled. resumeUpdates also does nothing while
                    // updates are already marked as running.
                    if (LocationPreferences.getInstance(this).isEnabled()) {
                        LocationHelper.getInstance(this).resumeUpdates(this);
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * intent to stop service
     * @param context
     */
    public static void sendStopIntent(Context context){
        // Starts the service only to deliver the stop action. A null context does nothing.
        if (null != context){
            Intent stop = new Intent(context, LocationService.class);
            stop.setAction("com.valdedex.mobileconnect.STOP_SERVICE");
            context.startService(stop);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
