/*
 * Replies to a bridge request with the value of getDirection and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetDirectionHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val direction = PageWerkzApp.getDirection()
        // An empty value is sent back as the literal string "err" instead.
        if (direction.isNotEmpty()) callback.callback(direction)
        else callback.callback("err")
    }
}
