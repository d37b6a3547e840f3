/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.PluginResult: a status, a message (JSON text
 * for arrays and objects) and whether the page's callback stays open.
 */
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    public enum Status {
        /**
         * Cordova's Status has more values, such as JSON_EXCEPTION and IO_EXCEPTION.
         */
        NO_RESULT, OK, INVALID_ACTION, ERROR
    }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, message.toString());
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
