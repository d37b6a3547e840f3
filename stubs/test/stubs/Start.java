/*
 * The start: the page's part under Robolectric, the Android host here. It starts the messaging
 * server's stand-in and the app, then sends each call of the file named by -Dcalls to the plug-in
 * through Page and prints what comes back: the result, what the started screen shows (the camera
 * screen's capture button is pressed and its result passed back), the alarms that the call set,
 * with a due broadcast alarm let fire, and new notifications and delivered results. A line is
 * "Action [JSON arguments]"; "queue {message}" queues a message for this device on the server,
 * "settings {settings}" sets the application's; ${temp} stands for the plug-in's temp directory.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.fendalin.viadev.R;
import net.fendalin.viadev.cordova.plugins.UnwiredDirectoryManager;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Each line that is neither blank nor starts with # is split at its first whitespace into an
 * action and its arguments, which default to an empty JSON array; the counts of delivered results
 * and shown notifications kept across lines make each step print only what that call added.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h480dp")
public class Start {

    @Test
    public void run() throws Exception {
        MessagingServer server = MessagingServer.start();
        Page page = new Page();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                page.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        int shownNotifications = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String action = line.split("\\s+", 2)[0];
            String args = line.length() > action.length() ? line.substring(action.length()).trim() : "[]";
            args = args.replace("${temp}", UnwiredDirectoryManager.getTempDirectoryPath(page.activity));
            System.out.println("> " + line);
            if (action.equals("queue")) {
                String deviceId = PreferenceManager.getDefaultSharedPreferences(page.activity).getString("device_id", "");
                System.out.println(shorten("  queued for device " + deviceId + ": " + server.queue(deviceId, new JSONObject(args))));
                continue;
            }
            if (action.equals("settings")) {
                server.setSettings("YOUR_APPLICATION_ID", new JSONObject(args));
                System.out.println("  application settings: " + args);
                continue;
            }
            int delivered = page.delivered.size();
            print("result", page.call(action, args));
            Activity screen = page.startedScreen();
            if (screen != null) {
                View capture = screen.findViewById(R.id.capture);
                if (capture != null) {
                    capture.performClick();
                    page.finished(screen);
                }
                System.out.println("  screen " + screen.getClass().getSimpleName() + ":");
                show(screen.getWindow().getDecorView(), "    ");
                if (ShadowToast.getLatestToast() != null) {
                    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                    ShadowToast.reset();
                }
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null;) {
                System.out.println("  alarm in " + (alarm.interval > 0 ? "0 s, every " + alarm.interval / 1000 + " s"
                        : (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000 + " s") + ": "
                        + shadowOf(alarm.operation).getSavedIntent());
                // Unlike Android, where an alarm waits for its trigger time, a broadcast alarm
                // here fires at once, and any other alarm is taken off the schedule without ever
                // running.
                if (shadowOf(alarm.operation).isBroadcastIntent()) {
                    alarms.fireAlarm(alarm);
                    Page.idle();
                } else {
                    alarms.getNextScheduledAlarm();
                }
            }
            for (; shownNotifications < notifications.size(); shownNotifications++) {
                Notification notification = notifications.getAllNotifications().get(shownNotifications);
                System.out.println("  notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.get(Notification.EXTRA_TEXT));
            }
            for (PluginResult result : page.delivered.subList(delivered, page.delivered.size())) {
                print("delivered", result);
            }
        }
    }

    private static void print(String what, PluginResult result) {
        System.out.println(shorten("  " + what + ": " + result.getStatus() + (result.getMessage() == null ? "" : " " + result.getMessage()))
                + (result.getKeepCallback() ? " (callback kept)" : ""));
    }

    private static String shorten(String text) {
        return text.length() <= 240 ? text : text.substring(0, 240) + "... (" + text.length() + " characters)";
    }

    /** The texts and check boxes that the screen shows. */
    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            System.out.println(indent + (((CompoundButton) view).isChecked() ? "[x]" : "[ ]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
