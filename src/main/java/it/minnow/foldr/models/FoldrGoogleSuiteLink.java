/*
 * Reads a URL from the "link" key of a JSON item's "extra" object; the object counts as valid only
 * when that URL was found.
 */
package it.minnow.foldr.models;

import it.minnow.foldr.utils.JSONUtils;

import org.json.JSONObject;

public class FoldrGoogleSuiteLink {

    private String url;
    private boolean isValid;

    public FoldrGoogleSuiteLink(JSONObject jsonObject) {
        parseContent(jsonObject);
    }

    public String getUrl() {
        return url;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FoldrGoogleSuiteLink{");
        sb.append(", url='").append(url).append('\'');
        sb.append(", isValid=").append(isValid);
        sb.append('}');
        return sb.toString();
    }

    private void parseContent(JSONObject jsonObject) {

        // The extra data
        JSONObject extra = JSONUtils.getJSONObject(jsonObject, "extra");
        // A missing "extra" object leaves url null, so isValid ends up false.
        if (extra != null) {
            url = JSONUtils.getString(extra, "link");
        }

        isValid = url != null;
    }
}
