/*
 * Wraps the server's REST endpoints for login, profile, shares, file operations, two-factor,
 * upload, personal details, devices and search as static calls that each return a
 * FastClientHandle. Each method builds an absolute URL with getAbsoluteUrl, adds headers from
 * getHeaders, configures an AndroidNetworking request builder, and passes it to an inherited
 * dispatch helper (getRequest, postRequest, uploadRequest or deleteRequest) with an anonymous
 * callback. That callback turns the JSON object, JSON array, bitmap or bare success into model
 * objects and forwards them, or the status and exception, to the caller's handler. Static state
 * inherited from FastClientBase is shared across calls: login reads the username and password from
 * loginDetails and sets the basic-authentication flag, and getUserProfile writes the display name
 * and the cached profile. The two two-factor methods check their input first and return null
 * without sending anything when it is incomplete.
 */
package it.minnow.foldr.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Pair;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.UploadProgressListener;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.exceptions.FoldrInvalidArgumentsException;
import it.minnow.foldr.exceptions.FoldrInvalidTokensException;
import it.minnow.foldr.exceptions.FoldrNullResponseException;
import it.minnow.foldr.interfaces.FastClientArrayInterface;
import it.minnow.foldr.interfaces.FastClientBitmapInterface;
import it.minnow.foldr.interfaces.FastClientInterface;
import it.minnow.foldr.interfaces.FastClientObjectInterface;
import it.minnow.foldr.interfaces.Foldr2FAChallengeAnswerInterface;
import it.minnow.foldr.interfaces.FoldrClientProgressInterface;
import it.minnow.foldr.interfaces.FoldrDevicesInterface;
import it.minnow.foldr.interfaces.FoldrFilesInterface;
import it.minnow.foldr.interfaces.FoldrGetCredentialsInterface;
import it.minnow.foldr.interfaces.FoldrGoogleSuiteLinkInterface;
import it.minnow.foldr.interfaces.FoldrLoadImageHandler;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.interfaces.FoldrPostCredentialsInterface;
import it.minnow.foldr.interfaces.FoldrRenameInterface;
import it.minnow.foldr.interfaces.FoldrSearchInterface;
import it.minnow.foldr.interfaces.FoldrSharesInterface;
import it.minnow.foldr.interfaces.FoldrUploadInterface;
import it.minnow.foldr.interfaces.FoldrUserInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.AppMode;
import it.minnow.foldr.models.Foldr2FAChallengeAnswer;
import it.minnow.foldr.models.Foldr2FARequiredAnswer;
import it.minnow.foldr.models.FoldrDevice;
import it.minnow.foldr.models.FoldrFile;
import it.minnow.foldr.models.FoldrGoogleSuiteLink;
import it.minnow.foldr.models.FoldrShare;
import it.minnow.foldr.models.FoldrUploadItem;
import it.minnow.foldr.models.FoldrUserProfile;
import it.minnow.foldr.utils.JSONUtils;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and stateless apart from the inherited loginDetails, userProfile and
 * authentication flag, so any call made after login sees the values login and getUserProfile left
 * behind.
 */
public class FastClient extends FastClientBase {

	// ** Login & Basic Profile

    public static FastClientHandle login(final Context context, boolean useOfflineScope, final FoldrOperationInterface responseHandler) {

        // A null parameter list means the URL carries no query string; search is the only method
        // here that passes parameters.
        String url = getAbsoluteUrl("/login", null);

        Logger.d("Foldr", "FastClient - login: " + url);

        // Login is the only request in this class built with getHeaders(context, false); every
        // other call passes true. The credentials come from the static loginDetails, so they must
        // be set before this runs, and the scope is "offline" only when useOfflineScope is true.
        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, false))
                .addBodyParameter("device_id", Configuration.getDeviceUuid(context))
                .addBodyParameter("device_name", Build.MODEL)
                .addBodyParameter("username", loginDetails.getUsername())
                .addBodyParameter("password", loginDetails.getPassword())
                .addBodyParameter("scope", useOfflineScope ? "offline" : "online")
                .setPriority(Priority.MEDIUM);

        // The true passed to postRequest here is specific to login; every other call to this
        // overload passes false.
        return postRequest(context, true, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {

                Logger.d("Foldr", "FastClient: Response received");

				/*
				 * In shared app mode the OAuth tokens are not used, so they are not checked here.
				 */

                if (AppMode.isAppModeShared(context)) {

                    // In shared mode the response body is never examined: basic authentication is
                    // switched on and success is reported even if the body holds no tokens.
                    setUseBasicAuthentication(true);

                    responseHandler.onSuccess();

                } else {

                    // extractTokensFromResponse is called with false here, while the two-factor
                    // calls pass true. A false result is reported as status -1 with an
                    // invalid-tokens exception that carries the device-access-revoked message.
                    if (!extractTokensFromResponse(context, false, response)) {

                        // A null response is logged as an empty string, so the string
                        // concatenation never prints "null" here.
                        Logger.e("Foldr", "Login - Invalid Tokens: " + (response == null ? "" : response));

                        responseHandler.onError(-1, new FoldrInvalidTokensException(R.string.ERROR_DEVICE_ACCESS_REVOKED));

                    } else {

                        Logger.d("Foldr", "Login - success");

                        // The flag is cleared only after tokens were extracted, so the most recent
                        // successful login decides whether basic authentication or tokens are in
                        // force.
                        setUseBasicAuthentication(false);

                        responseHandler.onSuccess();
                    }
                }
            }

            @Override
            public void onError(int status, Exception e) {

                Logger.d("Foldr", "FastClient: Login Error " + e);

                responseHandler.onError(status, e);
            }
        });
    }

    public static FastClientHandle getUserProfile(final Context context, final FoldrUserInterface responseHandler) {

        // The profile endpoint returns a single JSON object, which is parsed into a
        // FoldrUserProfile tied to the server stored in loginDetails.
        String url = getAbsoluteUrl("/user/profile", null);

        Logger.d("Foldr", "FastClient - getUserProfile: " + url);

        ANRequest.GetRequestBuilder getRequest = AndroidNetworking
                .get(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        return getRequest(context, getRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {

                FoldrUserProfile userProfile = new FoldrUserProfile(FastClientBase.loginDetails.getServer(), response);

                // A body that does not parse into a valid profile is reported as status -1 with a
                // null exception, so handlers must accept a null exception.
                if (!userProfile.isValid()) {
                    Logger.e("Foldr", "Failed to parse userDetails - error");
                    responseHandler.onError(-1, null);
                } else {
                    // The display name and the static cached profile are both updated before the
                    // handler runs, so the handler can read them from FastClient and loginDetails
                    // right away.
                    loginDetails.setDisplayName(userProfile.getDisplayName());
                    FastClient.userProfile = userProfile;
                    responseHandler.onSuccess(userProfile);
                }
            }

            @Override
            public void onError(int error, Exception e) {
                Logger.e("Foldr", "userDetails - error: " + e);
                responseHandler.onError(error, e);
            }
        });
    }


	/**
	 * Stores SSO credentials on server
	 *
	 * @param context  Application context
	 * @param password Password to store
	 * @param handler  Response Handler
	 */

    public static FastClientHandle postSSOCredentials(final Context context, String password, final FoldrPostCredentialsInterface handler) {

        // The same path is used for both storing and reading credentials; this call is a POST,
        // while getSSOCredentials uses GET.
        String url = getAbsoluteUrl("/sso/credentials", null);

        Logger.d("Foldr", "FastClient - postSSOCredentials: " + url);

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("password", password)
                .setPriority(Priority.MEDIUM);

        // The server's reply body is ignored, and any successful response counts as stored.
        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject credentials) {
                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "POST /sso/credentials - error:" + error);
                handler.onError(errorCode, error);
            }
        });
    }

	/*
	 * Retrieves SSO credentials from server for this user
	 *
	 * @param context Application context
	 * @param handler Response Handler
	 */

    public static FastClientHandle getSSOCredentials(final Context context, final FoldrGetCredentialsInterface handler) {

        // Only the outcome of the request matters here; the returned credentials object is never
        // read.
        String url = getAbsoluteUrl("/sso/credentials", null);

        Logger.d("Foldr", "FastClient - getSSOCredentials: " + url);

        ANRequest.GetRequestBuilder getRequest = AndroidNetworking
                .get(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        return getRequest(context, getRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject credentials) {
                // Any successful response, whatever its content, is reported as completion(false).
                handler.completion(false);
            }

            @Override
            public void onError(int statusCode, Exception error) {
                // Every error, whatever its status or exception, is reported as completion(true),
                // and the status and exception are dropped.
                handler.completion(true);
            }
        });
    }


	// ** Browser

    public static FastClientHandle getShares(final Context context, final FoldrSharesInterface handler) {

        // The shares endpoint returns a JSON array, so the array form of the callback is used.
        String url = getAbsoluteUrl("/shares", null);

        Logger.d("Foldr", "FastClient - getShares: " + url);

        ANRequest.GetRequestBuilder getRequest = AndroidNetworking
                .get(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        return getRequest(context, getRequest, new FastClientArrayInterface() {

            @Override
            public void onSuccess(JSONArray response) {

                // The login configuration is saved only once a successful shares response arrives,
                // and before the entries are parsed.
                updateLoginConfiguration(context, loginDetails);

                ArrayList<FoldrShare> shares = new ArrayList<>();

                // Each entry is parsed on its own. A non-object element fails the cast, and an
                // invalid share throws InvalidObjectException; both are caught and logged, so that
                // entry is skipped and the loop goes on. An empty array yields an empty list
                // rather than an error.
                for (int i = 0; i < response.length(); i++) {

                    try {

                        JSONObject data = (JSONObject) response.get(i);

                        FoldrShare share = new FoldrShare(data);

                        if (!share.isValid()) {
                            throw new InvalidObjectException("Invalid share in response");
                        }

                        shares.add(share);

                    } catch (Exception e) {
                        Logger.e("Foldr", "Failed to parse response from: '/shares", e);
                    }
                }

                // The handler receives only the shares that parsed and validated, so it can get
                // fewer entries than the server sent.
                handler.onSuccess(shares);
            }

            @Override
            public void onError(int error, Exception e) {

                Logger.d("Foldr", "FastClient: getShares error: " + e);

                handler.onError(error, e);
            }
        });
    }

	// ** File Operations

    public static FastClientHandle downloadFile(Context context, String fullPath, final File destination, final FoldrClientProgressInterface progressInterface) {

        // fullPath is appended directly to "/files", so it must start with a separator; for
        // example "/docs/a.pdf" becomes "/files/docs/a.pdf". The download itself is left to the
        // inherited downloadItem.
        String path = "/files" + fullPath;

        return downloadItem(context, path, destination, progressInterface);
    }


	/*
	 * Checks whether file locally at destination location is either same timestamp or newer than
	 * remote file, and has the same size
	 *
     * @param context     Application context
     * @param fullPath    Full path for file (that is, a combination of dir path and file name)
     * @param file        File to check for up-to-date-ness
     * @param onCompletion Completion handler
     */

    public static FastClientHandle checkFileIsUpToDate(Context context, String fullPath, final File file, final FoldrOperationInterface onCompletion) {

        // The metadata path is built the same way as the download path, by appending fullPath
        // directly after "/metadata".
        String url = getAbsoluteUrl("/metadata" + fullPath, null);

        Logger.d("Foldr", "FastClient - getMetadata: " + url);

        ANRequest.GetRequestBuilder getRequest = AndroidNetworking
                .get(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        return getRequest(context, getRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject info) {

                // Both the modified time and the size are read from the single metadata object
                // returned for the file.
                Date timestamp = JSONUtils.getDate(info, "modified");
                long bytes = JSONUtils.getLong(info, "size");

                // The local copy counts as stale if the remote timestamp is missing, if the remote
                // modified time in milliseconds is later than the local lastModified, or if the
                // byte counts differ. For example, a remote file of 1000 bytes modified at 5000 ms
                // matches a local file of 1000 bytes modified at 6000 ms. A missing local file has
                // lastModified and length of 0, so it counts as stale unless the remote size is
                // also 0.
                if (timestamp == null || timestamp.getTime() > file.lastModified() || bytes != file.length()) {
                    // A stale file is reported through onError with status -1, not through a
                    // separate result, so callers tell stale from up-to-date only by which
                    // callback runs.
                    onCompletion.onError(-1, new Exception("File is out of date"));
                } else {
                    onCompletion.onSuccess();
                }
            }

            @Override
            public void onError(int error, Exception e) {
                onCompletion.onError(error, e);
            }
        });
    }

    public static FastClientHandle getMetadataForDirectoryPath(final Context context, final FoldrShare share, String directory, final FoldrFilesInterface handler) {

        // A null directory becomes an empty string, so the URL ends in "/metadata/<share id>/" and
        // lists the root of the share.
        if (directory == null) {
            directory = "";
        }

        String url = getAbsoluteUrl("/metadata/" + share.getId() + "/" + directory, null);

        Logger.d("Foldr", "FastClient - getMetadata: " + url);

        ANRequest.GetRequestBuilder getRequest = AndroidNetworking
                .get(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        return getRequest(context, getRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject metaData) {

                // The listing is read from the "contents" array of the metadata object, and each
                // entry is tied to the given share by parseFiles.
                JSONArray contents = JSONUtils.getJSONArray(metaData, "contents");

                ArrayList<FoldrFile> files = FoldrFile.parseFiles(share, contents);

                handler.onSuccess(files);
            }

            @Override
            public void onError(int errorCode, Exception e) {

                Logger.e("Foldr", "get /metadata - error: " + e);

                handler.onError(errorCode, e);
            }
        });
    }

    /**
     * This overload takes model objects and builds the destination itself; the string overload
     * below takes the full destination path as given.
     */
    public static FastClientHandle moveFile(Context context, FoldrShare share, FoldrFile file, FoldrFile destinationDirectory, final FoldrRenameInterface handler) {

        String url = getAbsoluteUrl("/fileops/move", null);

        Logger.d("Foldr", "FastClient - fileOperation: " + url);

        // With no destination directory the target is the share root. Otherwise a separator is put
        // in front of the directory path, so "a/b" with file name "c.txt" gives to_path
        // "/a/b/c.txt".
        String destPath = (destinationDirectory == null) ? File.separator : File.separator + destinationDirectory.getPath();

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("share", share.getStringId())
                .addBodyParameter("path", file.getPath())
                .addBodyParameter("to_path", destPath + File.separator + file.getName())
                .setPriority(Priority.MEDIUM);

        // The response body is ignored; any successful response counts as a completed move.
        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {
                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "/fileops/move - error:" + error);
                handler.onError(errorCode, error);
            }
        });
    }

    /**
     * Delete uses the postRequest overload that takes no boolean and a body-less
     * FastClientInterface, so no JSON reply is parsed.
     */
    public static FastClientHandle deleteFile(Context context, FoldrShare share, FoldrFile file, final FoldrOperationInterface handler) {

        String url = getAbsoluteUrl("/fileops/delete", null);

        Logger.d("Foldr", "FastClient - fileOperation: " + url);

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("share", share.getStringId())
                .addBodyParameter("path", file.getPath())
                .setPriority(Priority.MEDIUM);

        // The result carries no data, so the caller's handler only learns that the delete
        // succeeded or failed.
        return postRequest(context, postRequest, new FastClientInterface() {

            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "/fileops/delete - error:" + error);
                handler.onError(errorCode, error);
            }
        });
    }

    /**
     * Both paths go to the server unchanged, so the caller must supply the full to_path including
     * the file name.
     */
    public static FastClientHandle moveFile(Context context, FoldrShare share, String oldPath, String destination, final FoldrOperationInterface handler) {

        String url = getAbsoluteUrl("/fileops/move", null);

        Logger.d("Foldr", "FastClient - fileOperation: " + url);

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("share", share.getStringId())
                .addBodyParameter("path", oldPath)
                .addBodyParameter("to_path", destination)
                .setPriority(Priority.MEDIUM);

        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {
                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "/fileops/move - error:" + error);
                handler.onError(errorCode, error);
            }
        });
    }

    public static FastClientHandle retrieveGoogleSuiteLinkForFile(Context context, FoldrFile file, final FoldrGoogleSuiteLinkInterface responseHandler) {

        // The file's full path is part of the URL and the POST carries no body parameters.
        String url = getAbsoluteUrl("/services/gdrive/files/edit" + file.getFullPath(), null);

        Logger.d("Foldr", "FastClient - googlelink: " + url);

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {

                Logger.d("Foldr", "FastClient - googlelink: Success");

                FoldrGoogleSuiteLink link = new FoldrGoogleSuiteLink(response);

                // A reply that does not parse into a valid link is reported as status -1, even
                // though the HTTP request itself succeeded.
                if (!link.isValid()) {
                    responseHandler.onError(-1, new Exception("Failed to parse Google Suite response"));
                } else {
                    responseHandler.onSuccess(link);
                }
            }

            @Override
            public void onError(int error, Exception e) {
                Logger.e("Foldr", "FastClient - googlelink: Error Code: " + error);
                responseHandler.onError(error, e);
            }
        });
    }

    public static FastClientHandle downloadThumbnail(Context context, final FoldrFile file, final FoldrLoadImageHandler handler) {

        // Thumbnails come from the "/peeks" path, built from the file's full path the same way as
        // other file URLs.
        String url = getAbsoluteUrl("/peeks" + file.getFullPath(), null);

        Logger.d("Foldr", "FastClient - downloadThumbnail: " + url);

        ANRequest.GetRequestBuilder getRequest = AndroidNetworking
                .get(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        // The bitmap form of the callback is used, so the reply is decoded as an image rather than
        // as JSON.
        return getRequest(context, getRequest, new FastClientBitmapInterface() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                // The second argument passed to the handler is false on both success paths of this
                // method.
                handler.onSuccess(bitmap, false);
            }

            @Override
            public void onError(int responseCode, Exception e) {

                // A FoldrNullResponseException means the server had no thumbnail. It is reported
                // as success with a null bitmap, so handlers must accept null and must not treat
                // it as a failure.
                if (e instanceof FoldrNullResponseException) {
                    Logger.i("Foldr", "No thumbnail available for: " + file.getFullPath());
                    handler.onSuccess(null, false);
                } else {
                    Logger.e("Foldr", "Failed to load thumbnail: status=" + responseCode + ", error=" + e);
                    handler.onError(responseCode, e);
                }
            }
        });
    }


	// ** Change Password

    public static FastClientHandle checkPassword(Context context, String password, final FoldrOperationInterface handler) {

        // Only the password is sent; the server matches it against the signed-in user, and the
        // reply body is not read.
        String url = getAbsoluteUrl("/user/password/check", null);

        Logger.d("Foldr", "FastClient - confirmPassword: " + url);

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("password", password)
                .setPriority(Priority.MEDIUM);

        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger.d("Foldr", "Check Password - success");
                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "Check Password - error: " + error);
                handler.onError(errorCode, error);
            }
        });
    }


    public static FastClientHandle changePassword(Context context, String oldPassword, String newPassword, final FoldrOperationInterface handler) {

        String url = getAbsoluteUrl("/user/password/reset", null);

        Logger.d("Foldr", "FastClient - changePassword: " + url);

        // The username comes from the static loginDetails, and the new password is sent twice so
        // the confirmation field always matches it.
        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("username", FastClientBase.loginDetails.getUsername())
                .addBodyParameter("password", oldPassword)
                .addBodyParameter("new_password", newPassword)
                .addBodyParameter("new_password_confirmation", newPassword)
                .setPriority(Priority.MEDIUM);

        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger.d("Foldr", "Change Password - success");
                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "Change Password - error: " + error);
                handler.onError(errorCode, error);
            }
        });
    }

	// ** Two Factor

    public static FastClientHandle twoFactorAuthenticate(final Context context, Foldr2FAChallengeAnswer response, final Foldr2FAChallengeAnswerInterface handler) {

        // At least one of the one-time password or the backup code is needed. If both are null,
        // the error is reported at once as -1 and null is returned instead of a handle, so callers
        // must null-check the result.
        if ((response.getOneTimePassword() == null) && (response.getBackupCode() == null)) {

            Logger.e("Foldr", "Invalid 2FA answer supplied by user");

            handler.onError(-1, new FoldrInvalidArgumentsException(-1));

            return null;
        }

        String url = getAbsoluteUrl("/two-factor/authenticate", null);

        Logger.d("Foldr", "FastClient - twoFactorAuthenticate: " + url);

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        // The one-time password takes priority when both are set. trust_device is sent only with
        // the one-time password, as "1" or "0", and the backup-code branch sends the code alone.
        if (response.getOneTimePassword() != null) {

            postRequest.addBodyParameter("otp", response.getOneTimePassword());
            postRequest.addBodyParameter("trust_device", response.isTrustDevice() ? "1" : "0");

        } else {
            postRequest.addBodyParameter("backup", response.getBackupCode());
        }

        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger.i("Foldr", "/two-factor/authenticate - success");

                // The tokens from the reply are stored with true as the second argument, which
                // differs from login's false. The handler is then told of success.
                extractTokensFromResponse(context, true, response);

                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "/two-factor/authenticate - error: " + error);
                handler.onError(errorCode, error);
            }
        });
    }

    public static FastClientHandle twoFactorSetup(final Context context, Foldr2FARequiredAnswer response, final Foldr2FAChallengeAnswerInterface handler) {

        // Setup is stricter than authenticate: both the one-time password and the payload must be
        // present, otherwise -1 is reported and null is returned without any request being sent.
        if ((response.getOneTimePassword() == null) || (response.getPayload() == null)) {

            Logger.e("Foldr", "Invalid 2FA setup answer supplied by user");

            handler.onError(-1, new FoldrInvalidArgumentsException(-1));

            return null;
        }

        String url = getAbsoluteUrl("/two-factor/setup", null);

        Logger.d("Foldr", "FastClient - twoFactorSetup: " + url);

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("otp", response.getOneTimePassword())
                .addBodyParameter("trust_device", response.isTrustDevice() ? "1" : "0")
                .addBodyParameter("payload", response.getPayload())
                .setPriority(Priority.MEDIUM);

        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger.e("Foldr", "/two-factor/setup - success");

                // As in twoFactorAuthenticate, tokens are taken from the setup reply with true
                // before success is reported.
                extractTokensFromResponse(context, true, response);

                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "/two-factor/setup - error: " + error);
                handler.onError(errorCode, error);
            }
        });
    }

	// ** Upload

    public static FastClientHandle uploadFile(final Context context, final FoldrUploadItem item, final FoldrUploadInterface handler) {

        // The upload target is the item's destination full path under "/files", the same URL shape
        // used by downloadFile.
        String url = getAbsoluteUrl("/files" + item.getDestinationFullPath(), null);

        Logger.d("Foldr", "FastClient - upload: " + url);

        // The request is an HTTP PUT whose body is the raw file content, held in a
        // PostRequestBuilder variable.
        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .put(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM)
                .addFileBody(item.getUploadFile());

        Logger.d("Foldr", "Uploading: " + item.getFileName() + ", length=" + item.getUploadFile().length());

        // The item's overwrite flag goes to uploadRequest, and each progress callback forwards the
        // sent and total byte counts to the handler unchanged.
        return uploadRequest(context, postRequest, item.isCanOverwrite(), new UploadProgressListener() {

            @Override
            public void onProgress(long bytes, long total) {
                handler.onProgress(bytes, total);
            }
        }, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {

                Logger.d("Foldr", "Response: " + response);

                // The reply describes the stored file and is parsed into a FoldrFile under the id
                // of the item's share, which is what the handler receives.
                FoldrFile file = new FoldrFile(item.share.getId(), response);

                handler.onSuccess(file);
            }

            @Override
            public void onError(int errorCode, Exception error) {

                Logger.e("Foldr", "Upload failed: " + error);

                handler.onError(errorCode, error);
            }
        });
    }

    public static FastClientHandle createFolder(final Context context, FoldrShare share, String path, final FoldrOperationInterface handler) {

        String url = getAbsoluteUrl("/fileops/create_folder", null);

        Logger.d("Foldr", "FastClient - create folder: " + url);

        // The share id and the new folder's path are sent as form fields; the reply body is
        // ignored.
        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("share", share.getStringId())
                .addBodyParameter("path", path)
                .setPriority(Priority.MEDIUM);

        return postRequest(context, false, postRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {
                handler.onSuccess();
            }

            @Override
            public void onError(int errorCode, Exception error) {
                Logger.e("Foldr", "/fileops/create_folder - error:" + error);
                handler.onError(errorCode, error);
            }
        });
    }

	// ** User Profile Links

    public static FastClientHandle sendPersonalDetail(final Context context, final boolean isEmail, String detail, final FoldrOperationInterface responseHandler) {

        // The flag picks both the endpoint and the field name: an email address goes to the email
        // link path as "address", and a number goes to the mobile link path as "number".
        String path = isEmail ? "/user/email/link" : "/user/mobile/link";

        String url = getAbsoluteUrl(path, null);

        // The two builders differ only in the field name, so a change to headers or priority must
        // be made in both branches.
        ANRequest.PostRequestBuilder postRequest = isEmail ? AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("address", detail)
                .setPriority(Priority.MEDIUM) : AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("number", detail)
                .setPriority(Priority.MEDIUM);

        Logger.d("Foldr", "FastClient - send: " + url);

        return postRequest(context, postRequest, new FastClientInterface() {

            @Override
            public void onSuccess() {
                Logger.d("Foldr", "Send Personal Item (email=" + isEmail + ") - success.");
                responseHandler.onSuccess();
            }

            @Override
            public void onError(int status, Exception e) {
                Logger.e("Foldr", "Send Personal Item (email=" + isEmail + ") - error=" + e.getLocalizedMessage());
                responseHandler.onError(status, e);
            }
        });
    }

    public static FastClientHandle verifyPersonalDetail(final Context context, final boolean isEmail, String verificationToken, final FoldrOperationInterface responseHandler) {

        // Both verification endpoints take the token in a field named "code", so a single builder
        // serves email and mobile alike.
        String path = isEmail ? "/user/email/verify" : "/user/mobile/verify";

        String url = getAbsoluteUrl(path, null);

        ANRequest.PostRequestBuilder postRequest = AndroidNetworking
                .post(url)
                .addHeaders(getHeaders(context, true))
                .addBodyParameter("code", verificationToken)
                .setPriority(Priority.MEDIUM);

        Logger.d("Foldr", "FastClient - verify: " + url);

        return postRequest(context, postRequest, new FastClientInterface() {

            @Override
            public void onSuccess() {
                Logger.d("Foldr", "Verify Personal Item (email=" + isEmail + ") - success.");
                responseHandler.onSuccess();
            }

            @Override
            public void onError(int status, Exception e) {
                Logger.e("Foldr", "Verify Personal Item (email=" + isEmail + ") - error=" + e.getLocalizedMessage());
                responseHandler.onError(status, e);
            }
        });
    }

    public static FastClientHandle deletePersonalDetail(final Context context, final boolean isEmail, final FoldrOperationInterface responseHandler) {

        // Removal is an HTTP DELETE with no body, and the flag selects only the path.
        String path = isEmail ? "/user/email" : "/user/mobile";
        String url = getAbsoluteUrl(path, null);

        ANRequest.DeleteRequestBuilder deleteRequest = AndroidNetworking
                .delete(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        Logger.d("Foldr", "FastClient - delete: " + url);

        // deleteRequest is used here with the body-less FastClientInterface, so success carries no
        // data.
        return deleteRequest(context, deleteRequest, new FastClientInterface() {

            @Override
            public void onSuccess() {
                Logger.d("Foldr", "Delete Personal Item (email=" + isEmail + ") - success");
                responseHandler.onSuccess();
            }

            @Override
            public void onError(int status, Exception e) {
                Logger.e("Foldr", "Delete Personal Item (email=" + isEmail + ") - error=" + e.getLocalizedMessage());
                responseHandler.onError(status, e);
            }
        });
    }

	// ** Devices

    public static FastClientHandle getDevices(Context context, final FoldrDevicesInterface handler) {

        // The devices endpoint returns a JSON array, which is parsed one entry at a time.
        String url = getAbsoluteUrl("/user/devices", null);

        Logger.d("Foldr", "FastClient - getDevices: " + url);

        ANRequest.GetRequestBuilder getRequest = AndroidNetworking
                .get(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        return getRequest(context, getRequest, new FastClientArrayInterface() {

            @Override
            public void onSuccess(JSONArray response) {

                ArrayList<FoldrDevice> userDevices = new ArrayList<>();

                for (int i = 0; i < response.length(); i++) {

                    try {

                        // A non-object element fails this cast and is caught and logged below, so
                        // the remaining entries are still parsed.
                        JSONObject data = (JSONObject) response.get(i);

                        FoldrDevice device = new FoldrDevice(data);

                        // Unlike getShares, an entry that parses but is invalid is dropped
                        // silently without a log line; only exceptions are logged.
                        if (device.isValid()) {
                            userDevices.add(device);
                        }

                    } catch (Exception e) {
                        Logger.e("Foldr", "Failed to parse response from: '/user/devices", e);
                    }
                }


                handler.onSuccess(userDevices);
            }

            @Override
            public void onError(int error, Exception e) {

                Logger.d("Foldr", "FastClient: getDevices error: " + e);

                handler.onError(error, e);
            }
        });
    }

	// ** Search

    public static FastClientHandle search(final Context context, final String searchText, final FoldrShare share, String sortBy, final int page, final int rowsPerPage, final FoldrSearchInterface handler) {

        // page, q and rpp are always sent. The numbers are turned into decimal strings, so page 2
        // with 25 rows gives "2" and "25".
        ArrayList<Pair<String, String>> params = new ArrayList<>();

        params.add(new Pair<>("page", Integer.toString(page)));
        params.add(new Pair<>("q", searchText));
        params.add(new Pair<>("rpp", Integer.toString(rowsPerPage)));

        // Only "name" (ascending) and "modified" (descending) add ordering fields. Any other
        // value, or null, sends no order or sort, so the server's default order applies.
        if (sortBy != null) {

            if (sortBy.equals("name")) {
                params.add(new Pair<>("order", "name"));
                params.add(new Pair<>("sort", "asc"));

            } else if (sortBy.equals("modified")) {
                params.add(new Pair<>("order", "modified"));
                params.add(new Pair<>("sort", "desc"));
            }
        }

        // Without a share, no share filter is sent and the search is not limited to one share.
        if (share != null) {
            params.add(new Pair<>("share", share.getStringId()));
        }

        // The collected pairs become the query string of the search URL.
        String url = getAbsoluteUrl("/files/search", params);

        Logger.d("Foldr", "FastClient - search: " + url);

        ANRequest.GetRequestBuilder getRequest = AndroidNetworking
                .get(url)
                .addHeaders(getHeaders(context, true))
                .setPriority(Priority.MEDIUM);

        return getRequest(context, getRequest, new FastClientObjectInterface() {

            @Override
            public void onSuccess(JSONObject response) {

                Logger.d("Foldr", "FastClient: search success");

                // The reply's last_page and total values are read alongside its data array.
                long lastPage = JSONUtils.getLong(response, "last_page");
                long total = JSONUtils.getLong(response, "total");

                JSONArray data = JSONUtils.getJSONArray(response, "data");

                // share may be null here, and it is passed on unchanged to parseFiles for each
                // result entry.
                ArrayList<FoldrFile> files = FoldrFile.parseFiles(share, data);

                // There are more pages only when last_page exceeds the requested page. For
                // example, page 2 with last_page 3 gives true, while page 3 with last_page 3 gives
                // false. The original search text is passed back so the handler can match the
                // results to the query that produced them.
                handler.onSuccess(searchText, files, lastPage > page, total);
            }

            @Override
            public void onError(int error, Exception e) {

                Logger.e("Foldr", "FastClient: search error: " + e);

                handler.onError(error, e);
            }
        });
    }
}
