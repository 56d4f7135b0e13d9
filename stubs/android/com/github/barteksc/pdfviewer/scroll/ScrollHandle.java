// Stand-in for AndroidPdfViewer (not served here): only the type PDFView.Configurator.scrollHandle
// takes; the stand-in PDFView does not scroll, so it has no members.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
