/*
 * Round-trips a Parcelable through a byte array, so it can ride in an intent extra as plain bytes.
 */
package com.welsaria.notification_library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes for intent extras, and bytes back into a Parcel to read it from.
 */
public class ParcelableUtil {
    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        // The bytes are already copied out, so the pooled Parcel can go back to the pool.
        parcel.recycle();
        return bytes;
    }

    // The returned Parcel is positioned at its start, ready for a Parcel constructor.
    public static Parcel unmarshall(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // After unmarshall the read position is at the end of the data, so without this rewind the
        // constructor would read nothing.
        parcel.setDataPosition(0);
        return parcel;
    }
}
