// Stand-in for Fast Android Networking (not served here): a small working replacement that hands
// the real work to OkHttp. Only the members this app calls exist. The entry point: request
// builders, the shared user agent, the default OkHttpClient and cancelling by tag.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient defaultClient;
    private static String userAgent;

    /** Calls that have not finished yet, with their tag (may be null). */
    private static final Map<Call, Object> calls = new HashMap<>();

    private AndroidNetworking() {
    }

    public static void initialize(Context context) {
        getDefaultClient();
    }

    /** Sent as the User-Agent header of every request that does not set its own. */
    public static void setUserAgent(String userAgent) {
        AndroidNetworking.userAgent = userAgent;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.PutRequestBuilder put(String url) {
        return new ANRequest.PutRequestBuilder(url);
    }

    public static ANRequest.DeleteRequestBuilder delete(String url) {
        return new ANRequest.DeleteRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** The request then reports "requestCancelledError". */
    public static void cancel(Object tag) {
        synchronized (calls) {
            for (Map.Entry<Call, Object> entry : calls.entrySet()) {
                if (tag != null && tag.equals(entry.getValue())) {
                    entry.getKey().cancel();
                }
            }
        }
    }

    public static void cancelAll() {
        synchronized (calls) {
            for (Call call : calls.keySet()) {
                call.cancel();
            }
        }
    }

    // ---- used by ANRequest ----

    /** The client for requests built without setOkHttpClient. */
    public static synchronized OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
        return defaultClient;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void track(Call call, Object tag) {
        synchronized (calls) {
            calls.put(call, tag);
        }
    }

    public static void untrack(Call call) {
        synchronized (calls) {
            calls.remove(call);
        }
    }
}
