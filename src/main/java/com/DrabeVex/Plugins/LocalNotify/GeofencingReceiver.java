package com.DrabeVex.Plugins.LocalNotify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingReceiver extends ReceiveGeofenceTransitionIntentService {
  
  // this is called shortly following receipt of a geofence entry event
  @Override
  protected void onEnteredGeofences(String[] geofenceIds, Intent intent) {
      Log.d(GeofencingReceiver.class.getName(), "onEnter");
      for (String id : geofenceIds) {
          try {
              this.displayNotification(id, intent);
          } catch (JSONException e) {
              e.printStackTrace();
          }
      }
  }

  // this is called shortly following receipt of a geofence exit event
  @Override
  protected void onExitedGeofences(String[] geofenceIds, Intent intent) {
      Log.d(GeofencingReceiver.class.getName(), "onExit");
      for (String id : geofenceIds) {
          try {
              this.displayNotification(id, intent);
          } catch (JSONException e) {
              e.printStackTrace();
          }
      }
  }

  public void displayNotification(String id, Intent intent) throws JSONException {
      SharedPreferences settings = getSharedPreferences(
          "GeofenceData", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      // Whole seconds, the same unit as the stored "last" and "interval" values.
      long now_obj = System.currentTimeMillis() / 1000L;
      String msg = null, file_id = null;

      Bundle bndl_obj = intent.getExtras();
      // Without extras, msg and file_id stay null and a notification is still posted, with no
      // throttling and nothing saved.
      if(bndl_obj != null && bndl_obj.containsKey("geofenceMessages")) {
          // grab stored geofence data
          JSONObject msgs = new JSONObject(bndl_obj.getString("geofenceMessages"));
          // Throws JSONException if this geofence id has no entry, so nothing is shown for it and
          // the caller moves on to the next id.
          JSONObject geo_msg_obj = msgs.getJSONObject(id);
          file_id = geo_msg_obj.getString("id");
          // If nothing is stored yet, the default is interval 86400 s (one day) and last 0, so the
          // first event for a geofence always gets past the interval check.
          JSONObject geofence_data_obj = new JSONObject(settings.getString("geofence_"+file_id, "{\"id\":\""+file_id+"\",\"message\":\"\",\"interval\":\"86400\",\"last\":\"0\"}"));

          msg = geofence_data_obj.getString("message");

          // skip if the last notification for this geofence is within the interval
          long interval = Long.parseLong(geofence_data_obj.getString("interval"), 10);
          long last = Long.parseLong(geofence_data_obj.getString("last"), 10);
          // Returns before saving or posting anything. Example: last=1000, interval=86400,
          // now=50000 gives 49000 < 86400, so this event is dropped.
          if(now_obj-last < interval) return;

          // record the time of this notification
          geofence_data_obj.put("last", now_obj);
          editor.putString("geofence_"+file_id, geofence_data_obj.toString());
          // apply() writes in the background but updates the in-memory prefs at once, so a second
          // event right after this one already sees the new "last".
          editor.apply();

          // store these back in the intent extras
          bndl_obj.putString("geofenceMessages", msgs.toString());
          bndl_obj.putString("geofenceId", file_id);

          // Reflection lets ctx be any activity class. Any failure, such as the method being
          // absent, is ignored so the notification is still posted.
          try {
              // set MainActivity geofence action and payload and fire the
              // JS handler if user is in app
              Method method = LocalNotification.getInstance().ctx.getClass().getDeclaredMethod("geofenceNotifyUser", String.class);
              method.invoke(LocalNotification.getInstance().ctx, file_id);
          } catch(Exception e) {
          }
      }

      // set notification action to open the app
      Intent notificationIntent = new Intent(this, LocalNotification.getInstance().ctx.getClass());
      // With SINGLE_TOP, a running top instance gets these extras through onNewIntent instead of
      // being recreated.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      notificationIntent.setAction(Intent.ACTION_MAIN);
      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // geofence data so we can pass to native event handler on app open
      notificationIntent.putExtra("geofenceMessage", msg);
      notificationIntent.putExtra("geofenceId", file_id);

      // get app name, icon, and set notification options
      ApplicationInfo app_info = getApplicationContext().getApplicationInfo();
      String app_name = getApplicationContext().getString(app_info.labelRes);
      Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      // create the notification
      NotificationCompat.Builder b = new NotificationCompat.Builder(this)
          .setSmallIcon(app_info.icon)
          .setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 })
          .setContentTitle(app_name)
          .setContentText(msg)
          .setSound(sound)
          .setAutoCancel(true);

      // The id must parse as an int. It serves as both the request code and the notification id,
      // so a later event for the same geofence replaces the earlier one.
      b.setContentIntent(PendingIntent.getActivity(this, Integer.parseInt(id), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
      // get NotificationManager and fire notification
      NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(Integer.parseInt(id), b.build());
  }
  
  @Override
  protected void onError(int i) {
      Log.e(GeofencingReceiver.class.getName(), "Error: " + i);
  }
}
