/*
 * Finds out whether web sign-in can be offered, from a JSON array of mechanism names given by the
 * server together with the device's API level and the app mode. The result is worked out once in
 * the constructor and only read afterwards.
 */
package it.minnow.foldr.models;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;

import org.json.JSONArray;

public class FoldrSignInMechanisms {
    private boolean supportsWebSignIn;

    public FoldrSignInMechanisms(Context context, JSONArray signinMechanisms) {
        parseJSON(context, signinMechanisms);
    }

    public boolean isSupportsWebSignIn() {
        return supportsWebSignIn;
    }

    /**
     * Starts at false and turns true only when the system allows web sign-in and some entry equals
     * "web". A null or empty array, or any parse failure, leaves it false.
     */
    private void parseJSON(Context context, JSONArray signinMechanisms) {
        this.supportsWebSignIn = false;

        if (signinMechanisms == null || signinMechanisms.length() == 0) {
            return;
        }

        try {
            if (webSignInSupportedBySystem(context)) {
                for (int i = 0; i < signinMechanisms.length(); i++) {
                    if (TextUtils.equals(signinMechanisms.getString(i), "web")) {
                        this.supportsWebSignIn = true;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.w("Foldr", "SigninMechanisms: Failed to parse mechanisms");
            this.supportsWebSignIn = false;
        }
    }

    /**
     * Needs both an API level at least Configuration.WEB_SIGN_IN_MINSDK and the app running in
     * personal mode.
     */
    private boolean webSignInSupportedBySystem(Context context) {
        boolean supportedApi = Build.VERSION.SDK_INT >= Configuration.WEB_SIGN_IN_MINSDK;
        boolean isPersonalMode = AppMode.isAppModePersonal(context);
        return supportedApi & isPersonalMode;
    }
}
