package net.fendalin.viadev.android.webservice;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.io.IOException;

import net.fendalin.viadev.android.UwnNotifierApplication;

import org.json.JSONObject;

import stubs.MessagingServer;

/** The messaging server's stand-in, started once, and a device registered to it. */
public class Servers {

    public static MessagingServer start() {
        try {
            MessagingServer server = MessagingServer.start();
            // An empty settings object for the same application id UwnWebServiceTest uses, so
            // registration succeeds.
            server.setSettings("YOUR_APPLICATION_ID", new JSONObject());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the app's device and answers its id. */
    public static String register(Activity activity) {
        ((UwnNotifierApplication) activity.getApplication()).getWebService().registerDevice(activity);
        // null when registration stored no device id.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("device_id", null);
    }
}
