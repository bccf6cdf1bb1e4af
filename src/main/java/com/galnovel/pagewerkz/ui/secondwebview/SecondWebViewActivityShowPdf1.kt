package com.galnovel.pagewerkz.ui.secondwebview

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener

import timber.log.Timber

object SecondWebViewActivityShowPdf1 : OnLoadCompleteListener {
    override fun loadComplete(nbPages: Int) {
        Timber.d("load complete " + nbPages)
    }
}
