/*
 * Bridge handler that replies with the username from PageWerkzApp, or "err" when the username is
 * an empty string.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetUsernameHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        val value= PageWerkzApp.getUsername()
        if(value.isNotEmpty()) function.callback(value)
        else function.callback("err")
    }
}
