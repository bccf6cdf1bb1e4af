/*
 * Replies to a bridge request with the sync directory path and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetSyncDirHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val syncDir = PageWerkzApp.getSyncDir()
        // An empty path is sent back as the literal string "err" instead.
        if (syncDir.isNotEmpty()) callback.callback(syncDir)
        else callback.callback("err")
    }
}
