package it.minnow.foldr.models;

import java.util.Locale;

/**
 * DurationFormatter 
 *
 * Formats a duration in milliseconds into a good string, and for an entire range 
 * (given a maxDuration) does so consistently, so for example, if you pass in 
 * maxDuration of 22:31, formatTime will always return a value like "00:03" but 
 * never "0:00:03", if your maxDuration in "23:02:33" then formatTime will return 
 * a value like "0:00:21", "1:02:56" and so on, always formating times in a consistent manner.
 *
 */

public class DurationFormatter {
	
	/**
	 * The maximum in milliseconds fixes the layout for every formatTime call. Its sign does not
	 * matter.
	 */
	private final int maxDuration;

	private enum DurationType {
		DurationTypeHMMSS 	,
		DurationTypeMMSS ,
		DurationTypeMSS  ,
		DurationTypeSS   ,
		DurationTypeS;
	}

	private DurationType durationType;

	public DurationFormatter(int maxDuration) {
		this.maxDuration = maxDuration;
		this.calculateDurationType();
	}

	private void calculateDurationType() {
		// Integer division drops leftover milliseconds. For example, 22:31 is 1351000 ms, which
		// gives 1351 s, 0 h and 22 min, so MMSS.
		int maxDurationSeconds = Math.abs((maxDuration / 1000));

		int hours = (maxDurationSeconds / 3600);
		int minutes = ((maxDurationSeconds % 3600)/60);
		int seconds = (maxDurationSeconds % 60);

		// The widest non-zero field of the maximum picks the layout. More than 9 minutes or
		// seconds needs two digits.
		if (hours > 0) {
			durationType = DurationType.DurationTypeHMMSS;
		} else if (minutes > 9) {
			durationType = DurationType.DurationTypeMMSS;
		} else if (minutes > 0) {
			durationType = DurationType.DurationTypeMSS;
		} else if (seconds > 9) {
			durationType = DurationType.DurationTypeSS;		
		} else {
			durationType = DurationType.DurationTypeS;
		}

	}

	public String formatTime(int duration) {
		// Durations longer than the maximum are not widened. In MMSS, 3725000 ms gives 3725 s, and
		// dropping the hour gives "02:05".
		int durationSeconds = Math.abs((duration / 1000));

		// The sign comes from the raw milliseconds. So -999 ms truncates to 0 s but prints "-0" in
		// the S layout.
		String sign = (duration < 0) ? "-" : "";
		String result;
		int hours, minutes, seconds;
		switch (durationType) {
			case DurationTypeHMMSS:
				hours = (durationSeconds / 3600);
				minutes = ((durationSeconds % 3600)/60);
				seconds = (durationSeconds % 60);
				// Locale.ENGLISH keeps ASCII digits whatever the device locale is.
				result = String.format(Locale.ENGLISH, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
				break;
			case DurationTypeMMSS:
				minutes = ((durationSeconds % 3600)/60);
				seconds = (durationSeconds % 60);
				result = String.format(Locale.ENGLISH, "%s%02d:%02d", sign, minutes, seconds);
				break;
			case DurationTypeMSS:
				minutes = ((durationSeconds % 3600)/60);
				seconds = (durationSeconds % 60);
				result = String.format(Locale.ENGLISH, "%s%d:%02d", sign, minutes, seconds);
				break;
			case DurationTypeSS:
				seconds = (durationSeconds % 60);
				// The SS and S layouts drop whole minutes. Only seconds mod 60 are shown.
				result = String.format(Locale.ENGLISH, "%s%02d", sign, seconds);
				break;
			case DurationTypeS:
			default:
				seconds = (durationSeconds % 60);
				result = String.format(Locale.ENGLISH, "%s%d", sign, seconds);
				break;
		}
		return result;
	}
	
}
