/*
 * Describes one notification and how it is scheduled: id, vibration and sound flags, title and
 * text, first fire time, an optional repeat interval and an optional list of follow-up delays used
 * after a dismissal. It travels through intents as a Parcel holding ten strings in a fixed order.
 * writeToParcel writes them and the Parcel constructor reads them back, so the two must change
 * together. The delays travel as the text of Arrays.toString, and fromString parses them back.
 */
package com.welsaria.notification_library;

import android.app.AlarmManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Calendar;

public class NotificationDesc implements Parcelable {
    private int mId;
    private boolean mVibrate;
    private boolean mSound;
    private String mTitle;
    private String mText;
    /**
     * Only its time in milliseconds is parcelled. A rebuilt descriptor gets a fresh Calendar from
     * Calendar.getInstance() set to that instant.
     */
    private Calendar mCalendar;
    private boolean mRepeat;
    /**
     * 15 minutes in milliseconds. Both constructors overwrite it.
     */
    private long mRepeatInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    private boolean mRepeatOnDelete;
    /**
     * Delays in seconds before each follow-up after a dismissal, used from the front. Stays null
     * when the first constructor builds the descriptor.
     */
    private int[] mOnDeleteRepeatDelays = null;

    public NotificationDesc(int id, boolean vibrate, boolean sound, String title, String text, Calendar calendar, boolean repeat, long repeatInterval) {
        mId = id;
        mVibrate = vibrate;
        mSound = sound;
        mTitle = title;
        mText = text;
        mCalendar = calendar;
        mRepeat = repeat;
        // Repeat-on-delete stays off and the delays stay null, which parcel as the string "null".
        mRepeatOnDelete = false;
        mRepeatInterval = repeatInterval;
    }

    public NotificationDesc(int id, boolean vibrate, boolean sound, String title, String text, Calendar calendar, boolean repeat, long repeatInterval, int[] repeatOnDeleteDelays) {
        mId = id;
        mVibrate = vibrate;
        mSound = sound;
        mTitle = title;
        mText = text;
        mCalendar = calendar;
        mRepeat = repeat;
        mRepeatInterval = repeatInterval;
        // Repeat-on-delete is on only when there is at least one delay to wait.
        mRepeatOnDelete = repeatOnDeleteDelays != null && repeatOnDeleteDelays.length > 0;
        mOnDeleteRepeatDelays = repeatOnDeleteDelays;
    }

    public NotificationDesc(Parcel in) {
        // The array must have exactly ten slots, matching the ten strings writeToParcel writes,
        // and each index below must match its position there.
        String[] data = new String[10];
        in.readStringArray(data);
        mId = Integer.parseInt(data[0]);
        mVibrate = Boolean.parseBoolean(data[1]);
        mSound = Boolean.parseBoolean(data[2]);
        mTitle = data[3];
        mText = data[4];
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(data[5]));
        mCalendar = calendar;
        mRepeat = Boolean.parseBoolean(data[6]);
        mRepeatInterval = Long.parseLong(data[7]);
        mRepeatOnDelete = Boolean.parseBoolean(data[8]);
        mOnDeleteRepeatDelays = fromString(data[9]);
    }

    public int getId() {
        return mId;
    }

    public boolean isVibrate() {
        return mVibrate;
    }

    public boolean isSound() {
        return mSound;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    public boolean isRepeat() {
        return mRepeat;
    }

    public long getRepeatInterval() {
        return mRepeatInterval;
    }

    public boolean isRepeatOnDelete() {
        return mRepeatOnDelete;
    }

    public int[] getOnDeleteRepeatDelays() {
        return mOnDeleteRepeatDelays;
    }

    // Parses the output of Arrays.toString(int[]) back into an array
    private static int [] fromString(String source) {
        int [] result;
        // Arrays.toString(null) yields "null", so this is the form written for a descriptor
        // without delays.
        if(source.equals("null")) {
            result = null;
        }
        else
        {
            // Reverses Arrays.toString exactly, including its ", " separator. For example, "[60,
            // 300]" becomes "60, 300", then {"60", "300"}, then {60, 300}. An empty array arrives
            // as "[]" and leaves no token.
            source = source.replace("[", "").replace("]", "");
            String[] strStorage = source.isEmpty() ? new String[0] : source.split(", ");
            result = new int[strStorage.length];
            for (int ii = 0; ii < result.length; ii++) {
                result[ii] = Integer.parseInt(strStorage[ii]);
            }
        }
        return result;
    }

    /**
     * Lets Android rebuild descriptors from a Parcel by delegating to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public NotificationDesc createFromParcel(Parcel source) {
            return new NotificationDesc(source);
        }

        @Override
        public NotificationDesc[] newArray(int size) {
            return new NotificationDesc[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes out as a string: booleans as "true" or "false" and numbers in decimal,
        // so delays {60, 300} become "[60, 300]". mCalendar must be set before a descriptor is
        // parcelled.
        dest.writeStringArray(new String[] {
                Integer.toString(mId),
                Boolean.toString(mVibrate),
                Boolean.toString(mSound),
                mTitle,
                mText,
                Long.toString(mCalendar.getTimeInMillis()),
                Boolean.toString(mRepeat),
                Long.toString(mRepeatInterval),
                Boolean.toString(mRepeatOnDelete),
                Arrays.toString(mOnDeleteRepeatDelays)
        });
    }
}
