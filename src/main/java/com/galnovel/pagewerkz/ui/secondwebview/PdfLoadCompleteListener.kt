/*
 * PDF viewer listener that logs the page count once a document finishes loading, and does nothing
 * else.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener

import timber.log.Timber

object PdfLoadCompleteListener : OnLoadCompleteListener {
    override fun loadComplete(nbPages: Int) {
        Timber.d("load complete " + nbPages)
    }
}
