/*
 * Decides once whether the app runs on a Chrome OS device, by matching Build.DEVICE against a
 * pattern, and caches the answer in static fields.
 */
package it.minnow.foldr.utils;

import android.os.Build;

public class HardwareUtils
{
    /**
     * Matches device names that end in "_cheets" or start with "cheets_".
     */
    private static final String ARC_DEVICE_PATTERN = ".+_cheets|cheets_.+";

    private static boolean detectedIfChromeBook = false;
    private static boolean isChromeBook = false;

    public static boolean isChromeBook()
    {
        // The first call computes the answer and later calls return the cached value; a null
        // Build.DEVICE counts as false.
        if(!detectedIfChromeBook)
        {
            isChromeBook = (Build.DEVICE != null && Build.DEVICE.matches(ARC_DEVICE_PATTERN));
            detectedIfChromeBook = true;
        }

        return isChromeBook;
    }
}
