/*
 * Resets book data for the trimmed string form of the request data and sends no reply.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object ResetBookDataHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback?) {
        PageWerkzApp.ResetBookData(data.toString().trim { it <= ' ' })
    }
}
