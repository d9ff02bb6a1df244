/*
 * Connects a Cordova web page to native launch, notification and geofence events through static
 * state shared by every instance. A pending native action (type, launch flag, payload) is set from
 * the launch intent, from onNewIntent or from geofenceNotifyUser, which the geofence receiver
 * calls by reflection. sendFrameworkNativeEvent pushes that action into the page's pending-action
 * list and then resets it. JSON events and scripts go through the plugin manager once
 * setRunJsPluginLoaded has run; until then they wait in two queues that the call hands over and
 * then drops.
 */
package com.DrabeVex.tidewate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    /**
     * Holds the most recently constructed activity, because the constructor overwrites it each
     * time.
     */
    private static MainActivity instance; 
    
    public static MainActivity getInstance() {
      return MainActivity.instance;
    }
    
    public MainActivity() {
      MainActivity.instance = this; 
    }
    
    public static String launch_notification;
    public static String launch_type; 
    /**
     * The pending native action, read and then reset to "standard", true and an empty object by
     * sendFrameworkNativeEvent.
     */
    public static boolean native_action_is_launch = true;
    // standard or geofence_notification
    public static String native_action_type = "standard";
    public static JSONObject native_action_payload = new JSONObject();
    public static boolean isInForeground = false; 
    public static WebView webview = null; 
    
    /**
     * The queues are non-null only between onCreate and the first setRunJsPluginLoaded call. The
     * send methods check runJsPluginLoaded first, so they never add to a queue after it has been
     * set to null.
     */
    public static boolean runJsPluginLoaded; 
  	public static ArrayList<JSONObject> jsQueue = null; 
  	public static ArrayList<JSONObject> jsonQueue = null; 
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      // These are reset before anything else so that each new creation starts with empty queues
      // and waits for the plugin to announce itself again.
      runJsPluginLoaded = false;
  		jsQueue = new ArrayList<JSONObject>();
  		jsonQueue = new ArrayList<JSONObject>();
        super.onCreate(savedInstanceState);
        this.isInForeground = true; 
        
        super.init();
        this.webview = (WebView)super.appView.getEngine().getView();
        this.webview.addJavascriptInterface(this, "Event");
        this.webview.getSettings().setTextZoom(100);
        loadUrl(launchUrl);
        
        // The page's action list is cleared before processIntentData pushes the action for this
        // launch.
        this.sendJavascript("app_pendingActions=[];");
        native_action_type = "standard";
        native_action_is_launch = true;
        native_action_payload = new JSONObject();
        
        // in case this is started from a notification, we want to handle the data
        // passed
        Intent intent = getIntent();
        if (intent != null){
            this.setIntent(intent);
            processIntentData();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // An intent that reaches a running activity, such as a tapped notification, still counts
        // as a launch. setIntent is needed because processIntentData reads getIntent rather than
        // taking a parameter.
        native_action_is_launch = true;
        super.onNewIntent(intent);
        this.setIntent(intent);
        processIntentData();
    }
    
    private void processIntentData() {
        Intent intent = getIntent();
        // extract the extra-data in the notification
        Bundle pushExtras = intent.getExtras();
        // Only notification intents built by the geofence receiver carry "geofenceMessage". Their
        // "geofenceId" becomes the payload's region id.
        if(pushExtras != null && pushExtras.containsKey("geofenceMessage")) {
            native_action_type = "geofence_notification";
            JSONObject ext_map = new JSONObject();
            try {
                ext_map.put("notification_region_id", pushExtras.getString("geofenceId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            native_action_payload = ext_map;
        }

        Uri uri = intent.getData();
        // This is sent for every intent, so a plain launch reports the "standard" action. A
        // url.open event follows only when the intent carries a data URI.
        sendFrameworkNativeEvent();
        if (uri == null){
            return;
        }
        JSONObject event_data = new JSONObject();
        JSONObject data_send = new JSONObject();
        try {
            data_send.put("url", uri.toString());
            event_data.put("id", "AndroidApp");
            event_data.put("event", "url.open");
            event_data.put("data", data_send);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v("MainActivity", "JSON exception!");
            Log.v("MainActivity", e.getMessage());
            return;
        }
        sendJsonObject(event_data);
    }
    
    /**
     * Debug string builder. For example, a bundle with key "a" holding 1 gives "Bundle{ a => 1;
     * }Bundle", and null gives null.
     */
    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }
    
    public void notifyUser(String string)
    {
        // JSONObject.quote makes a JSON string literal. jsStringContent escapes the whole call
        // again so that it fits inside the single-quoted push argument below.
        String text = jsStringContent("window.plugins.LocalNotification.alert(" + JSONObject.quote(String.valueOf(string)) + ")");
        this.sendJavascript("app_pendingActions.push('"+text+"');");
        this.sendJavascript("processAppPendingActions();");
    }
    
    /**
     * If the app is in the foreground, the action is sent now with is_launch false. Otherwise it
     * stays pending until sendFrameworkNativeEvent next runs, for example from processIntentData
     * when the notification is tapped.
     */
    public void geofenceNotifyUser(String file_id) {
        native_action_type = "geofence_notification";
        JSONObject ext_map = new JSONObject();
        try {
            ext_map.put("notification_region_id", file_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        native_action_payload = ext_map;

        if(this.isInForeground) {
            native_action_is_launch = false;
            sendFrameworkNativeEvent();
        }
    }

    /**
     * The foreground flag is set true in onStart, onResume and onRestart, and false in onPause and
     * onStop, so a paused activity counts as background.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	this.isInForeground = true; 
    }    
    
    @Override 
    public void onStart() {
      super.onStart();  // Always call the superclass method first
      this.isInForeground = true; 
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	this.isInForeground = false; 
    }
    
    @Override
    public void onRestart() {
     this.isInForeground = true; 
     super.onRestart();
    }
    
    @Override
    public void onStop() {
        super.onStop();  // Always call the superclass method first
        this.isInForeground = false; 
    }
	
	/**
	 * Sets the "plugin class has loaded" var and hands over the queued messages
	 */
	public void setRunJsPluginLoaded(){
		// A second call returns here, before the queues, which are null by then, would be posted.
		if(runJsPluginLoaded) return;
		runJsPluginLoaded = true;
    	appView.getPluginManager().postMessage("setJsQueue", MainActivity.jsQueue);
    	appView.getPluginManager().postMessage("setJsonQueue", MainActivity.jsonQueue);
    	MainActivity.jsQueue = null;
    	MainActivity.jsonQueue = null;
	}
	
  /**
   * Each map value is parsed as a JSON object, and only the "extras" entry is returned. For
   * example, {"extras": "{\"a\":1}"} gives {"a":1}. A parse failure stops parsing of the remaining
   * keys, and if "extras" is missing an empty object is returned.
   */
  public static JSONObject getJsonForExtras(Map<String, String> map){
      JSONObject dict_for_JSON = new JSONObject();
      try {
          for (String key : map.keySet()) {
              dict_for_JSON.put(key, new JSONObject( map.get(key) ));
          }
      } catch (JSONException e) {
          Log.e(TAG, e.getMessage());
      }
      try{
          return (JSONObject)dict_for_JSON.get("extras");
      } catch (JSONException e){
          e.printStackTrace();
      }
      return new JSONObject();
  }

  /**
   * Sends the current native action (type, launch flag and payload) to the
   * JS app and resets it to the standard action
   */
  public void sendFrameworkNativeEvent() {
      JSONObject json = new JSONObject();
      try {
          json.put("action_type", native_action_type);
      } catch (JSONException e) {
          e.printStackTrace();
      }
      try {
          json.put("is_launch", native_action_is_launch);
      } catch (JSONException e) {
          e.printStackTrace();
      }
      try {
          json.put("payload", native_action_payload);
      } catch (JSONException e) {
          e.printStackTrace();
      }

      // Reassigning app_pendingActions keeps only this action. If app_ready is not yet true, the
      // action stays in the list for the page to process later.
      this.sendJavascript("app_pendingActions=[]; app_pendingActions.push('" + jsStringContent("ai.LaunchAndNotificationHandler.handleAction("+json.toString()+");") + "');" + 
                          " if( typeof(app_ready) !== 'undefined' && app_ready === true ) { processAppPendingActions(); }");
  
      // Resetting here keeps one action from being reported twice. It also means an intent without
      // geofence extras falls back to "standard".
      native_action_type = "standard";
      native_action_is_launch = true;
      native_action_payload = new JSONObject();
  }

  /**
   * Escapes text so it can sit inside a single- or double-quoted JavaScript literal. For example,
   * it's becomes it\'s. U+2028 and U+2029 are escaped because they ended string literals in
   * JavaScript before ES2019.
   */
  private static String jsStringContent(String s) {
      StringBuilder sb = new StringBuilder(s.length() + 16);
      for (char c : s.toCharArray()) {
          switch (c) {
              case '\\': sb.append("\\\\"); break;
              case '\'': sb.append("\\'"); break;
              case '"': sb.append("\\\""); break;
              case '\n': sb.append("\\n"); break;
              case '\r': sb.append("\\r"); break;
              case '\u2028': sb.append("\\u2028"); break;
              case '\u2029': sb.append("\\u2029"); break;
              default: sb.append(c);
          }
      }
      return sb.toString();
  }

  /**
   * Sends some javascript to be run in the webview
   * @param  {string} javascript
   */
  
  public void sendJavascript(String javascript){
  	appView.sendJavascript(javascript);
  }
  
  /**
   * Before the plugin has loaded, this queues the object, and setRunJsPluginLoaded later hands it
   * over as part of "setJsQueue".
   */
  public void sendJavascriptObject(JSONObject js_obj){
  	if(runJsPluginLoaded){
  		appView.getPluginManager().postMessage("runJavascriptInJsApp", js_obj);
  	} else {
  		jsQueue.add(js_obj);
  	}
  }
  
  @JavascriptInterface
  public void sendJson(String json){
  	JSONObject event_data = new JSONObject();
  	try {
  		event_data.put("id", "AndroidApp");
  		event_data.put("event", "sendJson");
  		event_data.put("data", new JSONObject(json));
  	} catch (JSONException e) {
  		e.printStackTrace();
  		return;
  	}
  	if(runJsPluginLoaded){
  		appView.getPluginManager().postMessage("sendJsonToJsApp", event_data);
  	} else {
  		jsonQueue.add(event_data);
  	}
  }
  
  /**
   * Unlike sendJson, the object is forwarded as it is, without an id or event wrapper.
   */
  public void sendJsonObject(JSONObject json){
  	if(runJsPluginLoaded){
  		appView.getPluginManager().postMessage("sendJsonToJsApp", json);
  	} else {
  		jsonQueue.add(json);
  	}
  }
  
}
