// Stand-in for Fast Android Networking (not served here): listener interface as the app's callers use it.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
