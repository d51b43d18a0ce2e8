/*
 * Keeps a persisted list of scheduled local-notification ids and schedules or cancels the matching
 * alarms. addLocalNotification schedules a broadcast to NotificationReceiver through AlarmManager
 * and records the id. The clear methods cancel alarms and drop ids. The ids are stored as JSON
 * array text under one default-preferences key, and every change loads, edits and rewrites the
 * whole array. Scheduling and cancelling must build intents with the same receiver class, data,
 * action and request code for the cancel to reach the scheduled alarm.
 */
package com.welmelin.noah.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationHelper {

	/**
	 * Action shared by the scheduling and cancelling intents; PendingIntent matching compares it,
	 * so changing it between the two calls leaves alarms uncancellable.
	 */
	public static String NotificationHelperAction = "com.welmelin.bbee.Notification.Now";
	/**
	 * Preference key whose value is the JSON text of the id array, such as "[3,7]".
	 */
	public static final String KEY_NOTIFICATION_IDS = "KEY_NOTIFICATION_IDS";

	private static void saveNewNotificationId(Context context, int notificationId) throws JSONException
	{
		// Duplicates are skipped: with stored [3,7], saving 7 returns without a write.
		JSONArray ids = loadNotificationIds(context);
		for(int i = 0; i < ids.length(); i++)
		{
			if(ids.getInt(i) == notificationId)
			{
				return;
			}
		}
		ids.put(notificationId);
		saveNotificationId(context, ids);
	}

	@SuppressWarnings("SameParameterValue")
	static void removeNotificationId(Context context, int notificationId) throws JSONException
	{
		// Only the first matching entry is removed, and nothing is written when the id is absent.
		JSONArray ids = loadNotificationIds(context);
		for(int i = 0; i < ids.length(); i++) {
			if (ids.getInt(i) == notificationId) {
				ids.remove(i);
				saveNotificationId(context, ids);
				return;
			}
		}
	}
	@SuppressWarnings("SameParameterValue")
	private static void saveNotificationId(Context context, JSONArray ids) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(KEY_NOTIFICATION_IDS, ids.toString());
		// apply() writes to disk asynchronously but updates the in-memory preferences at once, so
		// the next load already sees the new array.
		editor.apply();
	}
	private static JSONArray loadNotificationIds(Context context) throws JSONException {
		SharedPreferences p =  PreferenceManager.getDefaultSharedPreferences(context);
		// When nothing is stored the default "[]" yields an empty array; malformed stored text
		// makes the JSONArray constructor throw JSONException.
		String ids = p.getString(KEY_NOTIFICATION_IDS, "[]");
		return new JSONArray(ids);
	}


	public static void addLocalNotification(Context context, NotificationMessage message) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NotificationReceiver.class);
		// Extras carry the text the receiver shows; the clip data below holds message.original as
		// a fallback that the receiver parses as JSON.
		intent.putExtra("title", message.title);
		intent.putExtra("id", message.id);
		intent.putExtra("msg", message.message);
		intent.putExtra("number", message.number);
		intent.setClipData(ClipData.newPlainText("title", message.original));
		intent.setData(Uri.parse("file://Patch"));
		intent.setAction(NotificationHelperAction);
		// The message id is the request code, so each id gets its own PendingIntent, and the same
		// id later cancels it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, message.id, intent, 0);
		// RTC takes wall-clock milliseconds since the epoch and does not wake the device, so a
		// sleeping device delivers the alarm on its next wake.
		alarmManager.set(AlarmManager.RTC, message.fireDate, pendingIntent);

		try
		{
			// The alarm is already set here, so a JSON failure only leaves the id unrecorded and
			// is printed.
			saveNewNotificationId(context, message.id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void clearCurrentNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notifications already posted by this app; scheduled alarms are not touched.
		manager.cancelAll();
	}

	public static void clearLocalNotification(Context context, int id) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.setData(Uri.parse("file://Patch"));
		intent.setAction(NotificationHelperAction);
		// The request code, data and action must equal those used when scheduling to refer to
		// that alarm.
		PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		try
		{
			// Cancelling comes before the id is dropped, so a throwing cancel leaves the id stored
			// for a later retry.
			alarmManager.cancel(pending);
			removeNotificationId(context, id);
		} catch (Exception e) {
			Log.e("Notification", "AlarmManager update was not canceled. ", e);
		}
	}

	public static void clearLocalNotifications(Context activity) throws JSONException
	{
		clearCurrentNotification(activity);
		JSONArray ids = loadNotificationIds(activity);
		// Walks from the end so that removing index i never shifts an entry not yet visited.
		for(int i = ids.length() - 1; i >= 0; i--)
		{
			try
			{
				// get returns an Object holding an Integer, and the cast unboxes it; a failure for
				// one id is ignored so the rest are still cleared.
				clearLocalNotification(activity, (int)ids.get(i));
			}
			catch(Exception ignored) {}
			ids.remove(i);
		}
		// clearLocalNotification also rewrites the stored list for each id, but this final save
		// writes the emptied local array last.
		saveNotificationId(activity, ids);
	}
}
