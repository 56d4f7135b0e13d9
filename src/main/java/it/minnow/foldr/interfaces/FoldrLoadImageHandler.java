package it.minnow.foldr.interfaces;

import android.graphics.Bitmap;

/**
 * isFullSize tells whether the delivered bitmap is the full-size image.
 */
public interface FoldrLoadImageHandler {
    void onSuccess(Bitmap bitmap, boolean isFullSize);
    void onError(int statusCode, Exception error);
}
