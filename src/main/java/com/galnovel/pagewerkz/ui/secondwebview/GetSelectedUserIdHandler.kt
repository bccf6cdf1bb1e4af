/*
 * Replies to a bridge request with the selected user ID and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetSelectedUserIdHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val userID = PageWerkzApp.getSelectedUserID()
        // Unlike the other getters, this checks only for null, so an empty ID is sent as is.
        if (userID != null) callback.callback(userID)
        else callback.callback("err")
    }
}
