/*
 * Stores booleans as one byte and nullable dates as epoch milliseconds in a Parcel, with -1
 * marking null; reads must come in the same order as the writes.
 */
package it.minnow.foldr.utils;

import android.os.Parcel;

import java.util.Date;

public class ParcelUtils {
	public static void writeBoolean(Parcel out, boolean value) {
		out.writeByte((byte) (value ? 1 : 0));
	}

	public static boolean readBoolean(Parcel in) {
		return in.readByte() != 0;
	}

	public static void writeDate(Parcel out, Date date) {
		out.writeLong(date == null ? -1 : date.getTime());
	}

	public static Date readDate(Parcel in) {
		long dateAsLong = in.readLong();

		if (dateAsLong == -1) {
			return null;
		} else {
			return new Date(dateAsLong);
		}
	}
}
