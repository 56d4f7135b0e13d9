/*
 * Lists the auto-logout choices, each holding its timeout in milliseconds, and maps between that
 * timeout, its display text and the constant. Display text is built once per constant and cached,
 * so getEnumFromDescription compares against the same strings getStringValue hands out. Both
 * reverse lookups fall back to AUTO_LOGOUT_NEVER when nothing matches.
 */
package it.minnow.foldr.models;

import android.content.Context;

import it.minnow.foldr.R;
import it.minnow.foldr.utils.Humaniser;

public enum AutoLogout {

	AUTO_LOGOUT_NEVER (minutesToMS(0)),
	AUTO_LOGOUT_01_MINS (minutesToMS(1)),
	AUTO_LOGOUT_02_MINS (minutesToMS(2)),
	AUTO_LOGOUT_05_MINS (minutesToMS(5)),
	AUTO_LOGOUT_10_MINS (minutesToMS(10)),
	AUTO_LOGOUT_15_MINS (minutesToMS(15)),
	AUTO_LOGOUT_30_MINS (minutesToMS(30));

	////////////////////////////////////////////////////////////////////////////////
	// 
	// PROPERTIES
	//
	////////////////////////////////////////////////////////////////////////////////

	private final long periodMS;
	/**
	 * Cached display text, filled on the first getStringValue call and then reused, even when a
	 * later call passes a different Context.
	 */
	private String stringValue;

	////////////////////////////////////////////////////////////////////////////////
	// 
	// CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////
	
    private AutoLogout(long periodMs) {
    	this.periodMS = periodMs;
    }

    ////////////////////////////////////////////////////////////////////////////////
	// 
	// GETTERS/SETTERS
	//
	////////////////////////////////////////////////////////////////////////////////

	public long getPeriodMS() {
		return periodMS;
	}

	public String getStringValue(Context context) {
		if (stringValue==null) {
			// R.string.DISABLED is handed to Humaniser along with the period, which for
			// AUTO_LOGOUT_NEVER is 0.
			stringValue = Humaniser.minutesForMilliseconds(context, periodMS, R.string.DISABLED);
		}
		return stringValue;
	}

    ////////////////////////////////////////////////////////////////////////////////
	// 
	// STATICS
	//
	////////////////////////////////////////////////////////////////////////////////

	static long minutesToMS(long minutes) {
		// For example, 5 minutes gives 5 * 60 * 1000 = 300000 ms, and 0 minutes gives 0 for
		// AUTO_LOGOUT_NEVER.
		return minutes * 60 * 1000;
	}

	/**
	 * The match is exact on milliseconds, so an unlisted period such as 180000 (3 minutes) returns
	 * AUTO_LOGOUT_NEVER.
	 */
	public static AutoLogout getEnumFromPeriod(long period) {
		AutoLogout[] autoLogouts = values();
		for (AutoLogout a : autoLogouts) {
			if (a.getPeriodMS()==period) {
				return a;
			}
		}
		return AUTO_LOGOUT_NEVER;
	}

	public static AutoLogout getEnumFromDescription(Context context, String description) {
		AutoLogout[] autoLogouts = values();
		for (AutoLogout a : autoLogouts) {
			// description must be non-null because equals is called on it, and each getStringValue
			// call here fills that constant's cache.
			if (description.equals(a.getStringValue(context))) {
				return a;
			}
		}
		return AUTO_LOGOUT_NEVER;
	}

}
