/*
 * Robolectric tests of the bundled push SDK that the application starts, and of the app's GCM
 * registration. They cover notifications posted from GCM messages, device records and events sent
 * to the registry server, location update requests, and the token kept in shared preferences.
 * Before each test, location and GCM send permissions are granted, replacements.ReplacementServer
 * starts its servers, and the services the application started are run by hand through runService,
 * as Robolectric doesn't run started services itself. Tests then poll with await until the
 * registry, the SDK's database or the shadow location manager shows the result. The registry is
 * read over HTTP with the app's own credentials.
 */
package com.cyrotro.picplaypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.dbemitter.EmitterDBHelper;
import com.valdedex.emitter.dbemitter.R1EmitterDbObject;
import com.valdedex.emitter.location.LocationHelper;
import com.valdedex.emitter.location.LocationPreferences;
import com.valdedex.emitter.location.LocationService;
import com.valdedex.emitter.network.OnRequestFinishListener;
import com.valdedex.emitter.network.Request;
import com.valdedex.emitter.network.RequestQueryHandler;
import com.valdedex.emitter.push.R1ConnectService;
import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.Utils;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Push, device registry and location (the bundled com.valdedex.emitter SDK, started by the
 * application), and the app's own GCM registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.PlayServicesOnDevice.class)
public class PushTest {

    /** The device has Google Play services, GCM's host, as a phone with the Play Store does. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesOnDevice {
        /**
         * Under this test, every call to isGooglePlayServicesAvailable answers SUCCESS, whatever
         * context is passed.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The application from RuntimeEnvironment. receive, runStartedServices, runService and
     * registry all act through it.
     */
    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // the user allows location when the first screen asks
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                "com.google.android.c2dm.permission.SEND"); // GCM's, which sends the messages
        // The services the application queued at start run only now, after the permissions above,
        // so they see those permissions granted.
        replacements.ReplacementServer.startAll();
        runStartedServices();
    }

    @Test
    public void gcmMessagePostsNotificationThatOpensIntoTheSdk() throws Exception {
        // receive returns a notification only when the broadcast added one; otherwise it returns
        // null.
        Notification shown = receive(new Intent().putExtra("alert", "Your collage is ready").putExtra("title", "Done"));
        assertNotNull(shown);
        assertEquals("Your collage is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Done", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Sending the content intent and idling lets its target run. The SDK's private
        // pendingMessages list is then read by reflection, and its last entry's "push" must hold
        // the md5 of the alert text.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, Object>> opened = field(R1Push.getInstance(app), "pendingMessages");
        assertEquals(Utils.md5("Your collage is ready"), opened.get(opened.size() - 1).get("push"));
    }

    @Test
    public void messageWithoutTitleUsesAppNameAndOnesWithoutAlertOrDeletedShowNothing() throws Exception {
        Notification untitled = receive(new Intent().putExtra("alert", "Hello"));
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                untitled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A message with no alert posts nothing, and a deleted message type posts nothing even
        // when it has an alert.
        assertNull(receive(new Intent().putExtra("title", "No alert")));
        assertNull(receive(new Intent().putExtra("alert", "Gone").putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED)));
    }

    @Test
    public void eachOfTwoWaitingNotificationsOpensItsOwnMessage() throws Exception {
        Notification first = receive(new Intent().putExtra("alert", "First collage ready"));
        Notification second = receive(new Intent().putExtra("alert", "Second collage ready"));

        // Opening the second notification before the first checks that each PendingIntent keeps
        // its own message. The opened list is read once, so the second check relies on the SDK
        // adding to that same list.
        second.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Map<String, Object>> opened = field(R1Push.getInstance(app), "pendingMessages");
        assertEquals(Utils.md5("Second collage ready"), opened.get(opened.size() - 1).get("push"));
        first.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Utils.md5("First collage ready"), opened.get(opened.size() - 1).get("push"));
    }

    @Test
    public void changedParameterSendsTheDeviceParametersToTheRegistry() throws Exception {
        // what the SDK's location callback does with a fix: a changed parameter
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // The registry keeps loc as [longitude, latitude], so index 0 must come back as -122.5 and
        // index 1 as 37.75.
        fix.setLongitude(-122.5);
        fix.setLatitude(37.75);
        LocationHelper.getInstance(app).saveLocation(fix);

        final String device = "/devices/" + R1PushConfig.getInstance(app).getAndroidId();
        JSONObject record = await(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                // Each poll runs any services queued since the previous poll, so a send queued by
                // saving the location gets run.
                runStartedServices();
                JSONObject got = registry(device);
                // The poll waits until the record has both user and push_id, not just until it
                // exists.
                return got != null && got.has("user") && got.has("push_id") ? got : null;
            }
        });
        JSONArray loc = record.getJSONObject("user").getJSONArray("loc");
        assertEquals(-122.5, loc.getDouble(0), 1e-9);
        assertEquals(37.75, loc.getDouble(1), 1e-9);
        assertEquals(R1PushConfig.getInstance(app).getPushId(), record.getString("push_id"));
        assertEquals(app.getPackageName(), record.getJSONObject("app").getString("bundle_id"));
        assertEquals("Android", record.getString("os"));
    }

    @Test
    public void deviceIdThatFailedToSendWhileOfflineIsSentOnceOnline() throws Exception {
        final String device = "/devices/" + R1PushConfig.getInstance(app).getAndroidId();
        // The device must first be registered with a push id, so the later id change is compared
        // against a known record.
        await(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                runStartedServices();
                JSONObject got = registry(device);
                return got != null && got.has("push_id") ? got : null;
            }
        });
        Intent send = new Intent("com.valdedex.r1connect.SEND_PARAMETERS").setClass(app, R1ConnectService.class);
        // The manager is taken from the SDK's context, so the setActiveNetworkInfo calls below
        // change the connectivity that the SDK reads.
        ConnectivityManager network = (ConnectivityManager) sdkContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored later in the test.
        NetworkInfo online = network.getActiveNetworkInfo();

        // the device's id changes while it is offline, so the PUT that carries it fails
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed1d0c0ffee123");
        // A null active network is how the shadow reports being offline.
        shadowOf(network).setActiveNetworkInfo(null);
        runService(send);
        final CountDownLatch ran = new CountDownLatch(1); // the queue runs requests in order
        // A GET is queued behind the PUT. Its callback, whether success or failure, means the PUT
        // before it has already been tried; the latch waits up to 10 seconds for that.
        RequestQueryHandler.getInstance().addRequestToQueue(app, new Request(app, "GET", System.getProperty("r1connect.server.url")), new OnRequestFinishListener() {
            @Override public void onSuccess() { ran.countDown(); }
            @Override public void onFailure() { ran.countDown(); }
        });
        assertTrue(ran.await(10, TimeUnit.SECONDS));

        shadowOf(network).setActiveNetworkInfo(online);
        // Back online, the same send runs again, and the poll waits for the registry to show the
        // new id.
        runService(send);
        await(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                JSONObject got = registry(device);
                // optString gives an empty string while the id is missing, so the poll keeps
                // trying until the id matches.
                return got != null && "5eed1d0c0ffee123".equals(got.getJSONObject("device").optString("id")) ? got : null;
            }
        });
    }

    @Test
    public void storedEventStaysWithATryWhileOfflineThenIsSentAndRemoved() throws Exception {
        final EmitterDBHelper db = EmitterDBHelper.getInstance(app);
        final R1EmitterDbObject event = new R1EmitterDbObject();
        event.eventName = "collage_shared";
        // save assigns event.id, which the selection arguments below read. The bytes 0x0a and 0xbc
        // must arrive in the registry as the hex string "0abc".
        event.timestamp = 1700000000L;
        event.transactionId = new byte[]{0x0a, (byte) 0xbc};
        event.save(db);
        final String where = "_id=?";
        final String[] id = {String.valueOf(event.id)};
        Intent send = new Intent("com.valdedex.r1connect.SEND_EVENTS").setClass(app, R1ConnectService.class);

        ConnectivityManager network = (ConnectivityManager) sdkContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        runService(send);
        // While offline, the row must stay with tries at 1: one failed attempt is counted and the
        // row is not deleted.
        await(new Callable<Object>() {
            @Override
            public Object call() {
                R1EmitterDbObject[] kept = R1EmitterDbObject.query(db, where, id);
                return kept.length == 1 && kept[0].tries == 1 ? kept : null;
            }
        });
        // After another 300 ms, there must still be one row with tries at 1, so nothing retried it
        // in the meantime.
        Thread.sleep(300);
        R1EmitterDbObject[] kept = R1EmitterDbObject.query(db, where, id);
        assertEquals(1, kept.length);
        assertEquals(1, kept[0].tries);

        shadowOf(network).setActiveNetworkInfo(online);
        runService(send);
        // Once online, a successful send deletes the row, and the registry's last event must be
        // this one.
        await(new Callable<Object>() {
            @Override
            public Object call() {
                return R1EmitterDbObject.query(db, where, id).length == 0 ? "removed" : null;
            }
        });
        JSONArray events = registry("/devices/" + R1PushConfig.getInstance(app).getAndroidId() + "/events").getJSONArray("events");
        JSONObject sent = events.getJSONObject(events.length() - 1);
        assertEquals("collage_shared", sent.getString("event_name"));
        assertEquals("0abc", sent.getString("transaction_id"));
    }

    @Test
    public void mainScreenRegistersOnceAndNotAgainWhenATokenIsStored() throws Exception {
        // The app keeps its GCM token and APP_VERSION in this preferences file.
        final SharedPreferences prefs = app.getSharedPreferences("google_cloud_messaging", Context.MODE_PRIVATE);
        LaunchApp.start(new Intent(app, MainActivity.class));
        String token = await(new Callable<String>() {
            @Override
            public String call() {
                return prefs.getString("token", null);
            }
        });
        // The stored token must equal what register returns for the sender id passed here. The
        // version is compared with a fixed value.
        assertEquals(GoogleCloudMessaging.getInstance(app).register("000000000000"), token);
        assertEquals(223, prefs.getInt("APP_VERSION", 0));

        GoogleCloudMessaging.getInstance(app).unregister(); // a new registration would get a new id
        LaunchApp.start(new Intent(app, MainActivity.class));
        // After a second start and 300 ms, the token must be unchanged. With a token already
        // stored, no new registration replaced it.
        Thread.sleep(300);
        assertEquals(token, prefs.getString("token", null));
    }

    @Test
    public void locationServiceStartsAndStopsUpdatesAsTheSettingsSay() throws Exception {
        final LocationManager locations = (LocationManager) sdkContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // the device's network location is on
        runService(new Intent("com.valdedex.mobileconnect.START_UPDATES").setClass(app, LocationService.class));
        // r1connect.properties: network only (enable_gps=false), every 600 s or 100 m
        LocationRequest request = await(new Callable<LocationRequest>() {
            @Override
            public LocationRequest call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the SDK starts them 3 s later
                List<LocationRequest> requests = shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER);
                return requests.isEmpty() ? null : requests.get(0);
            }
        });
        // 600 s is 600000 ms, with a 100 m minimum distance, and no GPS request may exist.
        assertEquals(600000L, request.getIntervalMillis());
        assertEquals(100f, request.getMinUpdateDistanceMeters(), 0f);
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // STOP_SERVICE must remove the network request and have the service stop itself.
        LocationService service = runService(new Intent("com.valdedex.mobileconnect.STOP_SERVICE").setClass(app, LocationService.class));
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stoppingUpdatesWhileTheNetworkRequestWaitsLeavesNoneRunning() throws Exception {
        final LocationManager locations = (LocationManager) sdkContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The finally block turns this back off, so later tests start with GPS disabled.
        LocationPreferences.getInstance(app).setGpsEnabled(true); // as enable_gps=true would
        try {
            runService(new Intent("com.valdedex.mobileconnect.START_UPDATES").setClass(app, LocationService.class));
            // The poll waits until the GPS request exists before stopping.
            await(new Callable<Object>() {
                @Override
                public Object call() {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    return shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty() ? null : "gps";
                }
            });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the SDK may start them twice
            // the network request follows 10 s after GPS; the user turns location off before
            runService(new Intent("com.valdedex.mobileconnect.STOP_SERVICE").setClass(app, LocationService.class));
            // Eleven seconds of looper time passes the 10 s delay of the network request. The
            // SDK's handler, read by reflection from R1Push, may run on its own looper, so that
            // looper is idled too before checking that no request of either kind remains.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            android.os.Handler handler = field(R1Push.getInstance(app), "handler");
            shadowOf(handler.getLooper()).idle();
            assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
            assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        } finally {
            LocationPreferences.getInstance(app).setGpsEnabled(false);
        }
    }

    /** GCM delivers a message to the app; returns the notification it posted, or null. */
    private Notification receive(Intent message) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count taken before sending decides whether a notification was added. The broadcast
        // carries the GCM receive action, is limited to the app's package and category, and
        // requires the app's C2D_MESSAGE permission.
        int before = shadowOf(manager).getAllNotifications().size();
        message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName());
        app.sendOrderedBroadcast(message, app.getPackageName() + ".permission.C2D_MESSAGE");
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.size() > before ? all.get(all.size() - 1) : null;
    }

    /** The services the app started, run as the system would. */
    private void runStartedServices() {
        // The loop drains the started-service record until it is empty, including services that
        // runService itself starts along the way.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) runService(intent);
    }

    @SuppressWarnings("unchecked")
    private <T extends android.app.Service> T runService(Intent intent) {
        // Two kinds are handled. R1ConnectService runs as an IntentService through create,
        // handleIntent and destroy. Every other intent is built as a LocationService, given
        // startCommand with flags 0 and start id 1, and left running.
        if (R1ConnectService.class.getName().equals(intent.getComponent().getClassName())) {
            return (T) Robolectric.buildIntentService(R1ConnectService.class, intent).create().handleIntent().destroy().get();
        }
        return (T) Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
    }

    /** The SDK keeps the first application context of the process. */
    private Context sdkContext() {
        return R1Push.getInstance(app).getAppContext();
    }

    /** GET from the device registry with the app's credentials; null when it has nothing. */
    private JSONObject registry(String path) throws Exception {
        // A Basic Authorization header is built from username:secret, Base64 encoded from UTF-8.
        // Any status other than 200 gives null, which the polling callers treat as "not yet".
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("r1connect.server.url") + path).openConnection();
        String credentials = R1PushConfig.getInstance(app).getUsername() + ":" + R1PushConfig.getInstance(app).getSecret();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        if (connection.getResponseCode() != 200) return null;
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static <T> T await(Callable<T> condition) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 seconds plus the time of each call. An exception
        // thrown by the condition ends the wait at once.
        for (int i = 0; i < 100; i++) {
            T value = condition.call();
            if (value != null) return value;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        // setAccessible lets a private field be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
