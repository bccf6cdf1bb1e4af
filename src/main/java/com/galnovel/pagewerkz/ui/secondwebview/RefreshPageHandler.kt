/*
 * Passes the request data's string form, untrimmed, to BookActivity.refreshPage and sends no
 * reply.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.pagewerkz.activity.BookActivity

object RefreshPageHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback?) {
        BookActivity.refreshPage(data.toString())
    }
}
