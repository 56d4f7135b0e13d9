/*
 * Keeps per-account signing keys in one JSON object, keyed by lowercased email and server URL,
 * which is encrypted as a whole and stored through Configuration's package-private signing-key
 * accessors. The object is loaded lazily into a static cache on the first save or load and never
 * reloaded. Each save updates the cache and then re-encrypts and writes the whole object. Every
 * failure is logged and swallowed: a failed save does nothing further and a failed load returns
 * null.
 */
package it.minnow.foldr.configuration;

import android.content.Context;
import android.text.TextUtils;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.CryptUtils;
import it.minnow.foldr.utils.JSONUtils;

import org.json.JSONObject;

public class SigningKeys {

    /**
     * Null only before the first load; afterwards it is always a JSONObject, empty when nothing
     * could be read, and a later save then writes an object holding only the keys added since.
     */
    private static JSONObject cachedSigningKeys;

    public static void saveSigningKey(Context context, String foldrUrl, String emailAddress, String signingKey) {
        try {
            loadSigningKeys(context);
            if (null == cachedSigningKeys) {
                throw new Exception("Failed to load signing keys");
            }

            String keyName = compileAccountKey(foldrUrl, emailAddress);
            if (TextUtils.isEmpty(keyName)) {
                throw new Exception("failed to compile account key");
            }

            Logger.d("Foldr", String.format("SigningKeys: SAVE %s", keyName));
            // The cache changes before it is persisted, so if saveSigningKeys fails, the new key
            // is still returned by loads in this process but is not stored.
            cachedSigningKeys.put(keyName, signingKey);
            saveSigningKeys(context);
        }
        catch (Exception e) {
            Logger.w("Foldr", "SigningKeys: Failed to save key. Error=" + e);
        }
    }

    public static String loadSigningKey(Context context, String foldrUrl, String emailAddress) {
        try {
            loadSigningKeys(context);
            if (null == cachedSigningKeys) {
                throw new Exception("Failed to load signing keys");
            }

            String keyName = compileAccountKey(foldrUrl, emailAddress);
            if (TextUtils.isEmpty(keyName)) {
                throw new Exception("failed to compile account key");
            }

            // getString throws JSONException when the account has no key, and the catch below
            // turns that into a null return.
            String signingKey = cachedSigningKeys.getString(keyName);
            Logger.d("Foldr", String.format("SigningKeys: LOAD %s", keyName));
            return signingKey;
        }
        catch (Exception e) {
            Logger.w("Foldr", "SigningKeys: Failed to load key. Error=" + e);
            return null;
        }
    }

    private static void loadSigningKeys(Context context) {

        final boolean needsReload = null == cachedSigningKeys;
        if (!needsReload) {
            return;
        }

        // Load the JSON object containing all the existing signing keys
        String existingKeys = Configuration.getEncryptedSigningKeys(context);
        // Each of the three failure paths (nothing stored, decryption returned null, parsing
        // returned null) leaves an empty object, so the cache is never null once this method
        // returns.
        if (null == existingKeys) {
            Logger.d("Foldr", "SigningKeys: No signing keys have been saved");
            cachedSigningKeys = new JSONObject();
            return;
        }

        String decryptedKeys = CryptUtils.decrypt(context, existingKeys);
        if (null == decryptedKeys) {
            Logger.d("Foldr", "SigningKeys: failed to decrypt signing keys");
            cachedSigningKeys = new JSONObject();
            return;
        }

        cachedSigningKeys = JSONUtils.fromString(decryptedKeys);
        if (null == cachedSigningKeys) {
            Logger.d("Foldr", "SigningKeys: failed to serialise signing keys");
            cachedSigningKeys = new JSONObject();
            return;
        }

        Logger.d("Foldr", "SigningKeys: Loaded signing keys. Count=" + cachedSigningKeys.length());
    }

    private static void saveSigningKeys(Context context) {

        if (null == cachedSigningKeys) {
            return;
        }

        // Save the new keys
        try {
            // Any exception here, including a null from encrypt, leaves the previously stored blob
            // untouched.
            String json = cachedSigningKeys.toString();
            if (null == json) {
                throw new Exception("Failed to serialise keys");
            }

            String newKeys = CryptUtils.encrypt(context, json);
            if (null == newKeys) {
                throw new Exception("Failed to encrypt keys");
            }

            Logger.d("Foldr", "SigningKeys: Saving signing keys. Count=" + cachedSigningKeys.length());
            Configuration.setEncryptedSigningKeys(context, newKeys);
        }
        catch (Exception e) {
            Logger.e("Foldr", "SigningKeys: Failed to save signing keys. Error=" + e);
        }
    }

    private static String compileAccountKey(String foldrUrl, String emailAddress) {

        if (TextUtils.isEmpty(foldrUrl) || TextUtils.isEmpty(emailAddress)) {
            Logger.w("Foldr", String.format("RequestSigner: Cannot create accountKey for %s - %s: ", emailAddress, foldrUrl));
            return null;
        }

        final String normalizedUrl = foldrUrl.toLowerCase();
        return String.format("%s@%s", emailAddress.toLowerCase(), normalizedUrl);
    }
}
