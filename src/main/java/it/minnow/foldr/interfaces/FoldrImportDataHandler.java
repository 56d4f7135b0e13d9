/*
 * Import handler with one method per incoming data kind: none, a list of URIs, plain text or HTML.
 */
package it.minnow.foldr.interfaces;

import android.net.Uri;

import java.util.ArrayList;

public interface FoldrImportDataHandler {
    void onNoImportData();
    void onImportUris(ArrayList<Uri> files);
    void onImportText(String textualContent);
    void onImportHtml(String html);
}
