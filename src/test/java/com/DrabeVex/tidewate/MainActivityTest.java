/*
 * Drives MainActivity under Robolectric and checks what it sends outward. This covers Cordova
 * setup and resources at launch, events pushed to the page through the Cordova bridge, and
 * messages posted to the plugin manager for the JS plugin. openPage and nativeEvent are shared
 * with GeofencingReceiverTest. openPage reaches the bridge through the LocalNotification instance,
 * so an activity must already be launched. JsPlugin records plugin-manager messages, so tests can
 * compare what is queued before setRunJsPluginLoaded with what is posted after it.
 */
package com.DrabeVex.tidewate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.DrabeVex.Plugins.LocalNotify.LocalNotification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the activity is in the
        // foreground when a test begins.
        return Robolectric.buildActivity(MainActivity.class, intent.addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Opens the page's end of the Cordova bridge as cordova.js does; the callable reads what reached the page since. */
    public static Callable<String> openPage() {
        CordovaBridge bridge = ReflectionHelpers.getField(LocalNotification.getInstance().webView.getEngine(), "bridge");
        // The gap_init prompt returns the bridge secret that every later retrieval must present.
        int secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
        // Each call drains the messages queued since the last one; Objects.toString turns a null
        // result into an empty string.
        return () -> Objects.toString(bridge.jsRetrieveJsMessages(secret, false), "");
    }

    /** The native event as the page receives it, escaped inside app_pendingActions.push('...'). */
    public static String nativeEvent(String type, boolean isLaunch, String payload) {
        String json = "{\"action_type\":\"" + type + "\",\"is_launch\":" + isLaunch + ",\"payload\":" + payload + "}";
        // Quotes get backslashes because the page receives the call inside a single-quoted string.
        // For example, standard, false, {} gives
        // handleAction({\"action_type\":\"standard\",\"is_launch\":false,\"payload\":{}}).
        return "handleAction(" + json.replace("\"", "\\\"") + ")";
    }

    /** Records what MainActivity posts to the plugin manager for the JS plugin, as "id data". */
    static class JsPlugin extends CordovaPlugin {
        final List<String> messages = new ArrayList<>();

        static JsPlugin add() {
            JsPlugin plugin = new JsPlugin();
            LocalNotification.getInstance().webView.getPluginManager().addService(new PluginEntry("JsPlugin", plugin));
            return plugin;
        }

        @Override
        public Object onMessage(String id, Object data) {
            // Only ids starting with setJs or ending in JsApp are kept, so unrelated
            // plugin-manager messages are not recorded.
            if (id.startsWith("setJs") || id.endsWith("JsApp")) messages.add(id + " " + data);
            return null;
        }
    }

    @Test
    public void launchStartsCordovaWithTheEventInterfaceAndTheLocalNotificationPlugin() throws Exception {
        MainActivity activity = launch();

        assertTrue(MainActivity.webview instanceof SystemWebView);
        assertSame(activity, shadowOf(MainActivity.webview).getJavascriptInterface("Event"));
        // A WebView lets the page call only @JavascriptInterface methods (target SDK 17 and later).
        assertTrue(MainActivity.class.getMethod("sendJson", String.class).isAnnotationPresent(JavascriptInterface.class));
        assertEquals(100, MainActivity.webview.getSettings().getTextZoom());
        assertEquals("https://localhost/index.html", shadowOf(MainActivity.webview).getLastLoadedUrl());
        assertSame(activity, LocalNotification.getInstance().ctx);

        Resources res = activity.getResources();
        assertEquals("Tidewate", res.getString(R.string.app_name));
        String[] names = {"color/cdv_splashscreen_background", "drawable/ic_cdv_splashscreen",
            "mipmap/ic_launcher", "string/app_name", "style/Theme.App.SplashScreen", "xml/config"};
        int[] ids = {R.color.cdv_splashscreen_background, R.drawable.ic_cdv_splashscreen,
            R.mipmap.ic_launcher, R.string.app_name, R.style.Theme_App_SplashScreen, R.xml.config};
        for (int i = 0; i < ids.length; i++) {
            // Each R constant must resolve by its resource name in the app package, so a renamed
            // or missing resource fails here.
            assertEquals(names[i], ids[i], res.getIdentifier("com.DrabeVex.tidewate:" + names[i], null, null));
        }
    }

    @Test
    public void linkEventIsQueuedUntilTheJsPluginLoadsThenPostedDirectly() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tidewate:a")));
        // Added after launch, so the tidewate:a link from the launch intent has had to wait in a
        // queue.
        JsPlugin plugin = JsPlugin.add();
        assertEquals(List.of(), plugin.messages);

        // Loading hands over both queues, the empty JS queue and the queued link event, before
        // tidewate:b is posted directly through sendJsonToJsApp.
        controller.get().setRunJsPluginLoaded();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tidewate:b")));

        String event = "{\"id\":\"AndroidApp\",\"event\":\"url.open\",\"data\":{\"url\":\"tidewate:%s\"}}";
        assertEquals(List.of("setJsQueue []", "setJsonQueue [" + String.format(event, "a") + "]",
            "sendJsonToJsApp " + String.format(event, "b")), plugin.messages);
    }

    @Test
    public void geofenceNotificationOpenSendsItsRegionOnceThenStandardAgain() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        Callable<String> page = openPage();

        // An open from a geofence notification carries geofenceId and geofenceMessage; the page
        // should get a launch event naming region g7.
        controller.newIntent(new Intent().putExtra("geofenceMessage", "Low tide").putExtra("geofenceId", "g7"));
        // A later plain intent must fall back to a standard launch event, after the geofence one,
        // so the region is sent only once.
        controller.newIntent(new Intent());

        String sent = page.call();
        int geofence = sent.indexOf(nativeEvent("geofence_notification", true, "{\"notification_region_id\":\"g7\"}"));
        assertTrue(sent, geofence >= 0);
        assertTrue(sent, sent.indexOf(nativeEvent("standard", true, "{}")) > geofence);
    }

    @Test
    public void geofenceNotifyUserSendsAtOnceInTheForegroundAndHoldsItInTheBackground() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        Callable<String> page = openPage();

        controller.get().geofenceNotifyUser("g1");
        // In the foreground the event goes out at once with is_launch false.
        assertTrue(page.call().contains(nativeEvent("geofence_notification", false, "{\"notification_region_id\":\"g1\"}")));

        controller.pause().stop();
        controller.get().geofenceNotifyUser("g2");
        // After stop nothing reaches the page; the g2 event is held.
        assertEquals("", page.call());

        controller.newIntent(new Intent());
        // The next intent delivers the held event as a launch event.
        assertTrue(page.call().contains(nativeEvent("geofence_notification", true, "{\"notification_region_id\":\"g2\"}")));
    }

    @Test
    public void jsPluginQueuesAreHandedOverOnceThenMessagesArePostedDirectly() throws Exception {
        MainActivity activity = launch();
        JsPlugin plugin = JsPlugin.add();

        activity.sendJavascriptObject(new JSONObject("{\"js\":1}"));
        activity.sendJson("{\"a\":1}");
        // Strings that do not parse are dropped. sendJsonObject below queues its object unwrapped,
        // unlike sendJson, which wraps data in the AndroidApp event.
        activity.sendJson("not json");
        activity.sendJsonObject(new JSONObject("{\"b\":2}"));
        assertEquals(List.of(), plugin.messages);

        activity.setRunJsPluginLoaded();
        // A second load call must not hand the queues over again; the expected list holds one
        // setJsQueue and one setJsonQueue.
        activity.setRunJsPluginLoaded();
        activity.sendJavascriptObject(new JSONObject("{\"js\":2}"));
        activity.sendJson("{\"c\":3}");
        // Malformed JSON is dropped after loading as well.
        activity.sendJson("{");

        String json = "{\"id\":\"AndroidApp\",\"event\":\"sendJson\",\"data\":";
        assertEquals(List.of("setJsQueue [{\"js\":1}]", "setJsonQueue [" + json + "{\"a\":1}}, {\"b\":2}]",
            "runJavascriptInJsApp {\"js\":2}", "sendJsonToJsApp " + json + "{\"c\":3}}"), plugin.messages);
    }

    @Test
    public void notifyUserPushesTheEscapedAlertToPendingActions() throws Exception {
        MainActivity activity = launch();
        Callable<String> page = openPage();

        activity.notifyUser("it's \"high\" \\");

        // The text is escaped twice: once inside the alert's JS string and again inside the
        // single-quoted push. So the apostrophe becomes \' and the single backslash becomes four
        // backslashes.
        assertTrue(page.call().contains(
            "app_pendingActions.push('window.plugins.LocalNotification.alert(\\\"it\\'s \\\\\\\"high\\\\\\\" \\\\\\\\\\\")');"));
    }

    @Test
    public void getJsonForExtrasReturnsExtrasAndStopsAtABadValue() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("extras", "{\"a\":1}");
        assertEquals(1, MainActivity.getJsonForExtras(map).getInt("a"));

        // LinkedHashMap fixes iteration order, so the bad entry is read before extras.
        Map<String, String> bad = new LinkedHashMap<>();
        bad.put("bad", "not json");
        bad.put("extras", "{\"a\":1}");
        // One unparseable value met before extras yields an empty object rather than the extras.
        assertEquals(0, MainActivity.getJsonForExtras(bad).length());
        // An empty map also gives an empty object, not null.
        assertEquals(0, MainActivity.getJsonForExtras(Map.of()).length());
    }

    @Test
    public void bundle2stringListsEachKey() {
        Bundle bundle = new Bundle();
        bundle.putString("geofenceId", "g7");
        // Each key is written as "key => value; " between "Bundle{ " and "}Bundle", and a null
        // bundle gives null.
        assertEquals("Bundle{ geofenceId => g7; }Bundle", MainActivity.bundle2string(bundle));
        assertNull(MainActivity.bundle2string(null));
    }
}
