// Stand-in for AndroidPdfViewer (not served here): a plain, empty view; the stand-in PDFView
// draws nothing, so there is nothing to scroll.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.widget.RelativeLayout;

public class DefaultScrollHandle extends RelativeLayout implements ScrollHandle {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
