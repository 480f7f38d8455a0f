/*
 * Drives Notifier through a Robolectric Activity and checks what lands in the shadow AlarmManager
 * and NotificationManager. Alarms are fired by sending their PendingIntents and then draining the
 * main looper, so the receiver has run before anything is asserted. Dismissals and taps reuse the
 * notification's own deleteIntent and contentIntent, so follow-up alarms and touch flags come from
 * the same receivers Android would call.
 */
package com.welsaria.notification_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

/**
 * Each job as an app calls it and Android delivers it: the alarm, tap and dismissal are sent as
 * the PendingIntents that AlarmManager and the notification hold, and reach the manifest's
 * receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final Notifier notifier = new Notifier(Robolectric.buildActivity(Activity.class).setup().get());

    /**
     * Broadcasts are queued on the main looper, so idle() runs the receiver before send returns.
     */
    private static void send(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Fires the next alarm as AlarmManager does, and returns what was posted under the id.
    private Notification fire(int id) throws Exception {
        send(alarms.getNextScheduledAlarm().operation);
        return notifications.getNotification(id);
    }

    /**
     * The trigger time is read from the clock during scheduling, so it must lie between before +
     * delay and now + delay; for example, before = 1000 and 90 seconds require at least 91000.
     */
    private static void assertDelay(long before, int seconds, ScheduledAlarm alarm) {
        assertTrue(alarm.triggerAtTime >= before + seconds * 1000L);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + seconds * 1000L);
    }

    @Test
    public void delayedNotificationPostsWhenItsAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        notifier.scheduleDelayed(7, true, true, "Title", "Text", 90);
        assertDelay(before, 90, alarms.peekNextScheduledAlarm());
        // An interval of 0 marks a one-shot alarm.
        assertEquals(0, alarms.peekNextScheduledAlarm().interval);

        Notification notification = fire(7);
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With both booleans set, the vibration pattern and the raw sound resource appear on the
        // notification.
        assertArrayEquals(new long[]{0, 100, 200, 300}, notification.vibrate);
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sound), notification.sound);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(R.mipmap.ic_metrio, notification.getSmallIcon().getResId());
        assertEquals("app", notification.getGroup());
    }

    @Test
    public void repeatingAlarmsStartAtTheNextTimeAndKeepTheirInterval() throws Exception {
        long before = System.currentTimeMillis();
        notifier.scheduleEverydayAt(3, false, false, "Daily", "Text", 9, 0);
        ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // 9:00 falls today if it has not passed yet and tomorrow otherwise, so the trigger is
        // always within the next 86400000 ms, one day.
        assertTrue(daily.triggerAtTime >= before && daily.triggerAtTime < before + 86400000L);
        assertEquals(86400000L, daily.interval);
        assertEquals("Daily", fire(3).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        notifier.scheduleEver15minutesDelayed(4, false, false, "Quarter", "Text", 60);
        // 900000 ms is fifteen minutes; the 60-second start delay does not change the interval.
        assertEquals(900000L, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void dismissalShowsTheNotificationAgainAfterEachDelay() throws Exception {
        // Initial delay 0, then the array {60, 300} sets one follow-up per dismissal: 60 seconds
        // after the first dismissal, then 300 seconds after the second.
        notifier.scheduleDelayed(5, false, false, "Again", "Text", 0, new int[]{60, 300});
        long before = System.currentTimeMillis();
        send(fire(5).deleteIntent);
        assertDelay(before, 60, alarms.peekNextScheduledAlarm());

        before = System.currentTimeMillis();
        send(fire(5).deleteIntent);
        assertDelay(before, 300, alarms.peekNextScheduledAlarm());

        // The last follow-up carries no delays, so dismissing it shows nothing again.
        send(fire(5).deleteIntent);
        assertNull(alarms.peekNextScheduledAlarm());

        // A daily notification keeps its daily alarm and, the next day, its delays.
        notifier.scheduleEverydayAt(6, false, false, "Daily", "Text", 9, 0, new int[]{60});
        // Two passes check that the follow-up delays start over on each firing of the daily alarm
        // instead of being used up.
        for (int day = 0; day < 2; day++) {
            send(alarms.peekNextScheduledAlarm().operation);
            send(notifications.getNotification(6).deleteIntent);
            // The daily alarm plus exactly one one-shot follow-up; the dismissal must not replace
            // the repeating alarm.
            assertEquals(2, alarms.getScheduledAlarms().size());
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Only the one-shot follow-up is fired, so the daily alarm stays scheduled for the
                // next pass.
                if (alarm.interval == 0) {
                    alarms.fireAlarm(alarm);
                }
            }
        }
    }

    @Test
    public void tapRecordsTheTouchAndOpensTheLaunchActivity() throws Exception {
        // Registers a launcher activity for the package so the tap has an activity to resolve and
        // start.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = "com.example.MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);

        notifier.schedule(9, false, false, "Tap", "Text");
        send(fire(9).contentIntent);

        // A fresh Notifier reads the flag, which shows it is stored outside the instance that
        // scheduled the notification.
        assertTrue(new Notifier(app).getTouched(9));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.MainActivity", started.getComponent().getClassName());
        // The activity is started from a receiver, not from an Activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        notifier.setTouched(9, false);
        assertFalse(notifier.getTouched(9));
    }

    @Test
    public void stopCancelsOnlyTheAlarmOfThatId() throws Exception {
        notifier.scheduleDelayed(1, false, false, "One", "Text", 60);
        notifier.scheduleEverydayAt(1, false, false, "One", "Text", 9, 0);
        notifier.scheduleDelayed(2, false, false, "Two", "Text", 60);
        // Both alarms for id 1, the one-shot and the daily one, must go, while id 2's alarm stays.
        notifier.stop(1);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(fire(2));
        // Notification 1 was never posted because its alarms were cancelled before firing.
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void scheduledCountIsKeptInTheNamePreferences() {
        notifier.setScheduledCount(2);
        notifier.incrScheduledCount();
        notifier.incrScheduledCount();
        notifier.decrScheduledCount();

        // 2 + 1 + 1 - 1 = 3, read back through a new instance.
        assertEquals(3, new Notifier(app).getScheduledCount());
        // The default of -1 makes the check fail if the key were never written.
        assertEquals(3, app.getSharedPreferences("name", Context.MODE_PRIVATE).getInt("ScheduledCount", -1));
    }

    @Test
    public void missingOrEmptyDelaysAndMissingLaunchActivityCrashNoReceiver() throws Exception {
        // A null delay array must behave like an empty one: the dismissal schedules nothing.
        notifier.scheduleDelayed(11, false, false, "Null delays", "Text", 0, null);
        send(fire(11).deleteIntent);
        assertNull(alarms.peekNextScheduledAlarm());

        notifier.scheduleDelayed(12, false, false, "Empty delays", "Text", 0, new int[0]);
        Notification notification = fire(12);
        assertNotNull(notification);
        send(notification.deleteIntent);
        assertNull(alarms.peekNextScheduledAlarm());

        // No launcher activity is registered in this test, so the tap still records the touch but
        // starts nothing.
        send(notification.contentIntent);
        assertTrue(notifier.getTouched(12));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
