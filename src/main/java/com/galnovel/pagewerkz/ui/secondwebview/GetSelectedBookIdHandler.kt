/*
 * Replies to a bridge request with the currently selected book ID and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetSelectedBookIdHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val selectedBookID = PageWerkzApp.getSelectedBookID()
        // An empty ID is sent back as the literal string "err" rather than as an empty reply.
        if (selectedBookID.isNotEmpty()) callback.callback(selectedBookID)
        else callback.callback("err")
    }
}
