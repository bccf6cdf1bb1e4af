/*
 * Replies to a bridge request with the currently selected page ID, read from the app rather than
 * from the request.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

import timber.log.Timber

object GetSelectedPageIdHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        // The data is logged, although the value itself is ignored.
        Timber.d("getSelectedPageID : %s", data.toString())
        val selectedPageID = PageWerkzApp.getSelectedPageID()
        // An empty page ID is sent back as the literal string "err", so the page gets a reply in
        // both cases.
        if (selectedPageID.isNotEmpty()) callback.callback(selectedPageID)
        else callback.callback("err")
    }
}
