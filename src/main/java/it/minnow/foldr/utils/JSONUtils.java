/*
 * Reads values out of org.json objects and arrays without letting JSONException escape: each
 * getter catches the failure and returns a fallback (null, -1 or a caller's default), so callers
 * test the result instead of wrapping calls in try blocks. Dates are read as strings through
 * getString and parsed with two fixed English patterns in turn, and getFormattedDate writes them
 * back in the second pattern.
 */
package it.minnow.foldr.utils;

import it.minnow.foldr.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * Both patterns use Locale.ENGLISH so month and day names parse the same whatever the device
	 * language; the second pattern is also the output format of getFormattedDate.
	 */
	private static final SimpleDateFormat V4_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
	private static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

	public static JSONObject fromString(String jsonString) {
		JSONObject result = null;

		try {
			result = new JSONObject(jsonString);
		} catch (Exception ex) {
			Logger.e("Foldr", "Cannot create JSON object from: " + jsonString);
		}
		return result;
	}

	public static long getLong(JSONObject json, String key) {
		// -1 comes back for a missing key, for a non-numeric value and for a stored -1, so callers
		// cannot tell these cases apart.
		long result = -1;

		try {
			result = json.getLong(key);
		} catch (JSONException ex) {
		}

		return result;
	}

	public static JSONObject get(JSONArray json, int i) {
		JSONObject result = null;

		try {
			result = (JSONObject) json.get(i);
		} catch (JSONException ex) {
		}
		return result;
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		JSONObject result = null;

		try {
			if (json != null && json.has(key)) {
				result = json.getJSONObject(key);
			}
		} catch (JSONException ex) {
		}
		return result;
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		JSONArray result = null;

		try {
			if (json.has(key)) {
				result = json.getJSONArray(key);
			}
		} catch (JSONException ex) {
		}
		return result;
	}

	public static Date getDate(String jsonDate) {
		Date result = null;

		if (jsonDate == null)
			return null;

		try {
			// A string that fails the first pattern falls through to the second; only when both
			// fail is a warning logged and null returned.
			result = V4_DATE_FORMAT.parse(jsonDate);
		} catch (Exception ex) {
			try {
				result = DB_DATE_FORMAT.parse(jsonDate);
			} catch (Exception ex1) {
				Logger.w("Foldr", "Failed to extract date from '" + jsonDate + "'");
			}
		}

		return result;
	}

	public static Date getDate(JSONObject json, String key) {
		return getDate(getString(json, key));
	}

	public static String getFormattedDate(Date date) {
		if (date == null) {
			return "Unknown";
		}

		return DB_DATE_FORMAT.format(date);
	}

	public static String getString(JSONObject json, String key) {
		String result = null;

		try {
			if (json != null && json.has(key)) {
				result = json.getString(key);

				// Both a JSON null read as text and the literal string "null" become Java null
				// here.
				if (result.contentEquals("null")) {
					result = null;
				}
			}
		} catch (Exception e) {
			Logger.w("Foldr", "Failed to extract string named '" + key + ";");
			result = null;
		}

		return result;
	}

	public static String getString(JSONObject json, String key, String backupKey) {
		String result = getString(json, key);
		if (result == null) {
			result = getString(json, backupKey);
		}
		return result;
	}

	public static boolean getBoolean(JSONObject json, String key) {
		return getBoolean(json, key, false);
	}

	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
		boolean result = defaultValue;

		if (json == null || json.has(key) == false) {
			return defaultValue;
		}

		try {
			result = json.getBoolean(key);
		} catch (Exception ex) {
			try {
				// A value the library cannot read as a boolean, such as the number 1, is retried
				// as an int: 1 gives true, any other int gives false, and a non-numeric value
				// leaves the default.
				int resultAsInt = json.getInt(key);
				result = (resultAsInt == 1);
			} catch (Exception ex2) {
			}
		}

		return result;
	}
}
