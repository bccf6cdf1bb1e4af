/*
 * PDF viewer error listener that only logs the throwable's localized message; nothing is rethrown
 * or shown.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.github.barteksc.pdfviewer.listener.OnErrorListener

import timber.log.Timber

object PdfErrorListener : OnErrorListener {
    override fun onError(t: Throwable) {
        Timber.d( "error on pdf " + t.localizedMessage)
    }
}
