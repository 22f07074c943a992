/*
 * Keeps location settings in memory in one shared instance: an update interval in seconds, a
 * distance in meters, a GPS flag and a disabled flag. Nothing is persisted, so the constructor
 * defaults come back in a new process. getInstance only refreshes the stored context. disable also
 * sends LocationService its stop intent.
 */
package com.valdedex.emitter.location;

import android.content.Context;

/**
 * Location preferences
 */
public class LocationPreferences {

    /**
     * Built eagerly, so getInstance never returns null.
     */
    private static LocationPreferences instance = new LocationPreferences();
    private static Context context;
    private boolean locationOn;
    private int interval;
    private int distance;
    private long timeoutMillis;
    private boolean disabled;
    /**
     * Defaults to false, so LocationHelper requests only network updates until
     * setGpsEnabled(true).
     */
    private boolean gpsEnabled;

    public static LocationPreferences getInstance(Context context){
        if (null != context) LocationPreferences.context = context.getApplicationContext();
        return instance;
    }

    public LocationPreferences(){
        // 600 seconds; LocationHelper multiplies it by 1000, giving 600000 ms between updates.
        interval = 600;
        distance = 100;
        // 60000 ms.
        timeoutMillis = 1000*60;
        disabled = false;
    }

    /**
     * Set seconds interval between updates
     * @param interval
     */
    public void setInterval(int interval){
        this.interval = interval;
    }

    /**
     * @return interval
     */
    public long getInterval(){
        return interval;
    }

    public void setLocationOn(boolean locationOn){
        this.locationOn = locationOn;
    }

    /**
     * Set distance in meters when
     * locations updates
     * @param distance
     */
    public void setDistance(int distance){
        this.distance = distance;
    }

    /**
     * Disable location updates
     * @param context
     */
    public void disable(Context context){
        disabled = true;
        // The flag is set before the intent is sent, so isEnabled already reports false.
        LocationService.sendStopIntent(context);
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public int getDistance() {
        return distance;
    }

    public boolean isEnabled(){
        return !disabled;
    }
}
