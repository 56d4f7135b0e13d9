/*
 * Formats dates, byte counts and time offsets as short human-readable strings for display.
 */
package it.minnow.foldr.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Humaniser
{
    /**
     * Uses English day and month names whatever the device locale, e.g. "Tue, 05 Mar ..., 14:07"
     * in 24-hour time.
     */
    private static final SimpleDateFormat HUMAN_DATE_FORMAT = new SimpleDateFormat("E, dd MMM yyyy, HH:mm", Locale.ENGLISH);

    public static String stringForDate(Date date)
    {
        if(date != null)
        {
            return HUMAN_DATE_FORMAT.format(date);
        }
        else
        {
            return "Unknown";
        }
    }

    @SuppressLint("DefaultLocale")
    public static String stringForBytes(Context ctx, long bytes)
    {
        return Formatter.formatShortFileSize(ctx, bytes);
    }

    /**
     * With si set, uses powers of 1000 and one decimal place: 1,536,000 bytes gives exp 2 (log
     * base 1000 is about 2.06), prefix "M" and "1.5 MB". Values under 1000 are shown as "<n> B".
     * Without si, formatting falls back to the platform formatter.
     */
    @SuppressLint("DefaultLocale")
    public static String stringForBytes(Context ctx, long bytes, boolean si)
    {
        if(si)
        {
            long unit = 1000;
            if(bytes < unit)
            {
                return bytes + " B";
            }

            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = ("kMGTPE").charAt(exp - 1) + "B";
            return String.format(Locale.getDefault(), "%.1f %s", bytes / Math.pow(unit, exp), pre);
        }
        else
        {
            return stringForBytes(ctx, bytes);
        }
    }

    /**
     * The offset is taken relative to now, so a negative value reads as the past. When
     * nullStringId is not -1, a zero offset returns that string resource instead.
     */
    public static String minutesForMilliseconds(Context context, long millisOffset, int nullStringId)
    {
        if(nullStringId != -1 && millisOffset == 0)
        {
            return context.getString(nullStringId);
        }

        long currentTime = System.currentTimeMillis();
        // Minute resolution means offsets under a minute are shown as the current minute.
        return DateUtils.getRelativeTimeSpanString(currentTime + millisOffset, currentTime, DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
