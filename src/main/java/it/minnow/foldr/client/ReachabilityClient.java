/*
 * Probes a server before sign-in; each call returns a handle whose tag can cancel the request.
 * retrieveSignInMechanisms asks which sign-in mechanisms the server offers and always reports
 * success, falling back to mechanisms built from null on any error. pingServerAddress fetches the
 * login path and passes failures through ClientUtils.mapToException. It reports an error only for
 * connect, timeout and unknown-host failures and treats any other reply as proof the server is
 * reachable. Both use the 5 s ping client.
 */
package it.minnow.foldr.client;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import it.minnow.foldr.R;
import it.minnow.foldr.exceptions.FoldrConnectException;
import it.minnow.foldr.exceptions.FoldrInvalidCertificateException;
import it.minnow.foldr.exceptions.FoldrTimeoutException;
import it.minnow.foldr.exceptions.FoldrUnknownHostException;
import it.minnow.foldr.interfaces.FoldrReachabilityInterface;
import it.minnow.foldr.interfaces.FoldrSignInMechanismsInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrSignInMechanisms;
import it.minnow.foldr.utils.NetUtils;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReachabilityClient {

    public static FastClientHandle retrieveSignInMechanisms(final Context context, String server, boolean allowInvalidCertificates, final FoldrSignInMechanismsInterface callback) {
        // The handle is created first so its tag can be set on the request and returned to the
        // caller for cancelling.
        FastClientHandle handle = FastClientHandle.nextTag();

        OkHttpClient client = FastHttpClient.PingClient(context, allowInvalidCertificates);

        String urlString = NetUtils.uriForServerAddress(server);
        urlString += "/auth/mechanisms";

        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(urlString)
                .setPriority(Priority.MEDIUM)
                .addHeaders(ClientUtils.getStandardHeaders(context));

        Logger.d("Foldr", urlString);

        builder.setTag(handle.Tag())
                .setOkHttpClient(client)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        FoldrSignInMechanisms mechanisms = new FoldrSignInMechanisms(context, response);
                        Logger.d("Foldr", "Reachability: supports web sign-in=" + mechanisms.isSupportsWebSignIn());
                        callback.onSuccess(mechanisms);
                    }

                    @Override
                    public void onError(ANError error) {
                        Logger.w("Foldr", "Reachability: forcing legacy due to error: " + error.getLocalizedMessage());
                        // Every failure, cancellation included, is reported through onSuccess with
                        // mechanisms built from null, so callers never receive an error from this
                        // method.
                        callback.onSuccess(new FoldrSignInMechanisms(context, null));
                    }
                });

        return handle;
    }

    public static FastClientHandle pingServerAddress(final Context context, String server, boolean allowInvalidCertificates, final FoldrReachabilityInterface listener) {
        FastClientHandle handle = FastClientHandle.nextTag();

        String urlString = NetUtils.uriForServerAddress(server);
        // An address that yields no URL fails at once through the listener, before any request is
        // made; the returned handle then has no request to cancel.
        if (urlString == null) {
            listener.onError(-1, new FoldrUnknownHostException(R.string.ERROR_LOGIN_FAILED_NOT_FOUND));
            return handle;
        }

        Logger.d("Foldr", "Reachability: PING: " + server);

        OkHttpClient client = FastHttpClient.PingClient(context, allowInvalidCertificates);

        // Only whether a reply arrives matters; the body is parsed as a JSON object but never
        // read.
        AndroidNetworking.get(urlString + "/login")
                .setPriority(Priority.MEDIUM)
                .addHeaders(ClientUtils.getStandardHeaders(context))
                .setTag(handle.Tag())
                .setOkHttpClient(client)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.i("Foldr", "Reachability: Ping Success(1)");
                        listener.onSuccess(true);
                    }

                    @Override
                    public void onError(ANError error) {
                        // Passing false means a 401 with no known code maps to an expired refresh
                        // token, not to invalid credentials; either way it is not fatal.
                        Exception exception = ClientUtils.mapToException(false, error);
                        if (isFatalException(exception)) {
                            Logger.w("Foldr", "Reachability: Ping Failed. Error="  + exception);
                            listener.onError(error.getErrorCode(), exception);

                        } else {
                            Logger.i("Foldr", "Reachability: Ping Success(2)");
                            // A 401 or 404 reply reports success with true. A certificate failure
                            // reports success with false, meaning the host answered but its
                            // certificate was not accepted.
                            listener.onSuccess(! (exception instanceof FoldrInvalidCertificateException));
                        }
                    }
                });

        return handle;
    }

    // filter out known fatal exception (these prevent further efforts to use this server) from
    // intermittent / uncertain / permissions based failures
    private static boolean isFatalException(Exception exception) {
        // Connect, timeout and unknown-host are the only failures treated as fatal. Everything
        // else counts as reached, including cancellation, which maps to FoldrCanceledException,
        // and certificate errors.
        return (exception instanceof FoldrConnectException) | (exception instanceof FoldrTimeoutException)
                | (exception instanceof FoldrUnknownHostException);
    }
}
