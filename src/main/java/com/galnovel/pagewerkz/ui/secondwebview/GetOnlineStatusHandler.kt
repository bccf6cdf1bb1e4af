/*
 * Bridge handler that forwards BookActivity.checkOnline unchanged, or the text "checkOnline Error"
 * when that field is null.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.pagewerkz.activity.BookActivity

object GetOnlineStatusHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        if (BookActivity.checkOnline != null) {
            function.callback(BookActivity.checkOnline)
        } else {
            function.callback("checkOnline Error")
        }
    }
}
