package com.valdedex.emitter.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.push.R1Push;

/**
 * Helper class to manage location data
 * use startUpdates methods to start getting updates and
 * pass a LocationResult to get onLocation callback
 */
public class LocationHelper {
    private LocationManager locationManager;

    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * Eager singleton. getInstance moves it to the latest non-null caller's application context.
     */
    private static LocationHelper instance = new LocationHelper();
    private LocationResult defaultCallback;
    private Context context;
    private boolean initialized;
    private LocationResult callback;
    private Location lastLocation;
    private boolean permissionDenied;
    private boolean updating;
    private long lastUpdateTime;
    private volatile boolean updatesStopped;

    private final String coarseLocationPermission = "android.permission.ACCESS_COARSE_LOCATION";
    private final String fineLocationPermission = "android.permission.ACCESS_FINE_LOCATION";

    public static LocationHelper getInstance(Context context){
        if (null != context && null != instance) instance.context = context.getApplicationContext();
        // The permission check runs only until it has succeeded once. The first call must pass a
        // non-null context, because checkPermissions calls getApplicationContext on it when no
        // context is stored.
        if (null != instance && !instance.isInitialized())
            instance.checkPermissions(instance.context);
        return instance;
    }

    /**
     * Callback which receives new location data
     * from location listeners
     */
    public interface LocationResult {
        void onLocation(Location location);
    }

    /**
     * GPS listener
     */
    LocationListener gpsListener = new LocationListener() {
        // Only fixes accepted by isBetterLocation reach the callback. Accepting a fix also records
        // it as lastLocation.
        @Override
        public void onLocationChanged(Location location) {
            //send better location to callback
            if (isBetterLocation(location)){
                lastUpdateTime = System.currentTimeMillis();
                if (null != callback && null != location)
                    callback.onLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (LocationManager.GPS_PROVIDER.equals(provider)){

            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)){

            }
        }
    };

    /**
     * Network listener
     */
    private final LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            //send better location to callback
            if (isBetterLocation(location)) {
                lastUpdateTime = System.currentTimeMillis();
                if (null != callback && null != location)
                    callback.onLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)){

            }
        }
    };

    private LocationHelper(){
        //default callback. Save data to DB
        defaultCallback = new LocationResult() {
            @Override
            public void onLocation(Location location) {
                if (null == location) return;
                try {
                    saveLocation(location);
                } catch (Exception e) {    }
            }
        };
    }

    /**
     * if specified location is better than currently saved last location
     * @param location
     * @return
     */
    private boolean isBetterLocation(Location location) {
        // location must be non-null once lastLocation is set. Time deltas are in milliseconds.
        if (lastLocation == null) {
            // A new location is always better than no location
            if (location == null) return false;
            lastLocation = location;
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();
        // 120000 ms is two minutes, in either direction.
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            lastLocation = location;
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        // Accuracy is in meters, truncated to int. Take a fix 30 s newer with last accuracy 20 m:
        // a new accuracy of 150 m gives a delta of 130, which is within 200, so it is accepted;
        // 250 m gives 230 and is rejected. An older fix within two minutes is accepted only when
        // it is more accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            lastLocation = location;
            return true;
        } else if (isNewer && !isLessAccurate) {
            lastLocation = location;
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate) {
            lastLocation = location;
            return true;
        }
        return false;
    }

    /**
     * Stop location updates
     * Unregister GPS and network listeners
     */
    public void stopUpdates(){
        // Works even if startUpdates never ran. updating is cleared either way.
        if (null != locationManager){
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
        }
        updatesStopped = true;
        updating = false;
    }

    /**
     * Save last location to DB
     * @param location
     */
    public synchronized void saveLocation(Location location){

        // Replaces lastLocation without the isBetterLocation check. location must be non-null. The
        // existing "location" row is reused when present; otherwise one is inserted.
        lastLocation = location;

        //save to DB
        R1PushDBParameter parameter = R1PushDBParameter.query(R1PushDBHelper.getInstance(context), "parameter_name=?", new String[]{"location"}, 0);
        if (parameter == null){
            parameter = new R1PushDBParameter();
        }
        parameter.setName("location");
        // Longitude comes first: longitude -122.4 and latitude 37.7 give "-122.4,37.7".
        parameter.setValue(location.getLongitude() + "," + location.getLatitude());
        // Setting the changed flag lets save notify listeners when notify is enabled.
        parameter.setChanged(true);
        parameter.save(R1PushDBHelper.getInstance(context));
    }

    /**
     * Start location updates
     * @param context
     * @param result - callback
     * @return true if updates started successfully
     */
    public boolean startUpdates(Context context, LocationResult result){
        // The callback is replaced even when no updates end up requested.
        this.callback = result;
        updatesStopped = false;
        if (checkProvidersEnabled(context)) {
            if (locationManager == null) locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS is requested only when the preference allows it, whatever the provider state.
            if (LocationPreferences.getInstance(context).isGpsEnabled()) {
                try {
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch(Exception ex){}
            } else gpsEnabled = false;
            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex){}
            if(gpsEnabled == false && networkEnabled == false){
                return false;
            } else {
                int networkDelayMs = 0;
                if(gpsEnabled) {
                    // The interval is stored in seconds. The default 600 becomes 600000 ms, with a
                    // 100 m minimum distance.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LocationPreferences.getInstance(context).getInterval()*1000, LocationPreferences.getInstance(context).getDistance(), gpsListener);
                    // When GPS was requested, the network request is posted 10 s later. Otherwise
                    // it is posted with no delay.
                    networkDelayMs = 10000;
                }
                if(networkEnabled)
                    R1Push.getInstance(context).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!updatesStopped)
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LocationPreferences.getInstance(context).getInterval()*1000, LocationPreferences.getInstance(context).getDistance(), networkListener);
                        }
                    }, networkDelayMs);
            }
            return true;
        }
        return false;
    }

    /**
     * Start location updates with default callback
     * @see com.valdedex.emitter.location.LocationHelper$defaultCallback
     */
    public void startDefaultUpdates() {
        startUpdates(context, defaultCallback);
    }

    /**
     * Check if GPS or Network providers enabled
     * @param context
     * @return true if at least one of providers enabled
     */
    public boolean checkProvidersEnabled(Context context) {

        // A denied permission returns before the LocationManager is touched. If isProviderEnabled
        // throws, that flag keeps its previous value.
        if (permissionDenied) return false;

        if (null == locationManager) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}
        return gpsEnabled || networkEnabled;
    }

    /**
     * Reset the flag of running location updates
     */
    public void resetUpdating(){
        updating = false;
    }

    /**
     * Check if we have proper location permissions
     * marks permission as denied when neither coarse nor fine location is granted
     * @param context
     */
    public void checkPermissions(Context context) {
        // Sets permissionDenied only when both coarse and fine are missing, and nothing in this
        // class clears it afterwards. initialized is set either way, so getInstance will not
        // repeat the check.
        if (null == this.context) this.context = context.getApplicationContext();
        int coarseLocationCheck = context.checkCallingOrSelfPermission(coarseLocationPermission);
        int fineLocationCheck = context.checkCallingOrSelfPermission(fineLocationPermission);
        if (coarseLocationCheck != PackageManager.PERMISSION_GRANTED && fineLocationCheck != PackageManager.PERMISSION_GRANTED)
            permissionDenied = true;
        initialized = true;
    }

    /**
     * updating guards against starting the message thread twice until stopUpdates or resetUpdating
     * clears it. LocationPreferences accepts a null context, so the null check can follow that
     * lookup.
     */
    public void resumeUpdates(Context context) {

        if (LocationPreferences.getInstance(context).isEnabled()) {
            if (null != context && !updating) {
                if (!isInitialized()) checkPermissions(context);
                R1Push.getInstance(context).startMessageThread(context);
                updating = true;
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
