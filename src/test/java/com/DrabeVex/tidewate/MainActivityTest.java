package com.DrabeVex.tidewate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;

import com.DrabeVex.Plugins.LocalNotify.LocalNotification;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchStartsCordovaWithTheEventInterfaceAndTheLocalNotificationPlugin() {
        MainActivity activity = launch();

        assertTrue(MainActivity.webview instanceof SystemWebView);
        assertSame(activity, shadowOf(MainActivity.webview).getJavascriptInterface("Event"));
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
            assertEquals(names[i], ids[i], res.getIdentifier("com.DrabeVex.tidewate:" + names[i], null, null));
        }
    }
}
