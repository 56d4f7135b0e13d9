/*
 * Result callback taking a JSONObject on success, while failures use the inherited onError.
 */
package it.minnow.foldr.interfaces;

import org.json.JSONObject;

public interface FastClientObjectInterface extends FastClientErrorInterface {
    void onSuccess(JSONObject results);
}
