/*
 * Drives MainActivity under Robolectric and checks local notifications that NativeInterface
 * schedules. Each notification added becomes one alarm in the shadow AlarmManager. Firing that
 * alarm posts a notification under the same id, with the given title and message, on a channel
 * that exists. Bringing the activity back to the foreground leaves no notification posted.
 * Clearing by id drops that one alarm, and clearing all drops the rest. setUp builds a created,
 * started and resumed activity before each test, so its services are in place when the native
 * calls run.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds the JSON that the native call takes, with a fire date one minute ahead so the alarm
     * is still pending when the test looks. The title goes in unescaped, so it must hold no quote
     * or backslash.
     */
    private static void add(int id, String title) {
        NativeInterface.External_AddLocalNotification("{\"id\":" + id + ",\"title\":\"" + title
                + "\",\"message\":\"Come back\",\"fireDate\":" + (System.currentTimeMillis() + 60_000) + "}");
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        add(5, "Energy full");
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Firing the alarm sends its pending intent, and idling the main looper runs the receiver
        // before the notification is looked up by id 5.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(5);
        assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));

        // A pause and resume cycle is expected to clear every posted notification.
        controller.pause().resume();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void clearCancelsScheduledNotifications() {
        add(1, "one");
        add(2, "two");
        add(3, "three");

        NativeInterface.External_ClearNotification(2);
        // Three adds and one clear by id leave 3 - 1 = 2 scheduled alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());

        NativeInterface.External_ClearLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
