package com.galnovel.pagewerkz.ui.secondwebview

import com.github.barteksc.pdfviewer.listener.OnErrorListener

import timber.log.Timber

object SecondWebViewActivityShowPdf2 : OnErrorListener {
    override fun onError(t: Throwable) {
        Timber.d( "error on pdf " + t.localizedMessage)
    }
}
