/*
 * Keeps a process-wide list of server addresses that the user has accepted despite a certificate
 * problem, and decides whether a server may be used. askUserIfServerAddressAllowed answers at once
 * for empty or already allowed addresses. Otherwise it shows one dialog at a time and records the
 * address when the user continues. A configuration setting can turn off the check, so every
 * non-empty address counts as allowed. Invalidate empties the list.
 */
package it.minnow.foldr.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.DialogUtils;

import java.util.ArrayList;

public class CertificateManager {
    public interface CertificateManagerInterface {
        void serverAddressIsAllowed(String serverAddress);
        void serverAddressIsDenied(String serverAddress);
    }

    /**
     * Matched by exact string equality, so differing spellings of the same server need separate
     * entries.
     */
    private static ArrayList<String> allowedServersList = new ArrayList<>();
    /**
     * Set while a certificate dialog is open and cleared by either button handler.
     */
    private static boolean askingUser;
    private static final Object lockObject = new Object();

    /**
     * Clear the static list of allowed servers
     */
    public static void Invalidate() {
        Logger.i(Logger.TAG, "CertificateManager: Cleared insecure server list");
        allowedServersList = new ArrayList<>();
    }

    public static boolean IsServerAddressAllowed(Context context, String serverAddress) {
        // Empty or null addresses are never allowed, even when the prompt is disabled.
        if (TextUtils.isEmpty(serverAddress)) {
            return false;
        }

        // If certificate prompt is disabled, all servers are allowed
        if (Configuration.isCertificatePromptDisabled(context)) {
            return true;
        }

        return allowedServersList.contains(serverAddress);
    }

    public static void AllowServer(String serverAddress) {
        if (TextUtils.isEmpty(serverAddress)) {
            return;
        }

        if (!allowedServersList.contains(serverAddress)) {
            Logger.w(Logger.TAG, "CertificateManager: Adding insecure server: " + serverAddress);
            allowedServersList.add(serverAddress);
        }
    }

    public static void askUserIfServerAddressAllowed(final Context context,
                                                     final String serverAddress,
                                                     final CertificateManagerInterface callback) {
        if (TextUtils.isEmpty(serverAddress)) {
            callback.serverAddressIsDenied(serverAddress);
            return;
        }

        if (IsServerAddressAllowed(context, serverAddress)) {
            callback.serverAddressIsAllowed(serverAddress);
            return;
        }

        // The check and the set happen under the lock, so two concurrent callers cannot both open
        // a dialog.
        synchronized (lockObject) {
            if (askingUser) {
                // Only one prompt shows at a time; this caller is answered at once, not left waiting.
                callback.serverAddressIsDenied(serverAddress);
                return;
            }

            askingUser = true;
        }

        DialogUtils.showCertificateError(context, serverAddress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.w(Logger.TAG, "User is continuing with insecure server");
                CertificateManager.AllowServer(serverAddress);
                callback.serverAddressIsAllowed(serverAddress);
                // Cleared after the callback, so a new prompt requested from inside that callback
                // still sees the flag set and is denied.
                askingUser = false;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.w(Logger.TAG, "User cancelled operation because server is insecure");
                callback.serverAddressIsDenied(serverAddress);
                askingUser = false;
            }
        });
    }
}
