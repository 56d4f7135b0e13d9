// Stand-in for Fast Android Networking (not served here): listener interface as the app's callers use it.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {
    void onResponse(Response response);

    void onError(ANError error);
}
