// Stand-in for the unserved PDF view (com.github.barteksc:android-pdf-viewer): told why a document
// could not be opened.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
