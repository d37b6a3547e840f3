/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.Plugin, which no registry serves: only the
 * members that this project calls. The host (the page's side) sets the CordovaInterface and
 * receives what success and error hand on.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.json.JSONArray;

public abstract class Plugin {

    public CordovaInterface cordova;

    /** The older name of the same CordovaInterface. */
    public CordovaInterface ctx;

    public void setContext(CordovaInterface cordova) {
        this.cordova = cordova;
        this.ctx = cordova;
    }

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void success(PluginResult pluginResult, String callbackId) {
        this.cordova.sendPluginResult(pluginResult, callbackId);
    }

    public void error(PluginResult pluginResult, String callbackId) {
        this.cordova.sendPluginResult(pluginResult, callbackId);
    }
}
