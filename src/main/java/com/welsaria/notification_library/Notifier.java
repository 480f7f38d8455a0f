/*
 * Schedules local notifications through AlarmManager and keeps small per-app state in a private
 * shared preferences file. Each scheduling helper works out a first fire time and repeat settings,
 * wraps them in a NotificationDesc and passes it to schedule. schedule builds the Notification at
 * once and sets an alarm that broadcasts it, with the marshalled descriptor, to
 * NotificationReceiver. The built notification sends taps to NotificationTouchReceiver and
 * dismissals to NotificationDeleteReceiver, each carrying the same descriptor. Alarms are keyed by
 * notification id and by whether they repeat, and stop cancels both kinds for an id.
 */
package com.welsaria.notification_library;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class Notifier {

    /**
     * Intent action that tells a repeating alarm apart from a one-time alarm with the same id,
     * since intents with different actions do not match as PendingIntents.
     */
    private static final String REPEAT = "repeat";

    private Context mContext = null;

    public Notifier(Activity activity) {
	   // Keeps the application context rather than the activity.
	   mContext = activity.getApplicationContext();
    }
	
	public Notifier(Context context){
        mContext = context;
	}

    /**
     * Preference key per id, so id 7 gives "StartupFromNotification-7".
     */
    private static String touchStr(int notificationId) {
        return "StartupFromNotification-" + Integer.toString(notificationId);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following getTouched already sees the value.
     */
    public void setTouched(int id, boolean touched) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(touchStr(id), touched);
        editor.apply();
    }

    /**
     * False for an id that was never recorded.
     */
    public boolean getTouched(int id) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("name", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(touchStr(id), false);
    }

    /**
     * An unset count reads as 0, so the first call stores 1, while a decrement on a fresh store
     * stores -1.
     */
    public void incrScheduledCount() {
        setScheduledCount(getScheduledCount()+1);
    }

    public void decrScheduledCount() {
        setScheduledCount(getScheduledCount()-1);
    }

    public void setScheduledCount( int count ) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("ScheduledCount", count);
        editor.apply();

    }

    public int getScheduledCount(){
        SharedPreferences sharedPref = mContext.getSharedPreferences("name", Context.MODE_PRIVATE);
        return sharedPref.getInt("ScheduledCount", 0);
    }

    private Notification getNotification(NotificationDesc notificationDesc) {

        // Tap and dismiss intents share the id as request code but target different receivers, so
        // their PendingIntents stay distinct. FLAG_UPDATE_CURRENT swaps in the latest descriptor
        // for an id.
        Intent contentIntent = new Intent(mContext, NotificationTouchReceiver.class);
        contentIntent.putExtra(NotificationReceiver.NOTIFICATION_DESC, ParcelableUtil.marshall(notificationDesc));
        PendingIntent pendingContentIntent = PendingIntent.getBroadcast(mContext, notificationDesc.getId(), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(mContext, NotificationDeleteReceiver.class);
        // As in schedule, so a follow-up's descriptor does not overwrite its repeating original's.
        deleteIntent.setAction(notificationDesc.isRepeat() ? REPEAT : null);
        deleteIntent.putExtra(NotificationReceiver.NOTIFICATION_DESC, ParcelableUtil.marshall(notificationDesc));
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(mContext, notificationDesc.getId(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The when time shows the scheduled instant rather than the post time, and auto-cancel
        // removes the notification once it is tapped.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(notificationDesc.getTitle())
                .setContentText(notificationDesc.getText())
                .setWhen(notificationDesc.getCalendar().getTimeInMillis())
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_metrio)
                .setGroupSummary(true)
                .setGroup("app")
                .setContentIntent(pendingContentIntent)
                .setDeleteIntent(pendingDeleteIntent);

        if (notificationDesc.isVibrate()) {
            // Pattern values alternate wait and vibrate in milliseconds: start at once, vibrate
            // 100, pause 200, vibrate 300.
            builder.setVibrate(new long[]{0, 100, 200, 300});
        }

        if(notificationDesc.isSound()){
            // Resource URI built from the package name and the raw resource id of the sound.
            builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.sound));
        }

        Notification notification = builder.build();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notification.extras.putInt("id", notificationDesc.getId());
        }
        return notification;
    }

    public void schedule(NotificationDesc notificationDesc) {
        // The notification is built now, so its title, text and sound are fixed at scheduling
        // time, not when the alarm fires.
        Notification notification = getNotification(notificationDesc);

        Intent notificationIntent = new Intent(mContext, NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notification);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_DESC, ParcelableUtil.marshall(notificationDesc));

		// A repeating alarm gets its own action, so the one-time follow-up that its dismissal
		// schedules under the same id does not replace it.
		notificationIntent.setAction(notificationDesc.isRepeat() ? REPEAT : null);
		// The notification id is the request code. Rescheduling the same id replaces that alarm
		// of the same kind, and FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notificationDesc.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (notificationDesc.isRepeat()) {
            // Inexact repeating lets the system batch deliveries. The first comes near the
            // calendar time, then one follows about every repeat interval.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, notificationDesc.getCalendar().getTimeInMillis(), notificationDesc.getRepeatInterval(), pendingIntent);
        } else {
            // A one-time alarm. A time already in the past fires right away.
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationDesc.getCalendar().getTimeInMillis(), pendingIntent);
        }
    }
	
    /**
     * Fires at the current time, one time only. The interval of 0 goes unused since repeat is off.
     */
    public void schedule(int id, boolean vibrate, boolean sound, String title, String text) {
        Calendar calendar = Calendar.getInstance();
        NotificationDesc notificationDesc = new NotificationDesc(id, vibrate, sound, title, text, calendar, false, 0);
        schedule(notificationDesc);
    }

    public void scheduleDelayed(int id, boolean vibrate, boolean sound, String title, String text, int delaySeconds) {
        Calendar calendar = Calendar.getInstance();
        // For delaySeconds 90 the alarm is set for now plus a minute and a half.
        calendar.add(Calendar.SECOND, delaySeconds);
        NotificationDesc notificationDesc = new NotificationDesc(id, vibrate, sound, title, text, calendar, false, 0);
        schedule(notificationDesc);
    }

    public void scheduleDelayed(int id, boolean vibrate, boolean sound, String title, String text, int delaySeconds, int[] onDeleteRepeatDelays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delaySeconds);
        // A null or empty delay array leaves repeat-on-delete off, giving the same result as the
        // overload without delays.
        NotificationDesc notificationDesc = new NotificationDesc(id, vibrate, sound, title, text, calendar, false, 0, onDeleteRepeatDelays);
        schedule(notificationDesc);
    }

    public void scheduleEver15minutesDelayed(int id, boolean vibrate, boolean sound, String title, String text, int delaySeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, delaySeconds);
        // First alarm after the delay, then about every 15 minutes.
        NotificationDesc notificationDesc = new NotificationDesc(id, vibrate, sound, title, text, calendar, true, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        schedule(notificationDesc);
    }

    public void scheduleTodayAt(int id, boolean vibrate, boolean sound, String title, String text, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        // The seconds and milliseconds of now are kept, so 09:00 asked at 08:12:45 gives 09:00:45.
        // A time that has already passed today fires at once, since nothing moves it to tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        NotificationDesc notificationDesc = new NotificationDesc(id, vibrate, sound, title, text, calendar, false, 0);
        schedule(notificationDesc);
    }

    public void scheduleEverydayAt(int id, boolean vibrate, boolean sound, String title, String text, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        // If the time has already passed today, the first alarm moves to tomorrow. For example,
        // asking for 09:00 at 14:30 gives 09:00 tomorrow, then every 24 hours.
        if(Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis() > 0) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        NotificationDesc notificationDesc = new NotificationDesc(id, vibrate, sound, title, text, calendar, true, AlarmManager.INTERVAL_DAY);
        schedule(notificationDesc);
    }

    public void scheduleEverydayAt(int id, boolean vibrate, boolean sound, String title, String text, int hours, int minutes, int[] onDeleteRepeatDelays) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        // Rolls to tomorrow as the overload above does. Dismissal follow-ups are one-time alarms
        // under the same id but without the repeat action, so they run beside this daily alarm
        // instead of replacing it.
        if (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis() > 0) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        NotificationDesc notificationDesc = new NotificationDesc(id, vibrate, sound, title, text, calendar, true, AlarmManager.INTERVAL_DAY, onDeleteRepeatDelays);
        schedule(notificationDesc);
    }

    public void scheduleEver15minutesAt(int id, boolean vibrate, boolean sound, String title, String text, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        // Starts at the given time, or tomorrow if it has passed, then repeats about every 15
        // minutes.
        if(Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis() > 0) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        NotificationDesc notificationDesc = new NotificationDesc(id, vibrate, sound, title, text, calendar, true, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        schedule(notificationDesc);
    }

    public void stop(int id) {
        Intent notificationIntent = new Intent(mContext, NotificationReceiver.class);
        // PendingIntent matching ignores extras. The same component, action and request code are
        // enough to cancel the alarms set in schedule, one-time and repeating.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, id, notificationIntent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The first cancel matches the one-time alarm (no action) and the second the repeating one
        // (REPEAT action). A cancel that matches nothing has no effect.
        alarmManager.cancel(pendingIntent);
        alarmManager.cancel(PendingIntent.getBroadcast(mContext, id, notificationIntent.setAction(REPEAT), 0));
    }
}
