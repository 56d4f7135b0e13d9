/*
 * Adds HMAC signature headers to outgoing AndroidNetworking requests, using a per-account signing
 * key held in static state. setupSigning must run first. It reads the subscriber and issuer from
 * the auth token, then either stores a newly supplied key for that account or loads the saved one.
 * Each signRequest overload builds the request to read its URL, signs the method, host, path,
 * query, device id, a fresh nonce and a timestamp, and adds the result as headers to the same
 * builder. With no key, or if signing fails, requests go out unsigned; invalidate clears the key.
 */
package it.minnow.foldr.managers;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.androidnetworking.common.ANRequest;

import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.configuration.SigningKeys;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.CryptUtils;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.NetUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class RequestSigner {
    public static void invalidate() {
        Logger.i("Foldr", "RequestSigner: Cleared signing key");
        signingKey = null;
    }
    
    /**
     * Any failing check returns early and leaves a previously set key in place.
     */
    public static void setupSigning(Context context, @Nullable String signingKey, String authToken) {
        Logger.i("Foldr", "RequestSigner: Setup with signing key: " + (TextUtils.isEmpty(signingKey) ? "<none>" : "<provided>"));
        
        JSONObject authConfig = CryptUtils.decodeAuthToken(authToken);
        if (authConfig == null) {
            Logger.w("Foldr", "RequestSigner: Cannot sign requests - invalid authToken");
            return;
        }

        String subscriber = JSONUtils.getString(authConfig, "sub");
        if (TextUtils.isEmpty(subscriber)) {
            Logger.w("Foldr", "RequestSigner: Cannot sign requests - invalid subscriber: " + authConfig);
            return;
        }

        String issuer = JSONUtils.getString(authConfig, "iss");
        if (TextUtils.isEmpty(issuer)) {
            Logger.w("Foldr", "RequestSigner: Cannot sign requests - invalid issuer: " + authConfig);
            return;
        }

        // Keys are stored under the server nickname and subscriber together, so each account on
        // each server keeps its own key.
        String serverNick = NetUtils.userFriendlyServerAddress(issuer);
        if (TextUtils.isEmpty(serverNick)) {
            Logger.w("Foldr", "RequestSigner: Cannot sign requests - invalid server address: " + issuer);
            return;
        }

        // Without a new key, fall back to the one stored for this account
        if (TextUtils.isEmpty(signingKey)) {
            Logger.d("Foldr", "RequestSigner: loading signing key for account");
            RequestSigner.signingKey = SigningKeys.loadSigningKey(context, serverNick, subscriber);

        } else {
            Logger.d("Foldr", "RequestSigner: saving signing key for account");
            SigningKeys.saveSigningKey(context, serverNick, subscriber, signingKey);  
            RequestSigner.signingKey = signingKey;
        }

        // An account with no saved key ends up unsigned, and this is logged as a warning rather
        // than raised as an error.
        if (TextUtils.isEmpty(RequestSigner.signingKey)) {
            Logger.w("Foldr", String.format("RequestSigner: NOT signing requests for %s - %s: ", subscriber, serverNick));
        } else {
            Logger.i("Foldr", String.format("RequestSigner: Signing requests for %s - %s: ", subscriber, serverNick));
        }
    }

    /**
     * Lets a post-style builder be signed with a verb other than POST; the verb given here is the
     * one placed in the signed text.
     */
    public static ANRequest.PostRequestBuilder signRequest(Context context, String method, ANRequest.PostRequestBuilder builder) {
        // Returns the same builder whether or not it was signed, so calls can be chained.
        if (signingKey != null && builder != null) {
            HashMap<String, String> headers = getSignatureHeaders(context, builder.build(), method);
            if (headers != null) {
                builder.addHeaders(headers);
            }
        }

        return builder;
    }

    public static ANRequest.PostRequestBuilder signRequest(Context context, ANRequest.PostRequestBuilder builder) {
        if (signingKey != null && builder != null) {
            HashMap<String, String> headers = getSignatureHeaders(context, builder.build(), "POST");
            if (headers != null) {
                builder.addHeaders(headers);
            }
        }

        return builder;
    }

    public static ANRequest.GetRequestBuilder signRequest(Context context, ANRequest.GetRequestBuilder builder) {
        if (signingKey != null && builder != null) {
            HashMap<String, String> headers = getSignatureHeaders(context, builder.build(), "GET");
            if (headers != null) {
                builder.addHeaders(headers);
            }
        }

        return builder;
    }

    public static ANRequest.DeleteRequestBuilder signRequest(Context context, ANRequest.DeleteRequestBuilder builder) {
        if (signingKey != null && builder != null) {
            HashMap<String, String> headers = getSignatureHeaders(context, builder.build(), "DELETE");
            if (headers != null) {
                builder.addHeaders(headers);
            }
        }

        return builder;
    }

    /**
     * Downloads are signed as GET requests.
     */
    public static ANRequest.DownloadBuilder signRequest(Context context, ANRequest.DownloadBuilder builder) {
        if (signingKey != null && builder != null) {
            HashMap<String, String> headers = getSignatureHeaders(context, builder.build(), "GET");
            if (headers != null) {
                builder.addHeaders(headers);
            }
        }

        return builder;
    }

    /**
     * Returns null instead of throwing on any failure, and signRequest then adds no headers.
     */
    private static HashMap<String, String> getSignatureHeaders(Context context, ANRequest request, String method) {
        try {
            if (request == null) {
                throw new Exception("null request");
            }

            String urlString = request.getUrl();
            if (urlString == null) {
                throw new Exception("null url");
            }

            final Uri uri = Uri.parse(urlString);
            if (uri == null) {
                throw new Exception("invalid url");
            }

            String timestamp = getCurrentTimestamp();
            // Host, path and query are taken from the built URL, so the signature covers the
            // request's final URL.
            String signature = getSignatureHeader(context, method, uri.getHost(), uri.getPath(), uri.getQuery(), timestamp);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization-Signature", signature);
            headers.put("Authorization-Timestamp", timestamp);

            return headers;

        } catch (Exception e) {
            Logger.e("Foldr", "RequestSigner: Cannot sign request. Error=" + e);
            return null;
        }

    }

    private static String getSignatureHeader(Context context, String method, String host, String path, String query, String timestamp) {
        String nonce = getNonce();
        String deviceID = getDeviceId(context);
        String realm = getRealm();
        int version = getVersion();
        String hmac = CryptUtils.base64HMac(String.format(Locale.US,
                "%s\n" +
                "%s\n" +
                "%s\n" +
                "%s\n" +
                "id=%s&nonce=%s&realm=%s&version=%d\n" +
                "%s",
                method,
                host,
                path,
                TextUtils.isEmpty(query) ? "" : query,
                deviceID,
                nonce,
                realm,
                version,
                timestamp
        ), signingKey);

        // The same id, nonce, realm and version are sent in the header as plain text next to the
        // signature, and the headers field is sent empty.
        return String.format(Locale.US,
                "\"foldr-http-hmac\" " +
                "realm=\"%s\"," +
                "id=\"%s\"," +
                "nonce=\"%s\"," +
                "version=\"%d\"," +
                "headers=\"\"," +
                "signature=\"%s\"",
                realm,
                deviceID,
                nonce,
                version,
                hmac
        );
    }

    @NonNull
    private static String getNonce() {
        // A new random UUID for each request, so two requests signed in the same second still
        // produce different signatures.
        return UUID.randomUUID().toString();
    }

    @NonNull
    private static String getCurrentTimestamp() {
        // Whole seconds since the epoch; for example, 12345678 ms becomes "12345".
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /**
     * Shared by every signRequest call; null turns signing off.
     */
    private static @Nullable String signingKey;

    private static String getDeviceId(Context context) {
        // Read from Configuration on first use and then cached for the life of the process.
        if (deviceId == null) {
            deviceId = Configuration.getDeviceUuid(context);
        }
        
        return deviceId;
    }
    private static @Nullable String deviceId;

    private static String getRealm() {
        return realm;
    }
    private static final String realm = "Foldr";

    private static int getVersion() {
        return version;
    }
    private static final int version = 1;
}
