/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.CordovaInterface: what the host gives a
 * plug-in. sendPluginResult is the host's end of Plugin.success and Plugin.error.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

    Activity getActivity();

    /** Starts the activity and hands its result to the plug-in's onActivityResult. */
    void startActivityForResult(Plugin command, Intent intent, int requestCode);

    void sendPluginResult(PluginResult result, String callbackId);
}
