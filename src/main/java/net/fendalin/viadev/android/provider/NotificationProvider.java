/*
 * Maps notification, action and option Uris onto three SQLite tables. tableAndParent turns a Uri
 * into a table name plus the id of the row it sits under. insert stores that id in the new row,
 * and query turns it into an equality filter, so child rows are written and read under their
 * parent. update changes a single notification, and delete always throws.
 */
package net.fendalin.viadev.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import net.fendalin.viadev.generated.ConfigConstants;

/**
 * The stored notifications, their actions and the actions' options:
 * notifications[/#[/notification_actions[/#/notification_action_options]]].
 */
public class NotificationProvider extends ContentProvider {

	/**
	 * Match codes returned by MATCHER for the four Uri shapes; tableAndParent switches on them.
	 */
	private static final int NOTIFICATIONS = 1;
	private static final int NOTIFICATION = 2;
	private static final int ACTIONS = 3;
	private static final int OPTIONS = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ConfigConstants.PROVIDER_AUTHORITY, "notifications", NOTIFICATIONS);
		MATCHER.addURI(ConfigConstants.PROVIDER_AUTHORITY, "notifications/#", NOTIFICATION);
		// # matches only numeric segments, so a non-numeric id gives NO_MATCH and then an
		// IllegalArgumentException.
		MATCHER.addURI(ConfigConstants.PROVIDER_AUTHORITY, "notifications/#/notification_actions", ACTIONS);
		MATCHER.addURI(ConfigConstants.PROVIDER_AUTHORITY,
				"notifications/#/notification_actions/#/notification_action_options", OPTIONS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The caller's values are copied, so adding the parent id leaves them unchanged; inserting
		// into notifications/7/notification_actions stores notification_id = 7.
		ContentValues row = new ContentValues(values);
		String table = tableAndParent(uri, row);
		long id = helper.getWritableDatabase().insert(table, null, row);
		// The new row id is appended to the given Uri, so an insert under
		// notifications/7/notification_actions that gets id 12 returns
		// .../notification_actions/12; SQLiteDatabase.insert returns -1 on failure, which then
		// ends the Uri.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		ContentValues parent = new ContentValues();
		String table = tableAndParent(uri, parent);
		// Each parent column is ANDed onto the caller's selection: "is_read = 0" on
		// notifications/3 becomes "(is_read = 0) AND _id = 3", and with no selection it is just
		// "_id = 3"; the value comes from Long.parseLong, so it is always a number.
		for (String column : parent.keySet()) {
			selection = (selection == null ? "" : "(" + selection + ") AND ") + column + " = "
					+ parent.getAsLong(column);
		}
		return helper.getReadableDatabase().query(table, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	/**
	 * Sets a notification's is_read.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != NOTIFICATION) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		// Only the row whose _id is the last path segment changes, selection and selectionArgs are
		// not used, and the count is 0 when no such row exists.
		return helper.getWritableDatabase().update("notifications", values, "_id = ?",
				new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The table that the Uri names; the row it is tied to goes into parent.
	 */
	private String tableAndParent(Uri uri, ContentValues parent) {
		switch (MATCHER.match(uri)) {
		case NOTIFICATIONS:
			return "notifications";
		case NOTIFICATION:
			// For notifications/5, segment 1 is "5".
			parent.put("_id", Long.parseLong(uri.getPathSegments().get(1)));
			return "notifications";
		case ACTIONS:
			parent.put("notification_id", Long.parseLong(uri.getPathSegments().get(1)));
			return NotificationActionTable.TABLE_NAME;
		case OPTIONS:
			// For notifications/5/notification_actions/9/notification_action_options, segment 3 is
			// "9"; the notification id in segment 1 is not used, so options are filtered by action
			// alone.
			parent.put("notification_action_id", Long.parseLong(uri.getPathSegments().get(3)));
			return "notification_action_options";
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Schema version 1; onUpgrade is empty, so a higher version number would keep the
			// existing tables as they are.
			super(context, "notifications.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is the first column of every table, so callers can read it with getLong(0) from
			// unprojected queries.
			db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT, body TEXT, message_guid TEXT, received INTEGER, is_read INTEGER)");
			db.execSQL("CREATE TABLE " + NotificationActionTable.TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, notification_id INTEGER, "
					+ "display_text TEXT, action_type TEXT, action_data TEXT, extra_data TEXT)");
			db.execSQL("CREATE TABLE notification_action_options (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "notification_action_id INTEGER, name TEXT, value TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
