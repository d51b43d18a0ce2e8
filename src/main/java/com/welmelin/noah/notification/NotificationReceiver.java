/*
 * Handles the alarm broadcast scheduled by NotificationHelper, posts a notification that opens
 * MainActivity, and then removes its id from the helper's stored list. The title and text come
 * from the intent extras. When the title extra is empty they come from JSON held in the intent's
 * clip data. Any failure while building or posting is printed and the broadcast is dropped.
 */
package com.welmelin.noah.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.welmelin.noah.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent == null)
			return;
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent activityIntent = new Intent(context.getApplicationContext(), MainActivity.class);

			// The small icon is looked up by name at runtime; getIdentifier gives 0 when no
			// drawable named app_icon exists.
			int iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

			Notification.Builder builder = new Notification.Builder(context);
			// A non-empty title extra selects the extras; otherwise the clip data text is parsed,
			// and missing "title" or "message" keys give empty strings.
			if(!TextUtils.isEmpty(intent.getStringExtra("title"))) {
				builder.setContentTitle(intent.getStringExtra("title"));
				builder.setContentText(intent.getStringExtra("msg"));
			} else {
				Log.i("Unity", "extraData missing, use clipdata");
				// Throws when no clip data was attached; the outer catch then drops the
				// notification.
				String original = intent.getClipData().getItemAt(0).getText().toString();
				JSONObject content = new JSONObject(original);
				builder.setContentTitle(content.optString("title", ""));
				builder.setContentText(content.optString("message", ""));
			}
			// Tapping the notification dismisses it.
			builder.setAutoCancel(true);
			builder.setSmallIcon(iconId);
			// setChannelId needs API 26 or later, and the channel must exist for the notification to show.
			notificationManager.createNotificationChannel(new NotificationChannel("Game", "Game", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("Game");
			// Defaults to a badge number of 1 when the extra is absent.
			builder.setNumber(intent.getIntExtra("number", 1));
			// Brings an existing MainActivity to the top and reuses it instead of stacking a new
			// one.
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one content
			// PendingIntent, refreshed each time.
			PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);
			builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			// The notification id equals the alarm's request code, so a second broadcast with the
			// same id replaces the shown notification.
			notificationManager.notify(intent.getIntExtra("id", 0), builder.build());
			try {
				// After post, remove it
				NotificationHelper.removeNotificationId(context, intent.getIntExtra("id", 0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
