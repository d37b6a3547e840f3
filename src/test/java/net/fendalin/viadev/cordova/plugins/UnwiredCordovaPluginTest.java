/*
 * Tests the plug-in's version, settings, messaging, polling and alert actions under Robolectric by
 * calling them by name through a Page. Results are checked against default shared preferences,
 * against the messaging server's in-memory devices and message statuses, and against Robolectric's
 * shadows of the alarm and notification services. A device is registered with Servers.register
 * before any call that needs server credentials. Polling is tested by starting
 * KinitaMessengerService directly and waiting until it stops itself.
 */
package net.fendalin.viadev.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import net.fendalin.viadev.android.service.KinitaMessengerService;
import net.fendalin.viadev.android.utility.PushNotificationUtils;
import net.fendalin.viadev.android.webservice.Servers;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.MessagingServer;
import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class UnwiredCordovaPluginTest {

    private final MessagingServer server = Servers.start();
    private final Page page = new Page();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page.activity);
    /**
     * Robolectric's shadow of the alarm service records scheduled alarms, so tests can inspect
     * them and fire them.
     */
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));

    private List<Notification> notifications() {
        // The shadow is read on each call, so the list holds every notification posted so far.
        return shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static String text(Notification notification) {
        // Reads the body text of the notification; a notification without one fails the test with
        // a NullPointerException.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String queueMessage(String deviceId) throws Exception {
        // Queues a message for the device on the server and returns the id the server gave it, so
        // a test can ask for that message's status later.
        return server.queue(deviceId, new JSONObject("{subject: 'Hi', content: 'There'}")).getString("messageId");
    }

    @Test
    public void getVersionAnswersTheVersion() throws Exception {
        PluginResult result = page.call("GetVersion", "[]");
        assertEquals(Status.OK, result.getStatus());
        JSONObject version = new JSONObject(result.getMessage());
        assertEquals("12.xx", version.getString("clientVersion"));
        assertEquals("4.0", version.getString("apiVersion"));
        assertEquals("net.fendalin.viadev", version.getString("bundleId"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // Action names are matched case-sensitively: getVersion is not GetVersion, so it gives
        // INVALID_ACTION rather than an error.
        assertEquals(Status.INVALID_ACTION, page.call("getVersion", "[]").getStatus());
    }

    @Test
    public void updateSettingsStoresTheSettingsOrAnswersError() throws Exception {
        // Registering first gives the device the guid and password that the server's settings call
        // requires.
        Servers.register(page.activity);
        server.setSettings("YOUR_APPLICATION_ID", new JSONObject("{greeting: {text: 'Hello'}}"));
        assertEquals(Status.OK, page.call("UpdateSettings", "[]").getStatus());
        // Nested settings are stored flattened under dotted keys: {greeting: {text: 'Hello'}}
        // becomes the preference greeting.text = Hello.
        assertEquals("Hello", prefs.getString("greeting.text", null));

        // With a wrong stored password the server's credential check fails and it answers 401, so
        // the same action now gives ERROR.
        prefs.edit().putString("password", "wrong").commit();
        assertEquals(Status.ERROR, page.call("UpdateSettings", "[]").getStatus());
    }

    @Test
    public void enableAndDisableMessagingTellTheServer() throws Exception {
        String deviceId = Servers.register(page.activity);
        // A stale registration id is stored first, to show that enabling messaging resets it to an
        // empty string.
        prefs.edit().putString("registration_id", "stale").commit();

        PluginResult result = page.call("EnableMessaging", "[]");
        assertEquals(Status.OK, result.getStatus());
        // EnableMessaging answers the guid the device got when it registered.
        assertEquals(deviceId, result.getMessage());
        assertTrue(prefs.getBoolean("messenging_enabled", false));
        assertEquals("", PushNotificationUtils.getRegistrationId(page.activity));
        assertTrue(server.devices.get(deviceId).getBoolean("enabled"));
        // Enabling also schedules a repeating alarm whose PendingIntent starts
        // KinitaMessengerService.
        ShadowAlarmManager.ScheduledAlarm polling = alarms.getNextScheduledAlarm();
        assertTrue(polling.getIntervalMs() > 0);
        assertEquals(KinitaMessengerService.class.getName(),
                shadowOf(polling.operation).getSavedIntent().getComponent().getClassName());

        assertEquals(Status.OK, page.call("DisableMessaging", "[]").getStatus());
        assertFalse(prefs.getBoolean("messenging_enabled", true));
        assertFalse(server.devices.get(deviceId).getBoolean("enabled"));
    }

    @Test
    public void refreshMessagesStoresThemAndNotifiesOnlyWhenAnyArrived() throws Exception {
        String deviceId = Servers.register(page.activity);
        assertEquals(Status.OK, page.call("RefreshMessages", "[]").getStatus());
        // With nothing queued, refreshing still answers OK but posts no notification.
        assertTrue(notifications().isEmpty());

        queueMessage(deviceId);
        queueMessage(deviceId);
        page.call("RefreshMessages", "[]");
        // Two queued messages give one notification that counts both, not one notification each.
        assertEquals(1, notifications().size());
        assertEquals("New messages: 2", text(notifications().get(0)));
    }

    @Test
    public void pollingFetchesOnlyWhileMessagingIsEnabled() throws Exception {
        String deviceId = Servers.register(page.activity);
        String messageId = queueMessage(deviceId);
        // The same queued message is used for both passes, so the enabled pass, which runs second,
        // is the only one that can fetch it.
        for (boolean enabled : new boolean[] { false, true }) {
            prefs.edit().putBoolean("messenging_enabled", enabled).commit();
            ServiceController<KinitaMessengerService> service =
                    Robolectric.buildService(KinitaMessengerService.class).create().startCommand(0, 1);
            // The service may stop itself only after startCommand returns, so the test waits up to
            // 100 polls of 50 ms, about five seconds.
            for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                Thread.sleep(50);
            }
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            // While disabled, the message stays SENT. While enabled, it is fetched, and the server
            // marks each SENT message it returns as DELIVERED.
            assertEquals(enabled ? "DELIVERED" : "SENT", server.status(messageId));
            assertEquals(enabled ? 1 : 0, notifications().size());
        }
    }

    @Test
    public void displayAlertNotifiesWithTheMessageWhenItsAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        // delay is in seconds: 30 must put the trigger 30000 ms after the call, within the clock
        // readings taken before and after it.
        assertEquals(Status.OK, page.call("DisplayAlert", "[{delay: 30, message: 'Time to go'}]").getStatus());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC_WAKEUP means the trigger is wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 30000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30000);
        assertTrue(notifications().isEmpty());

        // Firing the alarm sends its PendingIntent; Page.idle is called before the notification is
        // read.
        alarms.fireAlarm(alarm);
        Page.idle();
        assertEquals("Time to go", text(notifications().get(0)));

        // A message with no delay must answer ERROR.
        assertEquals(Status.ERROR, page.call("DisplayAlert", "[{message: 'No delay'}]").getStatus());
    }
}
