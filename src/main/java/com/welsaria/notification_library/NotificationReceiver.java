/*
 * Turns an alarm broadcast back into a posted notification. The Notification arrives ready to post
 * as a Parcelable extra, while its descriptor arrives as raw bytes that ParcelableUtil turns into
 * a Parcel before a NotificationDesc is built from it, only so that its id can be read.
 */
package com.welsaria.notification_library;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

/**
 * Receives every alarm that Notifier schedules and posts the prebuilt Notification under the id of
 * the descriptor that travels with it.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Extra keys that the sender must use for the two values; onReceive reads nothing else from
     * the intent.
     */
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_DESC = "notification_desc";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        byte[] bytes = intent.getByteArrayExtra(NOTIFICATION_DESC);
        Parcel parcel = ParcelableUtil.unmarshall(bytes);
        NotificationDesc notificationDesc = new NotificationDesc(parcel);

        // Posting under an id that is already showing replaces that notification rather than
        // adding a second one.
        notificationManager.notify(notificationDesc.getId(), notification);
    }
}
