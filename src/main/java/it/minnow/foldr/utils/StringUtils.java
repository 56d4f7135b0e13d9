/*
 * Small string helpers: length bounds, blank detection and a masked form of text for display.
 */
package it.minnow.foldr.utils;

public class StringUtils {

	static boolean isTextLengthValid(String text, int minLen, int maxLen) {
		// A bound set to -1 is skipped; text must not be null.
		boolean result = true;

		if (minLen != -1) {
			if (text.length() < minLen) {
				result = false;
			}
		}

		if (maxLen != -1) {
			if (text.length() > maxLen) {
				result = false;
			}
		}

		return result;
	}

	public static boolean isTextEmptyOrWhitespace(String text) {
		if (text == null) {
			return true;
		}

		return (text.trim().length() == 0);
	}

	public static String sensitiveText(String text, boolean hideAll) {
		if (isTextEmptyOrWhitespace(text)) {
			return "<empty>";
		}

		if (hideAll) {
			return "<hidden>";
		}

		// Up to a third of the text shows at each end, capped at ten characters: "abcdefghij"
		// becomes "abc...hij", and text of one or two characters becomes just "...".
		int offset = Math.min(text.length() / 3, 10);
		return text.substring(0, offset) + "..." + text.substring(text.length() - offset);
	}
}
