/*
 * Runs when a shown notification is dismissed. It rebuilds the descriptor from the marshalled
 * bytes in the intent and, if repeat-on-delete is on, schedules a one-time follow-up under the
 * same id. Each follow-up waits for the first remaining delay and carries the rest, so each
 * dismissal uses up one delay.
 */
package com.welsaria.notification_library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

public class NotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] bytes = intent.getByteArrayExtra(NotificationReceiver.NOTIFICATION_DESC);
        Parcel parcel = ParcelableUtil.unmarshall(bytes);
        NotificationDesc notificationDesc = new NotificationDesc(parcel);

        if(notificationDesc.isRepeatOnDelete()) {
            Notifier notifier = new Notifier(context.getApplicationContext());
            int[] onDeleteRepeatDelays = notificationDesc.getOnDeleteRepeatDelays();
            // For delays {60, 300}, the follow-up fires in 60 seconds carrying {300}. Dismissing
            // that one schedules a last follow-up in 300 seconds with no delays, which ends the
            // chain.
            if(onDeleteRepeatDelays.length>1) {
                int [] newOnDeleteRepeatDelays = new int[onDeleteRepeatDelays.length-1];
                System.arraycopy(onDeleteRepeatDelays, 1, newOnDeleteRepeatDelays, 0, newOnDeleteRepeatDelays.length);
                notifier.scheduleDelayed(notificationDesc.getId(), notificationDesc.isVibrate(), notificationDesc.isSound(), notificationDesc.getTitle(), notificationDesc.getText(), onDeleteRepeatDelays[0], newOnDeleteRepeatDelays);
            }
            else {
                notifier.scheduleDelayed(notificationDesc.getId(), notificationDesc.isVibrate(), notificationDesc.isSound(), notificationDesc.getTitle(), notificationDesc.getText(), onDeleteRepeatDelays[0]);
            }
        }
    }
}
