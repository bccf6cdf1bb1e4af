/*
 * Replies to a bridge request with the app's API base URL and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetApiBaseUrlHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val apiBaseUrl = PageWerkzApp.getApiBaseUrl()
        // An empty URL is sent back as the literal string "err" rather than as an empty reply.
        if (apiBaseUrl.isNotEmpty()) callback.callback(apiBaseUrl)
        else callback.callback("err")
    }
}
