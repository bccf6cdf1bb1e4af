/*
 * Bridge handler that answers "true" only when BookActivity.isLiveBook is the string "true" and
 * the user type is "4". This is the same test GetLiveBookUserIdHandler applies. A null flag or any
 * other combination answers "false".
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp
import com.galnovel.pagewerkz.activity.BookActivity

object IsLiveBookViewHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        var status = "";
        if (BookActivity.isLiveBook != null) {
            if (BookActivity.isLiveBook == "true" && PageWerkzApp.getUserType() == "4") {
                status = "true"
                function.callback(status)
            } else {
                status = "false"
                function.callback(status)
            }
        } else {
            status = "false"
            function.callback(status)
        }
    }
}
