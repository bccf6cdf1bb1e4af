/*
 * Bridge handler that replies with the token from PageWerkzApp, or "err" when the token is an
 * empty string.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetTokenHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        val value= PageWerkzApp.getToken()
        if(value.isNotEmpty()) function.callback(value)
        else function.callback("err")
    }
}
