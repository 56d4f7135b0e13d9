// Stand-in for AndroidPdfViewer (not served here): listener as PreviewPdfFragment implements it.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
