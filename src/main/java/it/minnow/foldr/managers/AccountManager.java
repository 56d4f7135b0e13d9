package it.minnow.foldr.managers;

import android.content.Context;

import it.minnow.foldr.configuration.LoginConfiguration;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrLogin;

import java.util.ArrayList;

public class AccountManager {
    private static final AccountManager instance = new AccountManager();

    private ArrayList<FoldrLogin> logins = null;

    /**
     * Get an list of all the logins stored in our preferences
     */
    public static ArrayList<FoldrLogin> getAccounts(Context context) {
        return getLogins(context);
    }

    /**
     * Get the number of logins stored currently
     */
    public static int count(Context context) {
        return getLogins(context).size();
    }

    /**
     * Get the currently selected default login, if any.
     * @return null if there is no default login set
     */
    public static FoldrLogin getDefaultLogin(Context context) {
        for (FoldrLogin login: getLogins(context)) {
            if (login.isDefault()) {
                return login;
            }
        }

        return null;
    }

    /**
     * Deletes the account and saves the remaining logins
     */
    public static void deleteAccount(Context context, FoldrLogin login) {
        ArrayList<FoldrLogin> logins = getLogins(context);
        logins.remove(login);

        if(logins.size() > 0){
            boolean foundDefaultLogin = false;

            for (FoldrLogin fLogin: logins) {
                if(fLogin.isDefault()){
                    foundDefaultLogin = true;
                    break;
                }
            }

            if(!foundDefaultLogin){
                // No remaining login is marked as default, so promote the first one.
                logins.get(0).setDefault(true);
            }
        }

        flush(context);

        Logger.d(Logger.TAG, "Deleted Login: " + login);
    }

    /**
     * Mark the associated record as having a default login.
     * Essential if we want to allow multiple accounts but only one default
     */
    public static void switchDefaultLogin(Context context, FoldrLogin login) {
        ArrayList<FoldrLogin> logins = getLogins(context);

        int index = logins.indexOf(login);

        if(index != -1){
            for (FoldrLogin fLogin: getLogins(context)) {
                fLogin.setDefault(false);
            }

            logins.get(index).setDefault(true);

            flush(context);
        }
    }

    /**
     * Add or update a username:password login which will be set as default
     * Verify these credentials before calling this method!
     */
    public static void addOrUpdateAccount(Context context, FoldrLogin login) {
        ArrayList<FoldrLogin> logins = getLogins(context);
        for (int i = 0; i < logins.size(); i++) {
            FoldrLogin current = logins.get(i);
            if (current.equals(login)) {
                logins.set(i, login);
                switchDefaultLogin(context, login);
                return;
            }
        }
        addAccount(context, login);
    }

    private static void addAccount(Context context, FoldrLogin login) {
        getLogins(context).add(login);
        switchDefaultLogin(context, login);
        Logger.d(Logger.TAG, "Added new Login: " + login);
    }

    private static ArrayList<FoldrLogin> getLogins(Context context){
        if (instance.logins == null) {
            instance.logins = LoginConfiguration.loadLogins(context);
        }

        return instance.logins;
    }

    private static void flush(Context context) {
        LoginConfiguration.saveLogins(context, instance.logins);
    }
}
