/*
 * Persists a list of account logins as numbered slots of flat preference keys, each field stored
 * under LOGIN_<FIELD>_<index>. loadLogins reads slots from index 0 until one has no server key and
 * remembers how many slots exist; saveLogins rewrites that many slots, or more if the list is
 * longer, blanking the surplus. Passwords and the three tokens pass through CryptUtils on the way
 * in and out, and fall back to the raw string when encryption or decryption fails or returns null.
 */
package it.minnow.foldr.configuration;

import android.content.Context;
import android.text.TextUtils;

import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.utils.CryptUtils;

import java.util.ArrayList;

public class LoginConfiguration extends Configuration {

    private static final String LOGIN_CONFIG_ITEM = "LOGIN";
    /**
     * Slot count seen by the last load or save in this process, including deleted and blank slots;
     * saves only grow it, so slots are blanked but never removed.
     */
    private static int numberOfAccounts;

    /**
     * Scans indices upward and stops at the first slot whose SERVER key is absent, so a gap in
     * numbering hides every later slot; blank slots store server "" rather than nothing, so they
     * do not stop the scan.
     */
    public static ArrayList<FoldrLogin> loadLogins(Context context) {

        ArrayList<FoldrLogin> loginList = new ArrayList<FoldrLogin>();

        numberOfAccounts = 0;
        int i = 0;
        while (true) {

            FoldrLogin login = LoginConfiguration.loadLogin(context, i);
            if (login == null) {
                break;
            }
            // Counted before filtering so that saveLogins also overwrites the slots filtered out
            // here.
            numberOfAccounts++;

            // Only keep logins that have a username and are not deleted
            if (!TextUtils.isEmpty(login.getUsername()) && !login.isDeleted()) {
                loginList.add(login);
            }
            i++;
        }

        return loginList;
    }

    /**
     * Writes the list in order into slots 0..size-1 and blank deleted entries into any remaining
     * known slots. Example: three slots on disk and a one-login list put the login in slot 0 and
     * blanks in slots 1 and 2, and the next load reads three slots and returns one login. If
     * loadLogins has not run in this process, numberOfAccounts is 0 and older slots past the list
     * stay as they were.
     */
    public static void saveLogins(Context context, ArrayList<FoldrLogin> logins) {

        numberOfAccounts = Math.max(logins.size(), numberOfAccounts);
        for (int i = 0; i < numberOfAccounts; i++) {
            if (i < logins.size()) {
                LoginConfiguration.saveLogin(context, logins.get(i), i);
            } else {
                LoginConfiguration.saveLogin(context, null, i);
            }
        }
    }

    private static FoldrLogin loadLogin(Context context, int accountIndex) {
        String server = getPreference(context, LOGIN_CONFIG_ITEM + "_SERVER_" + accountIndex, null);

        if (server == null) {
            return null;
        }

        // Missing text fields default to "" rather than null; a field saved as null was removed
        // from the store and so reads back as "".
        String username = getPreference(context, LOGIN_CONFIG_ITEM + "_USERNAME_" + accountIndex, "");
        String password = decryptValue(context, getPreference(context, LOGIN_CONFIG_ITEM + "_PASSWORD_" + accountIndex, ""));
        String name = getPreference(context, LOGIN_CONFIG_ITEM + "_NAME_" + accountIndex, "");

        FoldrLogin result = new FoldrLogin(username, password, server, name);
        result.setAuthToken(decryptValue(context, getPreference(context, LOGIN_CONFIG_ITEM + "_TOKEN_" + accountIndex, "")));
        result.setRefreshToken(decryptValue(context, getPreference(context, LOGIN_CONFIG_ITEM + "_REFRESHTOKEN_" + accountIndex, "")));
        result.setTrustDeviceToken(decryptValue(context, getPreference(context, LOGIN_CONFIG_ITEM + "_DEVICETOKEN_" + accountIndex, "")));
        result.setDefault(getPreference(context, LOGIN_CONFIG_ITEM + "_DEFAULT_" + accountIndex, false));
        result.setDeleted(getPreference(context, LOGIN_CONFIG_ITEM + "_DELETED_" + accountIndex, false));
        return result;
    }

    private static void saveLogin(Context context, FoldrLogin login, int accountIndex) {
        if (login == null) {
            // Empty slot: store a blank login marked as deleted
            login = new FoldrLogin();
            login.setServer("");
            login.setDeleted(true);
        }

        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_SERVER_" + accountIndex, login.getServer());
        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_USERNAME_" + accountIndex, login.getUsername());
        // Only the password and the three tokens are encrypted; server, username, name and both
        // flags are stored as they are.
        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_PASSWORD_" + accountIndex, encryptValue(context, login.getPassword()));
        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_NAME_" + accountIndex, login.getDisplayName());
        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_TOKEN_" + accountIndex, encryptValue(context, login.getAuthToken()));
        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_REFRESHTOKEN_" + accountIndex, encryptValue(context, login.getRefreshToken()));
        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_DEVICETOKEN_" + accountIndex, encryptValue(context, login.getTrustDeviceToken()));
        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_DEFAULT_" + accountIndex, login.isDefault());
        LoginConfiguration.setPreference(context, LOGIN_CONFIG_ITEM + "_DELETED_" + accountIndex, login.isDeleted());
    }

    /**
     * Null or empty values are returned unchanged, so a null secret removes its key; if encryption
     * throws or returns null, the plain value is stored instead.
     */
    private static String encryptValue(Context context, String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            String encrypted = CryptUtils.encrypt(context, value);
            return encrypted != null ? encrypted : value;
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Null or empty input passes straight through; any exception or null result from decrypt
     * returns the stored string itself as the value.
     */
    private static String decryptValue(Context context, String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            // Values written by earlier versions are stored as plain text
            String decrypted = CryptUtils.decrypt(context, value);
            return decrypted != null ? decrypted : value;
        } catch (Exception e) {
            return value;
        }
    }
}
