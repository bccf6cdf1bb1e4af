/*
 * Replies to a bridge request with the user type held by the app and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetUserTypeHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val userType = PageWerkzApp.getUserType()
        // An empty type is sent back as the literal string "err" instead.
        if (userType.isNotEmpty()) callback.callback(userType)
        else callback.callback("err")
    }
}
