/*
 * Replies to a bridge request with the contents directory path and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetContentsDirHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val contentsDir = PageWerkzApp.getContentsDir()
        // An empty path is sent back as the literal string "err" rather than as an empty reply.
        if (contentsDir.isNotEmpty()) callback.callback(contentsDir)
        else callback.callback("err")
    }
}
