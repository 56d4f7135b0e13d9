/*
 * Drives sign-in against the server and the steps after it. login picks a path: shared mode or a
 * stored password goes through FastClient.login; otherwise a stored refresh token is refreshed,
 * and a missing token fails with a 401. Each path then fetches the user profile and saves the
 * login through AccountManager as the default account. When the profile asks for it, the path
 * checks for and posts SSO credentials before reporting success. retrieveSignInMechanisms
 * separately pings a server, handles certificate problems and fetches the sign-in methods the
 * server supports.
 */
package it.minnow.foldr.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import it.minnow.foldr.R;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.client.ReachabilityClient;
import it.minnow.foldr.exceptions.FoldrRefreshTokenExpired;
import it.minnow.foldr.interfaces.FastClientRefreshTokenInterface;
import it.minnow.foldr.interfaces.FoldrGetCredentialsInterface;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.interfaces.FoldrPostCredentialsInterface;
import it.minnow.foldr.interfaces.FoldrReachabilityInterface;
import it.minnow.foldr.interfaces.FoldrSignInMechanismsInterface;
import it.minnow.foldr.interfaces.FoldrUserInterface;
import it.minnow.foldr.interfaces.LoginManagerInterface;
import it.minnow.foldr.interfaces.SignInMechanismsListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.FoldrLogin;
import it.minnow.foldr.models.FoldrSignInMechanisms;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.mitUtils;

public class LoginManager {
    private static boolean isAddingAccount = false;
    private static boolean isVerifyingAccount = false;

    public static boolean isIsAddingAccount() {
        return isAddingAccount;
    }

    public static void setIsAddingAccount(boolean isAddingAccount) {
        LoginManager.isAddingAccount = isAddingAccount;
    }

    /**
     * Gets a boolean if we are in the process of verifying that an account is correct
     * If true, this method reverts the boolean back to false so future requests to this method return false
     * @return whether an account was being verified
     */
    public static boolean getIsVerifyingAccount() {
        // Read-and-clear: the first call after setIsVerifyingAccount(true) returns true, and every
        // later call returns false until the flag is set again.
        boolean isVerifyingAccount = LoginManager.isVerifyingAccount;
        LoginManager.isVerifyingAccount = false;
        return isVerifyingAccount;
    }

    public static void setIsVerifyingAccount(boolean isVerifyingAccount) {
        LoginManager.isVerifyingAccount = isVerifyingAccount;
    }

    /**
     * Called once SSO credential handling ends, whether credentials were posted, were not needed,
     * or the user gave up.
     */
    private interface CheckCredentialsListener {
        void completion();
    }

    public static void login(Context context, FoldrLogin login, LoginManagerInterface callback) {
        // Stored before any branch, so the FastClient requests that follow use this login.
        FastClient.setLoginDetails(context, login);

        if (AppMode.isAppModeShared(context)) {
            Logger.d(Logger.TAG, "LoginManager: shared mode - signing-in with username/password");
            // Shared mode always uses basic authentication and performLogin, even when the login
            // carries only a refresh token.
            FastClient.setUseBasicAuthentication(true);
            performLogin(context, login, callback);
            return;
        }

        // Set explicitly on this path too, because shared mode sets it to true.
        FastClient.setUseBasicAuthentication(false);

        // A non-empty password takes precedence over any stored refresh token.
        if (!TextUtils.isEmpty(login.getPassword())) {
            // We are signing-in using username/password
            Logger.d(Logger.TAG, "LoginManager: signing-in with username/password");
            performLogin(context, login, callback);
            return;
        }

        if (TextUtils.isEmpty(login.getRefreshToken())) {
            Logger.w(Logger.TAG, "LoginManager: no refresh token is available");
            // Reported as revoked device access with status 401, without contacting the server.
            callback.onError(401, new FoldrRefreshTokenExpired(R.string.ERROR_DEVICE_ACCESS_REVOKED));
            return;
        }

        // We are signing-in using our refresh-token
        Logger.d(Logger.TAG, "LoginManager: signing in with refresh token");
        refreshToken(context, login, callback);
    }

    private static void performLogin(final Context context,
                                     final FoldrLogin loginDetails,
                                     final LoginManagerInterface callback) {
        // On the success path the callback sees onAuthenticating, then onFetchingUserDetails, then
        // onSuccess or onError.
        callback.onAuthenticating();

        FastClient.login(context,
                AppMode.isAppModePersonal(context),
                new FoldrOperationInterface() {
                    // A failed login is not reported here. The profile request that follows
                    // decides the outcome, so its status code is what the caller sees on failure.
                    @Override
                    public void onError(int statusCode, Exception error) {
                        // Continue to get the user profile
                        getUserProfile(context, loginDetails, true, callback);
                    }

                    @Override
                    public void onSuccess() {
                        Logger.e(Logger.TAG, "Logged in.");
                        getUserProfile(context, loginDetails, true, callback);
                    }
                });
    }

    /**
     * Fetches the profile for the current login, copies the username and display name into the
     * login, and saves it as the default account. It then optionally runs the SSO check before
     * onSuccess. Passing false for performCredentialsCheck skips the SSO step; every caller in
     * this class passes true.
     */
    public static void getUserProfile(final Context context,
                                      final FoldrLogin loginDetails,
                                      final boolean performCredentialsCheck,
                                      final LoginManagerInterface callback) {
        callback.onFetchingUserDetails();

        // Set again because this method is public and may be called without going through login()
        // first.
        FastClient.setLoginDetails(context, loginDetails);

        FastClient.getUserProfile(context, new FoldrUserInterface() {
            @Override
            public void onError(int statusCode, Exception error) {
                Logger.e(Logger.TAG, "Failed to get user details: " + statusCode);
                callback.onError(statusCode, error);
            }

            @Override
            public void onSuccess(final FoldrUserProfile userProfile) {
                Logger.d(Logger.TAG, "Successfully retrieved user details: " + userProfile);
                // The server's username replaces whatever was entered, so the saved login matches
                // the profile.
                loginDetails.setUsername(userProfile.getUsername());
                loginDetails.setDisplayName(userProfile.getDisplayName());

                // Saved before the SSO check, so the account exists even if credential posting is
                // cancelled or keeps failing.
                AccountManager.addOrUpdateAccount(context, loginDetails);

                if (performCredentialsCheck) {
                    checkUseCredentials(context, loginDetails, userProfile, new CheckCredentialsListener() {
                        @Override
                        public void completion() {
                            callback.onSuccess(userProfile);
                        }
                    });
                } else {
                    callback.onSuccess(userProfile);
                }
            }
        });
    }

    private static void refreshToken(final Context context,
                                     final FoldrLogin loginDetails,
                                     final LoginManagerInterface callback) {
        callback.onAuthenticating();

        FastClient.sendRefreshTokenRequest(context, new FastClientRefreshTokenInterface() {
            @Override
            public void onSuccess() {
                Logger.d(Logger.TAG, "Refreshed token successfully.");
                getUserProfile(context, loginDetails, true, callback);
            }

            @Override
            public void onError(int statusCode, Exception error) {
                // Refresh failures go straight to the caller; no password sign-in is tried as a
                // fallback.
                callback.onError(statusCode, error);
            }

            // Handled like success: no refresh was needed, so the profile is fetched directly.
            @Override
            public void onNotRequired() {
                Logger.d(Logger.TAG, "Refreshed token not required.");
                getUserProfile(context, loginDetails, true, callback);
            }
        });
    }

    private static void checkUseCredentials(final Context context,
                                            final FoldrLogin loginDetails,
                                            FoldrUserProfile userProfile,
                                            final CheckCredentialsListener listener) {
        // Returning here avoids a server request when the profile does not ask for credentials.
        if (!userProfile.isUseCredentials()) {
            Logger.d(Logger.TAG, "LoginManager: SSO credentials not required by user profile");
            listener.completion();
            return;
        }

        Logger.d(Logger.TAG, "LoginManager: Checking SSO credentials");

        FastClient.setLoginDetails(context, loginDetails);

        FastClient.getSSOCredentials(context, new FoldrGetCredentialsInterface() {
            @Override
            public void completion(boolean useCredentials) {
                if (!useCredentials) {
                    Logger.d(Logger.TAG, "LoginManager: SSO credentials not required by server");
                    listener.completion();
                } else {
                    // The server reports that credentials are needed, so the user is prompted for
                    // a password.
                    askUserForCredentials(context, loginDetails, listener);
                }
            }
        });
    }

    private static void askUserForCredentials(final Context context,
                                              final FoldrLogin loginDetails,
                                              final CheckCredentialsListener listener) {
        Logger.d(Logger.TAG, "LoginManager: Asking user for SSO credentials");

        // Runs the prompt on the main thread, where Android requires dialogs to be shown.
        mitUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.promptForPassword(context, new DialogUtils.PasswordPromptListener() {
                    @Override
                    public void cancelled() {
                        // Cancelling still completes, so sign-in succeeds without SSO credentials.
                        Logger.w(Logger.TAG, "User did not supply any SSO credentials");
                        listener.completion();
                    }

                    @Override
                    public void suppliedPassword(String password) {
                        // An empty entry is treated like a cancel and is not posted.
                        if (TextUtils.isEmpty(password)) {
                            Logger.w(Logger.TAG, "User supplied an empty password for SSO credentials");
                            listener.completion();
                            return;
                        }

                        Logger.d(Logger.TAG, "User supplied their SSO credentials");
                        postCredentials(context, loginDetails, password, listener);
                    }
                });
            }
        });
    }

    private static void postCredentials(final Context context,
                                        final FoldrLogin loginDetails,
                                        final String password,
                                        final CheckCredentialsListener listener) {
        Logger.d(Logger.TAG, "Posting SSO credentials");

        FastClient.setLoginDetails(context, loginDetails);

        FastClient.postSSOCredentials(context, password, new FoldrPostCredentialsInterface() {
            @Override
            public void onSuccess() {
                Logger.d(Logger.TAG, "Successfully posted SSO credentials");
                listener.completion();
            }

            @Override
            public void onError(int statusCode, Exception error) {
                Logger.e(Logger.TAG, "Failed to post SSO credentials. Error=" + error);
                // Each failure shows an incorrect-password error, and pressing its button prompts
                // again. The loop ends only when posting succeeds, the user cancels, or the entry
                // is empty.
                mitUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showError(context, context.getString(R.string.PASSWORD_INCORRECT), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                askUserForCredentials(context, loginDetails, listener);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns the handle of the ping. The handle of the later sign-in mechanisms request is passed
     * through listener.updatedRequestHandle so the caller can track the newer request.
     */
    public static FastClientHandle retrieveSignInMechanisms(final Context context,
                                                            final String serverAddress,
                                                            final SignInMechanismsListener listener) {
        // The current allow state is passed as the allow-insecure flag, so a server the user
        // already accepted is pinged with insecure connections permitted.
        return ReachabilityClient.pingServerAddress(context, serverAddress, CertificateManager.IsServerAddressAllowed(context, serverAddress), new FoldrReachabilityInterface() {
            @Override
            public void onSuccess(boolean isReachable) {
                // An unreachable result is treated as a certificate problem and leads to a user
                // prompt instead of an error.
                if (isReachable) {
                    // Reads the allow state again rather than assuming false, because the prompt
                    // setting or the list may allow the server.
                    fetchSignInMechanisms(CertificateManager.IsServerAddressAllowed(context, serverAddress));
                }
                else {
                    processCertificateError(serverAddress);
                }
            }

            @Override
            public void onError(int statusCode, Exception error) {
                listener.retrieveSignInMechanismsError(statusCode, error);
            }

            private void processCertificateError(final String serverAddress) {

                CertificateManager.askUserIfServerAddressAllowed(context, serverAddress, new CertificateManager.CertificateManagerInterface() {
                    @Override
                    public void serverAddressIsAllowed(String serverAddress) {
                        // The user accepted the server, so insecure connections are allowed for
                        // this fetch.
                        fetchSignInMechanisms(true);
                    }

                    @Override
                    public void serverAddressIsDenied(String serverAddress) {
                        // A denial, including one caused by another certificate prompt already
                        // being open, is reported as a cancellation rather than an error.
                        listener.retrieveSignInMechanismsCancelled();
                    }
                });
            }

            private void fetchSignInMechanisms(final boolean allowInsecure) {
                FastClientHandle requestHandle = ReachabilityClient.retrieveSignInMechanisms(context, serverAddress, allowInsecure, new FoldrSignInMechanismsInterface() {
                    @Override
                    public void onSuccess(FoldrSignInMechanisms signInMechanisms) {
                        Logger.d(Logger.TAG, "ServerAddress: " + serverAddress + " - supports web sign-in=" + signInMechanisms.isSupportsWebSignIn());
                        listener.retrieveSignInMechanismsCompleted(signInMechanisms, allowInsecure);
                    }
                });
                // Called right after the request starts, so the caller can cancel this newer
                // request instead of the finished ping.
                listener.updatedRequestHandle(requestHandle);
            }
        });
    }

}
