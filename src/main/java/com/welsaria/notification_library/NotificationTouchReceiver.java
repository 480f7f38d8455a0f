/*
 * Runs when the user taps a notification. It rebuilds the descriptor from the intent, records in
 * shared preferences that this id was touched, and opens the app's launch activity.
 */
package com.welsaria.notification_library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

public class NotificationTouchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] bytes = intent.getByteArrayExtra(NotificationReceiver.NOTIFICATION_DESC);
        Parcel parcel = ParcelableUtil.unmarshall(bytes);
        NotificationDesc notificationDesc = new NotificationDesc(parcel);

        Notifier notifier = new Notifier(context.getApplicationContext());
        notifier.setTouched(notificationDesc.getId(), true);

        // Null when the package has no launcher activity, and then only the touched flag is
        // recorded.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Starting an activity from a receiver context requires a new task
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
