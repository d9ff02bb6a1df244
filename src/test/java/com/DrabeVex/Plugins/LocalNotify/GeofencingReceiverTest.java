/*
 * Runs GeofencingReceiver under Robolectric on intents shaped like those Play services delivers.
 * It then checks the notifications, stored state, log and page events that result. Each test first
 * launches MainActivity and opens the page bridge, so events forwarded to the app can be read
 * back. Each test also seeds one stored geofence, f1, with a one-hour interval. send and
 * transition build and run the intents. The tests then read the shadow notification manager, the
 * GeofenceData preferences and the page.
 */
package com.DrabeVex.Plugins.LocalNotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.DrabeVex.tidewate.MainActivity;
import com.DrabeVex.tidewate.MainActivityTest;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GeofencingReceiverTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Stored geofences live here under geofence_<id> as JSON holding id, message, interval and
     * last.
     */
    SharedPreferences prefs = context.getSharedPreferences("GeofenceData", Context.MODE_PRIVATE);
    ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    Callable<String> page;

    @Before
    public void startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        page = MainActivityTest.openPage();
        // last 0 means f1 has never notified, so the first transition in a test is not throttled.
        prefs.edit().putString("geofence_f1", "{\"id\":\"f1\",\"message\":\"Low tide\",\"interval\":\"3600\",\"last\":\"0\"}").apply();
    }

    /** Runs the declared GeofencingReceiver on the intent that Play services sends. */
    void send(Intent intent) {
        // Fails early if the manifest declares no service that resolves this intent.
        assertNotNull(context.getPackageManager().resolveService(intent, 0));
        GeofencingReceiver service = Robolectric.buildService(GeofencingReceiver.class, intent).create().startCommand(0, 1).get();
        // The IntentService queues the intent on its own looper; idling that looper runs
        // onHandleIntent before the assertions.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    /**
     * Marshals one geofence per id and adds the transition and geofence-list extras that
     * GeofencingEvent.fromIntent reads; geofenceMessages maps only id 1 to f1.
     */
    Intent transition(int type, String... ids) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : ids) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(1, 2, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(type).build()).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        return new Intent(context, GeofencingReceiver.class)
            .putExtra("com.google.android.location.intent.extra.transition", type)
            .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
            .putExtra("geofenceMessages", "{\"1\":{\"id\":\"f1\"}}");
    }

    @Test
    public void enterNotifiesListedGeofencesAndTellsTheApp() throws Exception {
        // Ids 1 and 2 both trigger, but only 1 is listed in geofenceMessages, so exactly one
        // notification, for f1, is expected.
        send(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1", "2"));

        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(1);
        assertEquals("Tidewate", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Low tide", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("f1", open.getStringExtra("geofenceId"));
        assertEquals("Low tide", open.getStringExtra("geofenceMessage"));
        long last = new JSONObject(prefs.getString("geofence_f1", null)).getLong("last");
        // last is stored in epoch seconds, so it must lie within a minute of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000L - last) < 60);
        assertTrue(page.call().contains(MainActivityTest.nativeEvent("geofence_notification", false, "{\"notification_region_id\":\"f1\"}")));
    }

    @Test
    public void transitionsWithinTheIntervalAreThrottled() throws Exception {
        send(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        // Clearing the shown notification makes the next count reflect only the second send.
        context.getSystemService(NotificationManager.class).cancelAll();
        send(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        assertEquals(0, notifications.size());

        JSONObject stored = new JSONObject(prefs.getString("geofence_f1", null));
        // Moving last back by the 3600-second interval leaves now minus last at least the
        // interval, so the exit below is no longer throttled.
        prefs.edit().putString("geofence_f1", stored.put("last", stored.getLong("last") - 3600).toString()).apply();
        send(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "1"));
        assertEquals(1, notifications.size());
    }

    @Test
    public void errorIsLoggedAndNotifiesNothing() {
        // An intent carrying only the error-code extra makes the event report an error, which
        // takes the onError path instead of notifying.
        send(new Intent(context, GeofencingReceiver.class).putExtra("gms_error_code", 1000));
        assertEquals(0, notifications.size());
        assertEquals("Error: 1000", ShadowLog.getLogsForTag(GeofencingReceiver.class.getName()).get(0).msg);
    }
}
