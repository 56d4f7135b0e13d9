package it.minnow.foldr.managers;

import android.content.Context;

import it.minnow.foldr.R;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.LocaliseOptions;

import java.util.HashMap;
import java.util.regex.Matcher;

public class LocaliseManager {
    /**
     * Returns the localized text for the given textId and, optionally, applies
     * additional text to the resource.  This operation expects no parameters.
     */
    public static String ApplyOptions(Context context, int textId, LocaliseOptions options) {
        String message = context.getString(textId);
        return ApplyOptions(context, message, options);
    }

    /**
     * Returns the localized text applied with options.
     */
    public static String ApplyOptions(Context context, String text, LocaliseOptions options) {
        if (text == null || options == null) {
            return text;
        }

        // Prompt to continue?
        if (options.HasFlag(LocaliseOptions.AppendAreYouSure)) {
            text = String.format("%s\n\n%s", text, context.getString(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE));
        }

        // Notify of help desk
        if (options.HasFlag(LocaliseOptions.AppendPleaseContactYourSystemAdministrator)) {
            text = String.format("%s\n\n%s", text, context.getString(R.string.MESSAGE_CONTACT_SYS_ADMIN));
        }

        // Continue message
        if (options.HasFlag(LocaliseOptions.AppendEllipsis)) {
            text = text + "...";
        }

        return text;
    }

    /**
     * Returns the localized text for the given textId.  This operation substitutes every
     * instance of the given key with the value found via the valueId resource for the given
     * localized value.
     */
    public static String LocaliseUsingKeyValue(Context context, int textId, String key, int valueId) {
        String value = context.getString(valueId);
        return LocaliseUsingKeyValue(context, textId, key, value, null);
    }

    /**
     * Returns the localized text for the given textId.  This operation substitutes every
     * instance of the given key with the given value.
     */
    public static String LocaliseUsingKeyValue(Context context, int textId, String key, String value) {
        return LocaliseUsingKeyValue(context, textId, key, value, null);
    }

    /**
     * Returns the localized text for the given textId.  This operation substitutes every
     * instance of the given key with the given value.  Optional text may be appended.
     */
    public static String LocaliseUsingKeyValue(Context context, int textId, String key, String value, LocaliseOptions options) {
        if (key == null || value == null) {
            String text = context.getString(textId);
            Logger.w(Logger.TAG, "LocaliseManager: null key/value: " + text);
            return text;
        }

        HashMap<String, String> dictionary = new HashMap<String, String>();
        dictionary.put(key, value);

        return LocaliseUsingDictionary(context, textId, dictionary, options);
    }

    /**
     * Returns the localized text matching the given textId formatted
     * using the given dictionary.
     */
    public static String LocaliseUsingDictionary(Context context, int textId, HashMap<String, String> dictionary) {
        return LocaliseUsingDictionary(context, textId, dictionary, null);
    }

    private static String LocaliseUsingDictionary(Context context, int textId, HashMap<String, String> dictionary, LocaliseOptions options) {
        String message = context.getString(textId);

        if (dictionary == null) {
            Logger.w(Logger.TAG, "LocaliseManager: null dictionary for: " + message);
            return message;
        }

        for (String key : dictionary.keySet()) {
            String value = dictionary.get(key);
            String regex = String.format("\\{\\s*\\{\\s*%s\\s*\\}\\s*\\}", key);
            try {
                message = message.replaceAll(regex, Matcher.quoteReplacement(value));
            }
            catch(Exception ex) {
                Logger.w(Logger.TAG, "LocaliseManager: Regex error '" + regex + "'. Reason=" + ex.getLocalizedMessage());
            }
        }

        return ApplyOptions(context, message, options);
    }
}
