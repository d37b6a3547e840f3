/*
 * Drives the Settings and NotificationList screens through plug-in calls on a Page and checks
 * their effects on the server, preferences, database, dialogs and toasts. Field initializers run
 * in declaration order, and prefs needs page.activity, so page must come first. The first test
 * covers registration and the checkbox round trip, including the undo when a refresh fails. The
 * second follows one message from the fetch through each of its six actions.
 */
package net.fendalin.viadev.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import net.fendalin.viadev.R;
import net.fendalin.viadev.android.UwnNotifierApplication;
import net.fendalin.viadev.android.webservice.Servers;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.MessagingServer;
import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final MessagingServer server = Servers.start();
    private final Page page = new Page();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page.activity);

    /**
     * performItemClick also needs the row id, taken from the adapter so the listener builds the
     * same Uri as a real tap; idling after each click comes before the callers' checks of what the
     * click started.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Page.idle();
    }

    @Test
    public void openSettingsRegistersAndSwitchesMessaging() throws Exception {
        assertEquals(Status.NO_RESULT, page.call("OpenSettings", "[]").getStatus());
        Settings settings = (Settings) page.startedScreen();
        // Settings.onCreate registered the device because no device_id was stored yet.
        String deviceId = prefs.getString("device_id", null);
        assertTrue(server.devices.containsKey(deviceId));
        assertEquals(settings.getString(R.string.register_succeeded), ShadowToast.getTextOfLatestToast());

        CheckBoxPreference messaging = (CheckBoxPreference) settings.findPreference("messenging_enabled");
        // Each click toggles the box, enabling on the first pass and disabling on the second, and
        // the server's stored device must match each time.
        for (boolean enabled : new boolean[] { true, false }) {
            ReflectionHelpers.callInstanceMethod(messaging, "onClick");
            Page.idle();
            assertEquals(enabled, messaging.isChecked());
            assertEquals(enabled, server.devices.get(deviceId).getBoolean("enabled"));
        }

        // With a wrong password the refresh fails: the click checks the box, then
        // refreshDeviceFailed flips it from true back to false and shows refresh_failed.
        prefs.edit().putString("password", "wrong").commit();
        ReflectionHelpers.callInstanceMethod(messaging, "onClick");
        Page.idle();
        assertFalse(messaging.isChecked());
        assertEquals(settings.getString(R.string.refresh_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openMessagesListsMarksReadAndActs() throws Exception {
        // Registers without opening Settings, queues one message with six actions, and fetches it
        // into the database before the list opens.
        String deviceId = Servers.register(page.activity);
        String messageId = server.queue(deviceId, new JSONObject("{subject: 'Lunch', content: 'Pizza?', actions: ["
                + "{type: 'DISPLAY_CONTENT', displayText: 'Menu', options: {uri: 'http://menu.example/'}},"
                + "{type: 'PHONE_CALL', displayText: 'Call', options: {phoneNumber: '5550100'}},"
                + "{type: 'POST_RESPONSE', displayText: 'Yes', options: {answer: 'yes'}, extraData: 'x1', reply: {message: 'Thanks'}},"
                + "{type: 'POST_RESPONSE', displayText: 'Site', options: {}, reply: {displayUrl: 'http://x.example/'}},"
                + "{type: 'POST_RESPONSE', displayText: 'Ring', options: {}, reply: {phoneCall: '5550101'}},"
                + "{type: 'POST_RESPONSE', displayText: 'Nothing', options: {}}]}")).getString("messageId");
        ((UwnNotifierApplication) page.activity.getApplication()).getWebService().getUnreadMessages();

        page.call("OpenMessages", "[]");
        NotificationList list = (NotificationList) page.startedScreen();
        ListView rows = list.getListView();
        // Only one message was fetched, so the list has exactly one row.
        assertEquals(1, rows.getAdapter().getCount());
        click(rows, 0);
        Cursor notification = list.getContentResolver().query(
                Uri.parse("content://net.fendalin.viadev.android.provider/notifications"), null, null, null, null);
        notification.moveToFirst();
        // The click writes is_read = 1 locally, and the background task reports the read, so the
        // server shows READ.
        assertEquals(1, notification.getInt(notification.getColumnIndex("is_read")));
        assertEquals("READ", server.status(messageId));

        ShadowAlertDialog detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Lunch", detail.getTitle());
        assertEquals("Pizza?", ((TextView) detail.getView().findViewById(R.id.body)).getText().toString());
        ListView actions = (ListView) detail.getView().findViewById(R.id.actions);
        // Expected launches in list order: Menu opens its URL, Call dials, Yes posts and only
        // shows a dialog so no activity starts (null), Site and Ring post and open what the reply
        // names.
        String[] opened = { Intent.ACTION_VIEW + " http://menu.example/", Intent.ACTION_DIAL + " tel:5550100",
                null, Intent.ACTION_VIEW + " http://x.example/", Intent.ACTION_DIAL + " tel:5550101" };
        for (int i = 0; i < opened.length; i++) {
            click(actions, i);
            Intent intent = shadowOf(list).getNextStartedActivity();
            assertEquals(opened[i], intent == null ? null : intent.getAction() + " " + intent.getData());
        }
        // Yes was the third-to-last post, with Site and Ring after it; its form carries the option
        // answer and the extraData field.
        assertEquals("yes", server.responses.get(server.responses.size() - 3).get("answer"));
        assertEquals("x1", server.responses.get(server.responses.size() - 3).get("extraData"));
        // Site and Ring start activities instead of dialogs, so the latest dialog still shows the
        // reply to Yes.
        assertEquals("Thanks", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The reply to Nothing has none of the known fields, so showPostResponse takes its default
        // branch and shows the post_failed toast.
        click(actions, 5);
        assertEquals(list.getString(R.string.post_failed), ShadowToast.getTextOfLatestToast());
    }
}
