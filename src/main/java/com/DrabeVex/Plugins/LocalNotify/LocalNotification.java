package com.DrabeVex.Plugins.LocalNotify;

import android.app.Activity;

import org.apache.cordova.CordovaPlugin;

/**
 * The LocalNotification plugin, loaded at start from config.xml. GeofencingReceiver reaches the
 * running activity through getInstance().ctx.
 */
public class LocalNotification extends CordovaPlugin {
    private static LocalNotification instance;

    public Activity ctx;

    public static LocalNotification getInstance() {
        return instance;
    }

    @Override
    protected void pluginInitialize() {
        ctx = cordova.getActivity();
        instance = this;
    }
}
