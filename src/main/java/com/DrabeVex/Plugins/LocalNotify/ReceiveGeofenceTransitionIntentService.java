/*
 * Turns each geofence intent from Play services into a single subclass callback. An event with an
 * error yields just its error code. Otherwise the triggering geofences' request ids go to the
 * subclass with the original intent, split by enter or exit.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Reads the geofence intent that Play services sends and hands its error, or the request ids of
 * the triggering geofences, to the subclass.
 */
public abstract class ReceiveGeofenceTransitionIntentService extends IntentService {

  public ReceiveGeofenceTransitionIntentService() {
      super("ReceiveGeofenceTransitionIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      GeofencingEvent event = GeofencingEvent.fromIntent(intent);
      if (event == null) return;
      if (event.hasError()) {
          onError(event.getErrorCode());
          return;
      }
      List<Geofence> geofences = event.getTriggeringGeofences();
      // ids keeps the order of getTriggeringGeofences, so index i in both refers to the same
      // geofence.
      String[] ids = new String[geofences.size()];
      for (int i = 0; i < ids.length; i++) {
          ids[i] = geofences.get(i).getRequestId();
      }
      // Only enter and exit reach the subclass. Any other transition is dropped after the ids are
      // built.
      int transition = event.getGeofenceTransition();
      if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
          onEnteredGeofences(ids, intent);
      } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
          onExitedGeofences(ids, intent);
      }
  }

  protected abstract void onEnteredGeofences(String[] geofenceIds, Intent intent);

  protected abstract void onExitedGeofences(String[] geofenceIds, Intent intent);

  protected abstract void onError(int errorCode);
}
