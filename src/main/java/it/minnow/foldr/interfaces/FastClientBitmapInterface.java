/*
 * Result callback taking a decoded Android Bitmap on success, while failures use the inherited
 * onError.
 */
package it.minnow.foldr.interfaces;

import android.graphics.Bitmap;

public interface FastClientBitmapInterface extends FastClientErrorInterface {
    void onSuccess(Bitmap result);
}
