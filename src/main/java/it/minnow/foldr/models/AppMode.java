/*
 * Stores the app's operating mode, SHARED or PERSONAL, through Configuration as the constant's
 * name and reads it back with valueOf. A missing stored value reads as null, so both boolean
 * checks return false until a mode has been set.
 */
package it.minnow.foldr.models;

import android.content.Context;

import it.minnow.foldr.configuration.Configuration;

public enum AppMode {

	SHARED, PERSONAL;

	////////////////////////////////////////////////////////////////////////////////
	// 
	// CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////
	
    private AppMode() {
    }

	private static AppMode getAppMode(String value) {
		// valueOf throws IllegalArgumentException if the stored text matches no constant name
		// exactly.
		return value==null ? null : AppMode.valueOf(value);
	}

	public static void setAppMode(Context context, AppMode mode) {
		Configuration.setAppMode(context, mode==null ? null : mode.toString());
	}

	public static AppMode getAppMode(Context context) {
		String mode = Configuration.getAppMode(context);
		return mode == null ? null : getAppMode(mode);
	}

    public static boolean isAppModeShared(Context context) {
        AppMode mode = getAppMode(context);
        return mode != null && mode == AppMode.SHARED;
    }

    public static boolean isAppModePersonal(Context context) {
        AppMode mode = getAppMode(context);
        return mode != null && mode == AppMode.PERSONAL;
    }

}
