/*
 * Result callback taking a JSONArray on success, while failures arrive through the inherited
 * onError(statusCode, error).
 */
package it.minnow.foldr.interfaces;

import org.json.JSONArray;

public interface FastClientArrayInterface extends FastClientErrorInterface {
    void onSuccess(JSONArray results);
}
