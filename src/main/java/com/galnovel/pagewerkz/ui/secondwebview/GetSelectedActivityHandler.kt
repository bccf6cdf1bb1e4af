/*
 * Replies to a bridge request with the selected activity value held by the app and ignores the
 * request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetSelectedActivityHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val selectedActivity = PageWerkzApp.getSelectedActivity()
        // An empty value is sent back as the literal string "err" rather than as an empty reply.
        if (selectedActivity.isNotEmpty()) callback.callback(selectedActivity)
        else callback.callback("err")
    }
}
