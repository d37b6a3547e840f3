/*
 * Stand-in for Cordova 2.x's org.apache.cordova.api.LOG: writes to android.util.Log.
 */
package org.apache.cordova.api;

import android.util.Log;

public class LOG {

    public static void d(String tag, String message) {
        // Always logs, where Cordova's first checks its LOGLEVEL.
        Log.d(tag, message);
    }
}
