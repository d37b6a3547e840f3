package net.fendalin.viadev.android.provider;

/**
 * The actions of a notification: notifications/#/notification_actions in NotificationProvider.
 */
public class NotificationActionTable {

	public static final String TABLE_NAME = "notification_actions";

	/**
	 * What action_data holds: a URL to post the options to, a URL to open or a phone number.
	 */
	public enum ActionType {
		/**
		 * Stored as text in action_type and read back with valueOf, so renaming a constant breaks
		 * rows already stored.
		 */
		POST_URL, GET_URL, PHONE_CALL
	}
}
