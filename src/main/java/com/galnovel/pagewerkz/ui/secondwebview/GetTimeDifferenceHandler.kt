/*
 * Replies to a bridge request with the time difference value held by the app and ignores the
 * request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetTimeDifferenceHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val timeDifference = PageWerkzApp.getTimeDifference()
        // An empty value is sent back as the literal string "err" instead.
        if (timeDifference.isNotEmpty()) callback.callback(timeDifference)
        else callback.callback("err")
    }
}
