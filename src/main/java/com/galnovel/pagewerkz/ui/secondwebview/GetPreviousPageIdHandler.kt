/*
 * Replies to a bridge request with the previous page ID held by the app and ignores the request
 * data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetPreviousPageIdHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val previousPageID = PageWerkzApp.getPreviousPageID()
        // An empty ID is sent back as the literal string "err" rather than as an empty reply.
        if (previousPageID.isNotEmpty()) callback.callback(previousPageID)
        else callback.callback("err")
    }
}
