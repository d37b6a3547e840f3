/*
 * Checks UwnWebService and WSUtils against the messaging server: registration and how settings
 * land in preferences, a refused registration, and fetching a message with its actions and
 * options. It also checks how a post's reply, or its failure, becomes a response. The last test
 * runs its own local HTTP server to show that a 204 answer with no body makes each of three
 * WSUtils request methods return null.
 */
package net.fendalin.viadev.android.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fendalin.viadev.android.UwnNotifierApplication;
import net.fendalin.viadev.android.webservice.UwnPostResponse.UwnPostResponseType;
import net.fendalin.viadev.android.webservice.task.RegisterDeviceTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MessagingServer;
import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class UwnWebServiceTest {

    /**
     * Key passed to server.setSettings; Servers.start uses the same value, so the two must be
     * changed together.
     */
    static final String APPLICATION = "YOUR_APPLICATION_ID";

    private final MessagingServer server = Servers.start();
    private final Page page = new Page();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page.activity);
    private final UwnWebService webService =
            ((UwnNotifierApplication) page.activity.getApplication()).getWebService();

    /**
     * Records each delegate callback in order, so a test can assert that exactly one was made and
     * which one.
     */
    private final List<String> delegateCalls = new ArrayList<>();
    private final RegisterDeviceTask.Delegate delegate = new RegisterDeviceTask.Delegate() {
        // The task reaches its Context through the delegate, here the page's activity.
        public Activity getActivity() {
            return page.activity;
        }

        public void onRegisterDeviceSuccess() {
            delegateCalls.add("success");
        }

        public void onRegisterDeviceFailure() {
            delegateCalls.add("failure");
        }
    };

    @Test
    public void registerDeviceStoresTheDeviceAndFlattenedSettings() throws Exception {
        // Nested settings come back flattened with dotted keys and string values: theme.color =
        // "blue", theme.size = "2" and refresh = "5".
        server.setSettings(APPLICATION, new JSONObject("{theme: {color: 'blue', size: 2}, refresh: 5}"));
        new RegisterDeviceTask(delegate).execute();
        Page.idle();

        assertEquals(Arrays.asList("success"), delegateCalls);
        String deviceId = prefs.getString("device_id", null);
        assertTrue(server.devices.containsKey(deviceId));
        // Registration also stores a non-empty password and sets home_needs_refresh.
        assertFalse(prefs.getString("password", "").isEmpty());
        assertEquals("blue", prefs.getString("theme.color", null));
        assertEquals("2", prefs.getString("theme.size", null));
        assertEquals("5", prefs.getString("refresh", null));
        assertTrue(prefs.getBoolean("home_needs_refresh", false));
    }

    @Test
    public void refusedRegistrationCallsTheFailure() throws Exception {
        // Null settings make the server refuse, so only the failure callback runs and no device_id
        // is stored.
        server.setSettings(APPLICATION, null);
        new RegisterDeviceTask(delegate).execute();
        Page.idle();

        assertEquals(Arrays.asList("failure"), delegateCalls);
        assertNull(prefs.getString("device_id", null));
    }

    @Test
    public void getUnreadMessagesStoresEachMessageWithItsActions() throws Exception {
        // Before registration there is no device, so the fetch stores nothing and returns 0.
        assertEquals(0, webService.getUnreadMessages());
        String deviceId = Servers.register(page.activity);
        // The server gives each POST_RESPONSE action an options.uri, which becomes the post
        // target; it is read back here to build the expected rows.
        String postUri = server.queue(deviceId, new JSONObject("{subject: 'Lunch', content: 'Pizza today?', actions: ["
                + "{type: 'POST_RESPONSE', displayText: 'Yes', options: {answer: 'yes'}, extraData: 'x1'},"
                + "{type: 'DISPLAY_CONTENT', displayText: 'Menu', options: {uri: 'http://menu.example/'}},"
                + "{type: 'PHONE_CALL', displayText: 'Call', options: {phoneNumber: '5550100'}}]}"))
                .getJSONArray("actions").getJSONObject(0).getJSONObject("options").getString("uri");

        // The first fetch stores the message and returns 1; the second returns 0, so a fetched
        // message is not returned again.
        assertEquals(1, webService.getUnreadMessages());
        assertEquals(0, webService.getUnreadMessages());

        ContentResolver resolver = page.activity.getContentResolver();
        Uri notifications = Uri.parse("content://net.fendalin.viadev.android.provider/notifications");
        Cursor notification = resolver.query(notifications, null, null, null, null);
        assertEquals(1, notification.getCount());
        notification.moveToFirst();
        // A new message is stored unread, with is_read 0.
        assertEquals("Lunch Pizza today? 0", notification.getString(notification.getColumnIndex("title")) + " "
                + notification.getString(notification.getColumnIndex("body")) + " "
                + notification.getInt(notification.getColumnIndex("is_read")));
        // With a null projection, getLong(0) is _id, which is the first column of each table.
        Uri actionsUri = Uri.withAppendedPath(notifications, notification.getLong(0) + "/notification_actions");
        List<String> stored = new ArrayList<>();
        // Sorting by _id gives insertion order, so the expected list order is stable.
        Cursor actions = resolver.query(actionsUri, null, null, null, "_id");
        while (actions.moveToNext()) {
            String action = actions.getString(actions.getColumnIndex("action_type")) + " "
                    + actions.getString(actions.getColumnIndex("action_data")) + " "
                    + actions.getString(actions.getColumnIndex("extra_data"));
            Cursor options = resolver.query(Uri.withAppendedPath(actionsUri,
                    actions.getLong(0) + "/notification_action_options"), null, null, null, "_id");
            while (options.moveToNext()) {
                action += " " + options.getString(options.getColumnIndex("name")) + "="
                        + options.getString(options.getColumnIndex("value"));
            }
            stored.add(action);
        }
        // POST_RESPONSE is stored as POST_URL with the options' uri as action_data,
        // DISPLAY_CONTENT as GET_URL with its uri, and PHONE_CALL with its number; only the first
        // action has extra_data, the others read null, and every option is kept as a row,
        // including the one action_data came from.
        assertEquals(Arrays.asList("POST_URL " + postUri + " x1 answer=yes uri=" + postUri,
                "GET_URL http://menu.example/ null uri=http://menu.example/",
                "PHONE_CALL 5550100 null phoneNumber=5550100"), stored);
    }

    @Test
    public void failedPostGivesTheEmptyResponse() throws Exception {
        List<NameValuePair> fields = Arrays.<NameValuePair>asList(new BasicNameValuePair("answer", "yes"));
        // Posting to response/none must give the EMPTY type rather than throw.
        UwnPostResponse failed = webService.postParamsToUrl(fields, MessagingServer.URL + "response/none", null);
        assertEquals(UwnPostResponseType.UWN_POST_RESPONSE_TYPE_EMPTY, failed.getType());
    }

    @Test
    public void makeJsonRequestPostsAFormAndReadsTheJson() throws Exception {
        String deviceId = Servers.register(page.activity);
        String uri = server.queue(deviceId, new JSONObject("{subject: 's', content: 'c', actions: ["
                + "{type: 'POST_RESPONSE', displayText: 'a', options: {}, reply: {message: 'Noted'}}]}"))
                .getJSONArray("actions").getJSONObject(0).getJSONObject("options").getString("uri");

        // The form value contains a space; the server must see "hello there" decoded, and the JSON
        // reply's message field is read back.
        JSONObject answer = WSUtils.makeJsonRequest(uri,
                Arrays.<NameValuePair>asList(new BasicNameValuePair("note", "hello there")), null);

        assertEquals("Noted", answer.getString("message"));
        assertEquals("hello there", server.responses.get(server.responses.size() - 1).get("note"));
    }

    @Test
    public void answerWithNoContentGivesNull() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            // A length of -1 sends the 204 headers with no body, so the client has nothing to
            // parse.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        String url = "http://127.0.0.1:" + noContent.getAddress().getPort() + "/";
        try {
            assertNull(WSUtils.postJsonObject(url, new JSONObject(), null));
            assertNull(WSUtils.makeJsonRequest(url, new ArrayList<NameValuePair>(), null));
            assertNull(WSUtils.doRestGetRequest(url, null));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            noContent.stop(0);
        }
    }
}
