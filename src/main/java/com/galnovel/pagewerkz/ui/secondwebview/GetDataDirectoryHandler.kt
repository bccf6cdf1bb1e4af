/*
 * Replies to a bridge request with the app's data directory path and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetDataDirectoryHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val dataDirectory = PageWerkzApp.getDataDirectory()
        // An empty path is sent back as the literal string "err" rather than as an empty reply.
        if (dataDirectory.isNotEmpty()) callback.callback(dataDirectory)
        else callback.callback("err")
    }
}
