package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

import timber.log.Timber

object GetSelectedBookIdLoggedHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        // Unlike the plain book ID handler, this one logs the data, although the value itself is
        // ignored.
        Timber.d("getSelectedPageID : %s", data.toString())
        val selectedBookID = PageWerkzApp.getSelectedPageID()
        if (selectedBookID.isNotEmpty()) callback.callback(selectedBookID)
        else callback.callback("err")
    }
}
