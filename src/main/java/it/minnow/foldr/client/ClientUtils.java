/*
 * Gathers helpers shared by the client's request code: a standard header map that identifies the
 * device and app, debug logging of an auth token's claims, cancellation of queued requests by
 * their tags in the networking library, and translation of a failed request into a typed app
 * exception. Error translation runs in two steps. mapToException pulls the HTTP status, the body's
 * "code" and "extra" fields and the underlying cause out of the library error, and handles
 * cancellation and the 401 two-factor cases that need the whole body. It passes everything else to
 * exceptionForStatusCode, which picks an exception for the status and code, stamps the status,
 * code and extra on it, and returns it.
 */
package it.minnow.foldr.client;

import android.content.Context;
import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.exceptions.Foldr2FAChallengeException;
import it.minnow.foldr.exceptions.Foldr2FARequiredException;
import it.minnow.foldr.exceptions.FoldrAccountLockedException;
import it.minnow.foldr.exceptions.FoldrBaseException;
import it.minnow.foldr.exceptions.FoldrCanceledException;
import it.minnow.foldr.exceptions.FoldrConnectException;
import it.minnow.foldr.exceptions.FoldrInvalidCertificateException;
import it.minnow.foldr.exceptions.FoldrInvalidCredentialsException;
import it.minnow.foldr.exceptions.FoldrInvalidLicenseException;
import it.minnow.foldr.exceptions.FoldrMaxDevicesException;
import it.minnow.foldr.exceptions.FoldrMaxUsersException;
import it.minnow.foldr.exceptions.FoldrNotApprovedException;
import it.minnow.foldr.exceptions.FoldrNotFoundException;
import it.minnow.foldr.exceptions.FoldrPasswordChangeDisabled;
import it.minnow.foldr.exceptions.FoldrPasswordChangeException;
import it.minnow.foldr.exceptions.FoldrPasswordIncorrectException;
import it.minnow.foldr.exceptions.FoldrPasswordPolicyException;
import it.minnow.foldr.exceptions.FoldrPasswordPwndException;
import it.minnow.foldr.exceptions.FoldrPermissionDeniedException;
import it.minnow.foldr.exceptions.FoldrPlatformDisabledException;
import it.minnow.foldr.exceptions.FoldrPlatformVersionException;
import it.minnow.foldr.exceptions.FoldrRefreshTokenExpired;
import it.minnow.foldr.exceptions.FoldrRevokedException;
import it.minnow.foldr.exceptions.FoldrTimeoutException;
import it.minnow.foldr.exceptions.FoldrUnknownErrorException;
import it.minnow.foldr.exceptions.FoldrUnknownHostException;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.CryptUtils;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.StringUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class ClientUtils {

    /**
     * Builds a new map on every call, so a caller can add or replace entries (the streaming client
     * adds User-Agent) without affecting other requests. The device name, UUID, model, OS and app
     * version come from Configuration; the UUID and app version need the context.
     */
    static HashMap<String, String> getStandardHeaders(Context ctx) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("FOLDR-DEVICE-NAME", Configuration.getDeviceName());
        headers.put("FOLDR-DEVICE-UUID", Configuration.getDeviceUuid(ctx));
        headers.put("FOLDR-DEVICE-KIND", Configuration.getDeviceModel());
        headers.put("FOLDR-DEVICE-PLATFORM", Configuration.getOSName());
        headers.put("FOLDR-DEVICE-OS-VERSION", Configuration.getOSVersion());
        headers.put("FOLDR-DEVICE-APP-VERSION", Configuration.getAppVersion(ctx));
        // Sent as a fixed "1" on every request that uses these headers.
        headers.put("FOLDR-DEVICE-SIGNING", "1");

        // The form-encoded body type is set for every request built from this map, including GETs
        // that carry no body.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json, text/html");

        return headers;
    }

    /**
     * Logs a masked form of the token, then logs each claim on its own line if the token decodes
     * to JSON. It returns nothing, and failures only produce warnings, so it serves diagnostics
     * only.
     */
    public static void logAuthToken(String authToken) {
        Logger.i("Foldr", "ClientUtils: AuthToken: '" + StringUtils.sensitiveText(authToken, false) + "'");

        // The masked line above is still written for a null token; only decoding is skipped.
        if (authToken == null)
            return;

        JSONObject token = CryptUtils.decodeAuthToken(authToken);
        if (token == null) {
            Logger.w("Foldr", "ClientUtils: Failed to decrypt authToken");
            return;
        }

        Iterator<String> keys = token.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                // iat, exp and nbf are read as seconds since the epoch and multiplied by 1000 for
                // Date; for example, 1000 becomes 1000000 ms, one thousand seconds after 1970 UTC.
                if (key.equals("iat") || key.equals("exp") || key.equals("nbf")) {
                    Long date = JSONUtils.getLong(token, key);
                    Date d = new Date(date * 1000);
                    Logger.i("Foldr", "ClientUtils: AuthToken[" + key + "] = '" + date + "' (" + d.toString() + ")");
                } else {
                    Logger.i("Foldr", "ClientUtils: AuthToken[" + key + "] = '" + token.get(key) + "'");
                }
            } catch (Exception ignore) {
                // A failure on one key is logged and the loop moves on to the next key, so one
                // unreadable claim does not hide the rest.
                Logger.w("Foldr", "ClientUtils: failed to extract value for '" + key + "' from authToken");
            }
        }
    }

    /**
     * Cancels every request the networking library holds, whatever its tag.
     */
    public static void cancelAllRequests() {
        Logger.d("Foldr", "Canceling All");
        AndroidNetworking.cancelAll();
    }

    /**
     * Does nothing for a null handle or one already marked canceled, so repeated calls cancel a
     * tagged request only once. The flag is set before the library cancel is issued.
     */
    public static void cancelRequest(FastClientHandle handle) {
        if ( ! (handle == null || handle.isCanceled()) ) {
            handle.setCanceled(true);
            AndroidNetworking.cancel(handle.Tag());
            Logger.d("Foldr", "!!! Canceled REQUEST TAG: " + handle.Tag());
        }
    }

//---- ERROR HANDLING

    @SuppressWarnings("unused")
    static Exception mapToException(boolean fromCredentials, ANError error) {

        // Requests canceled through cancelRequest or cancelAllRequests report this detail. The
        // check comes before the body is read, so the exception it returns has no status, code or
        // extra attached.
        if (TextUtils.equals(error.getErrorDetail(), "requestCancelledError")) {
            // we cancelled a request, no further treatment is needed here
            return new FoldrCanceledException(-1);

        }

        String errorData = error.getErrorBody();
        int statusCode = error.getErrorCode();
        // A missing body leaves errorJson null, and that null is still passed to the JSONUtils
        // getters below.
        JSONObject errorJson = errorData == null ? null : JSONUtils.fromString(errorData);
        Throwable cause = error.getCause();
        // Unwraps at most one level: if the cause has its own cause, the inner throwable is used.
        // This lets the SSL, timeout, connect and unknown-host checks in exceptionForStatusCode
        // match it; for example, a wrapper around a SocketTimeoutException is classed as a
        // timeout.
        if (cause != null) {
            Logger.e("Foldr", "Cause(1): " + cause.getClass().getName());
            if (cause.getCause() != null) {
                cause = cause.getCause();
                Logger.e("Foldr", "Cause(2): " + cause.getClass().getName());
            }
        }

        // if we know this error kind catch it before translation
        String statusCodey = JSONUtils.getString(errorJson, "code");
        // extra carries server detail, such as the "scope" checked for PERMISSION_DENIED, and is
        // attached to the final exception.
        JSONObject extra = JSONUtils.getJSONObject(errorJson, "extra");

        // The two-factor cases are handled here because their exceptions are built from the whole
        // error body; the fallbacks in exceptionForStatusCode receive null instead. Unlike the
        // general path, these exceptions do not get extra set.
        if (statusCode ==  401 ) {
            if (TextUtils.equals(statusCodey,"TWOFACTOR_REQUIRED")) {
                Foldr2FAChallengeException exception2fa = new Foldr2FAChallengeException(errorJson);
                exception2fa.setStatusCode(statusCode);
                exception2fa.setApplianceCode(statusCodey);
                return exception2fa;

            } else if (TextUtils.equals(statusCodey,"TWOFACTOR_SETUP_REQUIRED")) {
                Foldr2FARequiredException exception2fa = new Foldr2FARequiredException(errorJson);
                exception2fa.setStatusCode(statusCode);
                exception2fa.setApplianceCode(statusCodey);
                return exception2fa;
            }
        }

        // All other errors go through the shared status mapping, including 401s with other codes.
        return exceptionForStatusCode(fromCredentials, statusCode, statusCodey, extra, cause);
    }

    /**
     * Public, so it can be used without an ANError. Each status has a branch keyed on the server
     * code, and unknown codes fall back to a generic exception for that status. Statuses other
     * than 400, 401, 402, 403 and 503 are first classified by transport cause and only then as 404
     * or unknown. The int given to each constructor is a string resource id, or -1 where none is
     * given.
     */
    public static Exception exceptionForStatusCode(boolean fromCredentials, int statusCode, String statusCodey, JSONObject extra, Throwable cause) {
        FoldrBaseException exception;

        // A 400 maps only the three password results; any other code, or none, becomes an unknown
        // error.
        if (statusCode ==  400 ) {
            if (TextUtils.equals(statusCodey,"PASSWORD_INCORRECT")) {
                exception = new FoldrPasswordIncorrectException(R.string.PASSCODE_INCORRECT);

            } else if (TextUtils.equals(statusCodey,"PASSWORD_POLICY")) {
                exception = new FoldrPasswordPolicyException(R.string.ERROR_PASSWORD_COMPLEXITY);

            } else if (TextUtils.equals(statusCodey,"PASSWORD_PWNED")) {
                exception = new FoldrPasswordPwndException(R.string.ERROR_PASSWORD_PWNED);

            } else {
                exception = new FoldrUnknownErrorException(-1);
            }

        } else if ( statusCode ==  401 ) {
            // PERMISSION_DENIED with extra scope "app" becomes the same exception as
            // PLATFORM_DISABLED. Any other scope, or a missing extra, becomes a permission error.
            if (TextUtils.equals(statusCodey,"PERMISSION_DENIED")) {
                if (TextUtils.equals(JSONUtils.getString(extra, "scope"), "app")) {
                    exception = new FoldrPlatformDisabledException(R.string.PLATFORM_DENIED);
                } else {
                    exception = new FoldrPermissionDeniedException(R.string.ERROR_NO_PERMISSION_SP);
                }

            } else if (TextUtils.equals(statusCodey,"PLATFORM_DISABLED")) {
                exception = new FoldrPlatformDisabledException(R.string.PLATFORM_DENIED);

            } else if (TextUtils.equals(statusCodey,"PASSWORD_CHANGE_DISABLED")) {
                exception = new FoldrPasswordChangeDisabled(R.string.PASSWORD_CHANGE_DISABLED);

            } else if (TextUtils.equals(statusCodey,"ACCOUNT_LOCKED")) {
                exception = new FoldrAccountLockedException(R.string.ACCOUNT_LOCKED);

            } else if (TextUtils.equals(statusCodey,"DEVICE_ACCESS_REVOKED")) {
                exception = new FoldrRevokedException(R.string.ERROR_DEVICE_ACCESS_REVOKED);

            } else if (TextUtils.equals(statusCodey,"REFRESH_TOKEN_INVALID")) {
                // A revoked device and an invalid refresh token both map to the revoked exception
                // with the same message.
                exception = new FoldrRevokedException(R.string.ERROR_DEVICE_ACCESS_REVOKED);

            } else if (TextUtils.equals(statusCodey,"INVALID_CREDENTIALS")) {
                exception = new FoldrInvalidCredentialsException(R.string.MESSAGE_PASSWORD_CHANGED);

            } else if (TextUtils.equals(statusCodey,"TOKEN_EXPIRED")) {
                exception = new FoldrRefreshTokenExpired(R.string.ERROR_DEVICE_ACCESS_REVOKED);

            } else if (TextUtils.equals(statusCodey,"TOKEN_BLACKLISTED")) {
                // Expired and blacklisted tokens both become FoldrRefreshTokenExpired.
                exception = new FoldrRefreshTokenExpired(R.string.ERROR_DEVICE_ACCESS_REVOKED);

            } else if (TextUtils.equals(statusCodey,"TWOFACTOR_REQUIRED")) {
                // fallback in case the 2FA challenge was not detected before hand
                exception = new Foldr2FAChallengeException(null);

            } else if (TextUtils.equals(statusCodey,"TWOFACTOR_SETUP_REQUIRED")) {
                // this is fallback in case 2FA is setup is required but we failed to detect it
                // before hand.
                exception = new Foldr2FARequiredException(null);

            } else if (TextUtils.equals(statusCodey,"PLATFORM_VERSION")) {
                exception = new FoldrPlatformVersionException(R.string.ERROR_PLATFORM_VERSION);

            } else if (cause instanceof FoldrRefreshTokenExpired) {
                // A cause that is already this exception is returned as it is. Its status, code
                // and extra are then overwritten by the setters at the end.
                exception = (FoldrRefreshTokenExpired) cause;

            } else {
                // With no known code, a 401 during sign-in is treated as bad credentials and
                // anywhere else as an expired refresh token; the reachability ping, for example,
                // passes false.
                if (fromCredentials) {
                    exception = new FoldrInvalidCredentialsException(R.string.MESSAGE_PASSWORD_CHANGED);
                } else {
                    exception = new FoldrRefreshTokenExpired(R.string.ERROR_DEVICE_ACCESS_REVOKED);
                }
            }

        } else if ( statusCode ==  402 ) {
            // Codes other than the three license ones, including a missing code, become the
            // max-devices exception.
            if (TextUtils.equals(statusCodey, "LICENSE_USER_COUNT_REACHED")) {
                // too many users on this server
                exception = new FoldrMaxUsersException(R.string.ERROR_LOGIN_MAX_USERS);

            } else if (TextUtils.equals(statusCodey, "LICENSE_EMPTY")) {
                exception = new FoldrInvalidLicenseException(R.string.ERROR_LICENSE_INVALID_OR_EXPIRED);

            } else if (TextUtils.equals(statusCodey, "LICENSE_EXPIRED")) {
                exception = new FoldrInvalidLicenseException(R.string.ERROR_LICENSE_INVALID_OR_EXPIRED);

            } else {
                // Not enough seats to access the system
                exception = new FoldrMaxDevicesException(R.string.ERROR_LOGIN_MAX_DEVICES);
            }

        } else if ( statusCode == 403 ) {
            if (TextUtils.equals(statusCodey,"DEVICE_NOT_APPROVED")) {
                exception = new FoldrNotApprovedException(R.string.DEVICE_NOT_APPROVED);

            } else if (TextUtils.equals(statusCodey,"MISSING_REQUEST_SIGNATURE")) {
                // A missing request signature is reported in the same way as an unapproved device.
                exception = new FoldrNotApprovedException(R.string.DEVICE_NOT_APPROVED);

            } else if (TextUtils.equals(statusCodey,"PASSWORD_CHANGE_REQUIRED")) {
                exception = new FoldrPasswordChangeException(R.string.MESSAGE_MUST_CHANGE_PASSWORD);

            } else if (TextUtils.equals(statusCodey,"PERMISSION_DENIED")) {
                if (TextUtils.equals(JSONUtils.getString(extra, "scope"), "app")) {
                    exception = new FoldrPlatformDisabledException(R.string.PLATFORM_DENIED);
                } else {
                    exception = new FoldrPermissionDeniedException(R.string.ERROR_NO_PERMISSION_SP);
                }

            } else {
                exception = new FoldrUnknownErrorException(-1);
            }

        } else if ( statusCode ==  503 ) {
            // Every 503 maps to the license exception, whatever its code or cause.
            exception = new FoldrInvalidLicenseException(R.string.ERROR_LICENSE_INVALID_OR_EXPIRED);

        } else {
            // Transport causes are checked before the 404 test, so a request that failed at the
            // transport layer is mapped by its cause, whatever status it reports.
            if (cause instanceof SSLException) {
                exception = new FoldrInvalidCertificateException(-1);

            } else if (cause instanceof SocketTimeoutException) {
                exception = new FoldrTimeoutException(R.string.ERROR_LOGIN_FAILED_TIMED_OUT);

            } else if (cause instanceof ConnectException) {
                exception = new FoldrConnectException(R.string.ERROR_LOGIN_FAILED_NOT_FOUND);

            } else if (cause instanceof UnknownHostException) {
                exception = new FoldrUnknownHostException(R.string.ERROR_LOGIN_FAILED_NOT_FOUND);

            } else {
                // SERVICE_AUTH_REQUIRED on a 404 gets the shared-folder permission message; other
                // 404s carry no message id.
                if ( statusCode == 404) {
                    if (TextUtils.equals(statusCodey, "SERVICE_AUTH_REQUIRED")) {
                        exception = new FoldrNotFoundException(R.string.ERROR_NO_PERMISSION_SHARED_FOLDER);

                    } else {
                        exception = new FoldrNotFoundException(-1);
                    }

                } else {
                    exception = new FoldrUnknownErrorException(-1);
                }
            }
        }

        // Every branch reaches this point, so the returned exception always carries the raw
        // status, the server code (possibly null) and extra, and is logged at error level.
        exception.setApplianceCode(statusCodey);
        exception.setStatusCode(statusCode);
        exception.setExtra(extra);

        Logger.e("Foldr", "Error: " + exception);

        return exception;
    }

}
