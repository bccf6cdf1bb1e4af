// Stand-in for the unserved PDF view (com.github.barteksc:android-pdf-viewer): told the page count
// once a document is open.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
