/*
 * Lists the rows from the notifications provider through a SimpleCursorAdapter, formatting the
 * received time and showing unread titles in bold. A click marks the row read in the database and
 * requeries so the bold goes away. It reports the read to the web service on a background task and
 * opens a dialog with the body and that notification's actions. An action opens a URL, opens the
 * dialer, or posts its stored options to a URL and reacts to the typed reply. Every network call
 * goes through the application's shared UwnWebService.
 */
package net.fendalin.viadev.android.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.fendalin.viadev.R;
import net.fendalin.viadev.android.UwnNotifierApplication;
import net.fendalin.viadev.android.provider.NotificationActionTable.ActionType;
import net.fendalin.viadev.android.webservice.UwnPostResponse;
import net.fendalin.viadev.android.webservice.UwnWebService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The stored notifications, newest first, unread ones in bold. Choosing one marks it read and
 * shows its body and actions.
 */
public class NotificationList extends ListActivity {

	private static final Uri NOTIFICATIONS_URI = Uri.parse("content://net.fendalin.viadev.android.provider/notifications");

	private SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new SimpleCursorAdapter(this, R.layout.notification_row, queryNotifications(),
				new String[] { "title", "received" }, new int[] { R.id.title, R.id.received });
		// The binder handles both bound views and returns true, so the adapter does no default
		// binding; the title view also reads is_read from the same cursor row to choose its
		// weight.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				TextView text = (TextView) view;
				if (view.getId() == R.id.received) {
					// The received column is handed to DateUtils.formatDateTime as a millisecond
					// time and shown with both date and time.
					text.setText(DateUtils.formatDateTime(NotificationList.this, cursor.getLong(columnIndex),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
				} else {
					text.setText(cursor.getString(columnIndex));
					// is_read is stored as an integer; any non-zero value counts as read, so 1
					// gives normal weight and 0 gives bold.
					boolean read = cursor.getInt(cursor.getColumnIndex("is_read")) != 0;
					text.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
				}
				return true;
			}
		});
		setListAdapter(adapter);
	}

	private Cursor queryNotifications() {
		// A null projection returns every column, including body, message_guid and is_read, which
		// the binder and the click handler read even though only title and received are bound.
		return getContentResolver().query(NOTIFICATIONS_URI, null, null, null, "received DESC");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's item is its cursor moved to this position, so the column reads below come
		// from the clicked row.
		Cursor notification = (Cursor) adapter.getItem(position);
		String title = notification.getString(notification.getColumnIndex("title"));
		String body = notification.getString(notification.getColumnIndex("body"));
		String messageGuid = notification.getString(notification.getColumnIndex("message_guid"));

		// id is the row's _id, which makes notifications/<id>, the single-row Uri that the
		// provider's update accepts.
		Uri notificationUri = Uri.withAppendedPath(NOTIFICATIONS_URI, String.valueOf(id));
		ContentValues values = new ContentValues();
		values.put("is_read", true);
		getContentResolver().update(notificationUri, values, null, null);
		// Requerying swaps in a fresh cursor so the row redraws in normal weight; changeCursor
		// also closes the old cursor.
		adapter.changeCursor(queryNotifications());
		// The read mark is sent off the main thread; its boolean result is not used, so the local
		// row stays read whatever the server answers.
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... guid) {
				return getWebService().markMessageAsRead(guid[0]);
			}
		}.execute(messageGuid);

		// Appending notification_actions to this notification's Uri limits the dialog to its own
		// actions.
		showNotification(Uri.withAppendedPath(notificationUri, "notification_actions"), title, body);
	}

	private void showNotification(final Uri actionsUri, String title, String body) {
		View view = getLayoutInflater().inflate(R.layout.notification_detail, null);
		((TextView) view.findViewById(R.id.body)).setText(body);
		ListView actions = (ListView) view.findViewById(R.id.actions);
		actions.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				getContentResolver().query(actionsUri, null, null, null, null),
				new String[] { "display_text" }, new int[] { android.R.id.text1 }));
		actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor action = (Cursor) parent.getItemAtPosition(position);
				// The action's _id makes notifications/<n>/notification_actions/<a>, to which
				// performAction appends notification_action_options for POST_URL.
				performAction(Uri.withAppendedPath(actionsUri, String.valueOf(id)), action);
			}
		});
		new AlertDialog.Builder(this).setTitle(title).setView(view).show();
	}

	private void performAction(Uri actionUri, Cursor action) {
		String data = action.getString(action.getColumnIndex("action_data"));
		// action_type holds an ActionType name as text, such as "POST_URL", and is turned back
		// into the enum here.
		switch (ActionType.valueOf(action.getString(action.getColumnIndex("action_type")))) {
		case GET_URL:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
			break;
		case PHONE_CALL:
			// action_data holds a bare number, so "5550100" becomes tel:5550100 and the dialer
			// opens without placing the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data)));
			break;
		case POST_URL:
			// Each option row becomes one form field mapping name to value; when extra_data is
			// set, it is added as one more field named extraData.
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			Cursor options = getContentResolver().query(
					Uri.withAppendedPath(actionUri, "notification_action_options"), null, null, null, null);
			while (options.moveToNext()) {
				params.add(new BasicNameValuePair(options.getString(options.getColumnIndex("name")),
						options.getString(options.getColumnIndex("value"))));
			}
			options.close();
			String extraData = action.getString(action.getColumnIndex("extra_data"));
			if (extraData != null) {
				params.add(new BasicNameValuePair("extraData", extraData));
			}
			// The post runs in the background with action_data as the URL, and onPostExecute
			// handles the reply back on the main thread.
			new AsyncTask<String, Void, UwnPostResponse>() {
				@Override
				protected UwnPostResponse doInBackground(String... url) {
					return getWebService().postParamsToUrl(params, url[0], null);
				}

				@Override
				protected void onPostExecute(UwnPostResponse response) {
					showPostResponse(response);
				}
			}.execute(data);
			break;
		}
	}

	private void showPostResponse(UwnPostResponse response) {
		// The reply type chooses the reaction: open a URL, open the dialer, or show the message in
		// a dialog; any other type ends in a post_failed toast.
		switch (response.getType()) {
		case UWN_POST_RESPONSE_TYPE_URL:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getValue())));
			break;
		case UWN_POST_RESPONSE_TYPE_PHONE_NUMBER:
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + response.getValue())));
			break;
		case UWN_POST_RESPONSE_TYPE_MESSAGE:
			new AlertDialog.Builder(this).setMessage(response.getValue())
					.setPositiveButton(android.R.string.ok, null).show();
			break;
		default:
			Toast.makeText(this, R.string.post_failed, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private UwnWebService getWebService() {
		return ((UwnNotifierApplication) getApplication()).getWebService();
	}
}
