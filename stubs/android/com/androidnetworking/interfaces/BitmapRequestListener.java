// Stand-in for Fast Android Networking (not served here): listener interface as the app's callers use it.
package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

public interface BitmapRequestListener {
    void onResponse(Bitmap response);

    void onError(ANError error);
}
