/*
 * Talks to the server on behalf of one device. registerDevice gets a device id from the server and
 * stores it in default shared preferences along with a freshly generated password. The other calls
 * read that id and password back, directly or through getCredentials, and send them with each
 * request. getUnreadMessages fetches the messages with status SENT and writes each one into the
 * notifications content provider. Each message's actions, and each action's options, go in as
 * child rows under the URIs the inserts return. Most network and JSON failures are logged and
 * turned into 0, false or an empty response, and every HTTP call blocks the calling thread.
 */
package net.fendalin.viadev.android.webservice;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fendalin.viadev.android.provider.NotificationActionTable;
import net.fendalin.viadev.android.utility.HomeHelper;
import net.fendalin.viadev.android.utility.JSONFlattener;
import net.fendalin.viadev.android.utility.PushNotificationUtils;
import net.fendalin.viadev.android.utility.SettingsHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UwnWebService {

	/**
	 * Each endpoint is built as this base followed by a relative path, so the trailing slash is
	 * what joins them.
	 */
	private static final String WEB_SERVICE_URL = "http://json-sandbox.example:80/kinita-server/";
	
	/**
	 * Keys read from each message object and each action object in server replies.
	 */
	private static final String MESSAGE_ID = "messageId";
	private static final String SUBJECT = "subject";
	private static final String CONTENT = "content";
	private static final String TIME = "time";
	private static final String ACTIONS = "actions";
	private static final String ACTION_TYPE = "type";
	private static final String DISPLAY_TEXT = "displayText";
	private static final String OPTIONS = "options";
	private static final String URI = "uri";
	private static final String EXTRA_DATA = "extraData";
	private static final String PHONE_NUMBER = "phoneNumber";
	/**
	 * Action type values as sent by the server; any other value is handled as a phone call action.
	 */
	private static final String POST_RESPONSE = "POST_RESPONSE";
	private static final String DISPLAY_CONTENT = "DISPLAY_CONTENT";
		
	/**
	 * Used both for the default shared preferences and for the content resolver that receives the
	 * inserted rows.
	 */
	private Context context;
	
	public UwnWebService(Context context) {
		this.context = context;
	}
	
	/**
	 * Gets all the messages on the server that are associated with the
	 * device in the preferences. Takes each of the messages and creates
	 * notifications from it and inserts them in to the data provider.
	 * 
	 * Returns the number of messages that were retrieved.
	 * 
	 * @return the number of messages retrieved
	 */
	public int getUnreadMessages() {
		// 0 is returned when there is no device id, no reply or a parse failure, which is the same
		// value as an empty results list.
		int error = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceId = prefs.getString("device_id", null);
		if (deviceId == null) {
			return error;
		}
		// Query the messages for this device that have the status SENT
		String url = String.format("%smessage/query/%s/%s", WEB_SERVICE_URL, deviceId, "SENT");
		JSONObject jsonResponse = WSUtils.doRestGetRequest(url, getCredentials());
		if (jsonResponse == null) {
			return error;
		}
        try {

        	// getJSONArray throws if "results" is missing or is not an array, which lands in the
        	// catch below.
        	JSONArray arr = jsonResponse.getJSONArray("results");
        	int count = arr.length();
        	for (int i = 0; i < count; i++) {
        		JSONObject currMessage = arr.getJSONObject(i);
                // If a later message is malformed, the rows for the earlier messages stay
                // inserted, yet the method still returns 0.
                createNotificationFromJSONObject(currMessage);
            }
        	
        	// Reached only when every entry was inserted, so count equals the number of rows
        	// created at the top level.
        	return count;
        } catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing JSON response", e);
        }
        
        return error;
	}
	
	/**
	 * Marks a message specified by the guid as being read.
	 * returns true if it was successfully marked as read
	 * returns false if it was not successfully marked as read
	 * @param messageGuid
	 * @return
	 */
	public boolean markMessageAsRead(String messageGuid) {
		boolean status = false;
		String url = String.format("%smessage/update", WEB_SERVICE_URL);
		try {
			JSONObject jsonRequest = new JSONObject();
			// The JSON body is {"guid": messageGuid, "status": "READ"}, sent with the device
			// credentials.
			jsonRequest.put("guid", messageGuid);
			jsonRequest.put("status", "READ");
			JSONObject jsonResponse = WSUtils.postJsonObject(url, jsonRequest, getCredentials());
			if (jsonResponse != null) {
				// getString throws when "status" is absent, so that case also ends as false
				// through the catch.
				String responseStatusValue = jsonResponse.getString("status");
				if (responseStatusValue != null && responseStatusValue.equalsIgnoreCase("success")) {
					status = true;
				}
			}
		} catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing JSON response", e);
        }
		return status;
	}

	/**
	 * Gets the credentials for the device represented by this application.
	 * Basic credentials consisting of a device id and password are returned.
	 * 
	 * @return a credentials reference that can be used to authenticate web requests
	 */
	private Credentials getCredentials() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Empty-string defaults mean credentials are still built before registration has stored
		// anything.
		String deviceId = prefs.getString("device_id", "");
		String password = prefs.getString("password", "");
		
		return new UsernamePasswordCredentials(deviceId, password);
	}

	/**
	 * The passed in Boolean will be what the web service has as the state of the device.
	 * if true, the device will be receiving push notifications
	 * if false, the device will NOT be receiving push notifications
	 * @param state
	 * @return
	 */
	public Boolean refreshDevice(Boolean state, String registrationId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceId = prefs.getString("device_id", "");
		// Without a stored device id there is no device record to update, so no request is sent.
		if (deviceId == null  || "".equals(deviceId)) {
			return false;
		}
		if (registrationId == null || "".equals(registrationId)) {
			// Same placeholder value that registerDevice sends when no push registration id is
			// available.
			registrationId = "UNKNOWN";
		}
		
		String url = String.format("%sdevice/update", WEB_SERVICE_URL);
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("guid", deviceId);
			jsonRequest.put("pushNotificationId", registrationId);
			jsonRequest.put("deviceType", "ANDROID");
			jsonRequest.put("enabled", state);
			
			JSONObject jsonResponse = WSUtils.postJsonObject(url, jsonRequest, getCredentials());
			// Success is judged only by the presence of "guid" in the reply, not by its value.
			if (jsonResponse != null && jsonResponse.has("guid")) {
				return true;
			}
		} catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing JSON response", e);
        }
		
		return false;
	}
	
	/**
	 * Registers this device to the web service.
	 * Returns true if the registration was successful.
	 * Return false otherwise
	 * @return
	 */
	public Boolean registerDevice(Activity activity) {
		String registrationId = PushNotificationUtils.getRegistrationId(context);
		if (registrationId == null || "".equals(registrationId)) {
			registrationId = "UNKNOWN";
		}
		String url = String.format("%sdevice/register", WEB_SERVICE_URL);
		JSONObject jsonRequest = new JSONObject();
		// The password is created before the request so that the same value that is sent can be
		// stored on success.
		String password = generatePassword();
		try {
			jsonRequest.put("applicationId", "YOUR_APPLICATION_ID");
			jsonRequest.put("pushNotificationId", registrationId);
			jsonRequest.put("deviceType", "ANDROID");
			jsonRequest.put("enabled", false);
			JSONObject options = new JSONObject();
			options.put("include_settings", true);
			
			jsonRequest.put("options", options);
			jsonRequest.put("password", password);
			// No credentials are passed, since the device has no id or password until this call
			// stores them.
			JSONObject jsonResponse = WSUtils.postJsonObject(url, jsonRequest, null);
			if (jsonResponse != null && jsonResponse.has("guid")) {
				String deviceId = jsonResponse.getString("guid");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor preferenceEditor = prefs.edit();
				preferenceEditor.putString("device_id", deviceId);
				preferenceEditor.putString("password", password);
				// commit writes synchronously, so later calls that read device_id and password see
				// the new values.
				preferenceEditor.commit();
				HomeHelper.setHomeNeedsRefresh(activity, true);
				//Parse out the settings in the response
				if (jsonResponse.has("application") && jsonResponse.getJSONObject("application").has("settings")) {
					JSONObject jsonApplication = jsonResponse.getJSONObject("application");
					JSONObject settingsJson = jsonApplication.getJSONObject("settings");
					Map<String, String> settings = JSONFlattener.flatten(settingsJson);
					SettingsHelper.updateSettings(activity, settings);
				}
				
				return true;
			}
		} catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing/creating JSON", e);
        }
		
		return false;
	}
	
	/**
	 * Generate a password that will be used to register the device to the server.
	 * @return
	 */
	private String generatePassword() {
		// A random UUID string, 36 characters long, unique to each registration attempt.
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Fetches the application record with the device credentials and passes its flattened
	 * "settings" object to SettingsHelper; returns true only when that whole path completes.
	 */
	public boolean getApplicationSettings() {

		boolean status = false;
		
		String url = String.format("%sapplication/view/%s", WEB_SERVICE_URL, "YOUR_APPLICATION_ID");
		JSONObject jsonResponse = WSUtils.doRestGetRequest(url, getCredentials());
		if (jsonResponse != null) {
			try {
				// A reply without a "settings" object throws here, which leaves status false.
				JSONObject jsonSettings = jsonResponse.getJSONObject("settings");
				Map<String, String> m = JSONFlattener.flatten(jsonSettings);
				SettingsHelper.updateSettings(context, m);
				status = true;
			} catch (JSONException e) {
				Log.e("UwnNotifier", "Error parsing JSON response", e);
			}
		}
		
		return status;
	}
	
	/**
	 * Posts form pairs to any given URL with the given cookies and parses the reply into a
	 * UwnPostResponse. Apart from an encoding failure, this never returns null.
	 */
	public UwnPostResponse postParamsToUrl(List<NameValuePair> nameValuePairs, String url, List<Cookie> cookies) {
		
		HttpClient client = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		// Each call gets its own cookie store, attached through the local context, so only the
		// passed cookies go with this request.
		CookieStore cookieStore = new BasicCookieStore();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		addCookies(cookieStore, cookies);
		HttpPost httppost = new HttpPost(url);
		
		HttpEntity entity;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e) {
			// This is outside the try below, so an encoding failure reaches the caller as an
			// unchecked exception.
			throw new IllegalArgumentException(e);
		}
		httppost.setEntity(entity);
		UwnPostResponse uwnResponse = null;
		try {
			HttpResponse response = client.execute(httppost, localContext);
			
			String content = WSUtils.getResponseBody(response);
			
			JSONObject jsonResponse = new JSONObject(content);
			uwnResponse = new UwnPostResponse(jsonResponse);
		} catch (Exception e) {
			// The log lists every pair's name and value, one per line, followed by the target URL.
			StringBuilder errorMessage = new StringBuilder("Error posting data: ");
			for (NameValuePair nvp : nameValuePairs) {
				errorMessage.append("name: ").append(nvp.getName());
				errorMessage.append(" value: ").append(nvp.getValue());
				errorMessage.append("\n");
			}
			errorMessage.append("to url: ").append(url);
			
			Log.e("UwnNotifier", errorMessage.toString(), e);
		}
		if (uwnResponse == null) {
			uwnResponse = new UwnPostResponse();
		}
		return uwnResponse;
	}
	
	/**
	 * A null list adds nothing; the method is static so it can fill a store without a service
	 * instance.
	 */
	public static void addCookies(CookieStore cookieStore, List<Cookie> cookies) {
		if (cookies != null) {
			for (Cookie c : cookies) {
				cookieStore.addCookie(c);
			}
		}
	}
	
	/**
	 * All four keys are required, and a missing one throws before any row is inserted.
	 */
	private void createNotificationFromJSONObject(JSONObject dict) throws JSONException {

		String title = dict.getString(SUBJECT);
		String body = dict.getString(CONTENT);
		String message_guid = dict.getString(MESSAGE_ID);
		Long received = dict.getLong(TIME);

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		values.put("message_guid", message_guid);
		// "time" is read as a long and stored unchanged as the received column.
		values.put("received", received);
		values.put("is_read", false);

		Uri notificationsUri = Uri.parse("content://net.fendalin.viadev.android.provider/notifications");
		// The returned row URI becomes the parent path for this message's action rows.
		Uri insertedUri = context.getContentResolver().insert(
				notificationsUri, 
				values);
		
		if (dict.has(ACTIONS)) {
			// has only checks that the key exists; optJSONArray gives null when the value is not
			// an array.
			JSONArray actions = dict.optJSONArray(ACTIONS);
			for (int i = 0; i < actions.length(); i++) {
				JSONObject currAction = actions.getJSONObject(i);
				createNotificationActionFromJSONObject(insertedUri, currAction);
			}
		}
	}
	
	/**
	 * Maps a server action type to an ActionType and inserts the action under its notification.
	 * The action's options are then inserted under the new action row.
	 */
	private void createNotificationActionFromJSONObject(Uri notificationUri, JSONObject dict) throws JSONException {
		
		ContentValues values = new ContentValues();
		String displayText = dict.getString(DISPLAY_TEXT);
		values.put("display_text", displayText);
		String type = dict.getString(ACTION_TYPE);
		// "options" is required for every type, since each branch reads its target from it.
		JSONObject actionOptions = dict.getJSONObject(OPTIONS);
		if (POST_RESPONSE.equals(type)) {
			String uri = actionOptions.getString(URI);
			values.put("action_data", uri);
			values.put("action_type", NotificationActionTable.ActionType.POST_URL.name());
			// extraData comes from the action object itself, not from its options.
			if (dict.has(EXTRA_DATA)) {
				String extraData = dict.getString(EXTRA_DATA);
				values.put("extra_data", extraData);
			}
		} else if (DISPLAY_CONTENT.equals(type)) {
			String uri = actionOptions.getString(URI);
			values.put("action_data", uri);
			values.put("action_type", NotificationActionTable.ActionType.GET_URL.name());
		} else {
			String phoneNumber = actionOptions.getString(PHONE_NUMBER);
			values.put("action_data", phoneNumber);
			values.put("action_type", NotificationActionTable.ActionType.PHONE_CALL.name());
		}
		
		Uri actionsUri = Uri.withAppendedPath(notificationUri, "notification_actions");
		Uri insertedUri = context.getContentResolver().insert(actionsUri, values);
		
		// Every option key is stored as an option row, including the uri or phoneNumber already
		// copied into action_data.
		JSONArray names = actionOptions.names();
		if (names != null) {
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				String value = actionOptions.getString(name);
				createNotificationActionOptionFromNameAndValue(insertedUri, name, value);
			}
		}
		
	}
	
	/**
	 * Inserts one name/value row under the action's notification_action_options path.
	 */
	private void createNotificationActionOptionFromNameAndValue(Uri notificationActionUri, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		
		Uri optionsUri = Uri.withAppendedPath(notificationActionUri, "notification_action_options");
		context.getContentResolver().insert(optionsUri, values);
	}
}
