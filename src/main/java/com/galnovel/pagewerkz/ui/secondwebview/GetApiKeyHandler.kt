/*
 * Bridge handler that replies with the API key from PageWerkzApp as is, with no empty check or
 * "err" fallback.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetApiKeyHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        function.callback(PageWerkzApp.getApiKey())
    }
}
