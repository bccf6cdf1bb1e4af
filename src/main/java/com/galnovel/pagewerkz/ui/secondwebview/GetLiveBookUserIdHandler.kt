/*
 * Bridge handler that replies with the selected user's ID only when BookActivity.isLiveBook is
 * "true" and the user type is "4". Every other case replies with an empty string.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp
import com.galnovel.pagewerkz.activity.BookActivity

object GetLiveBookUserIdHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        var userID = "";
        if (BookActivity.isLiveBook != null) {
            if (BookActivity.isLiveBook == "true" && PageWerkzApp.getUserType() == "4") {
                userID = PageWerkzApp.getSelectedUserID();
                // Both branches send the same value, so an empty selected ID also comes back as an
                // empty string, not an error.
                if (userID.isNotEmpty()) {
                    function.callback(userID)

                } else {
                    function.callback(userID)
                }
            } else {
                function.callback(userID)
            }
        } else {
            function.callback(userID)
        }
    }
}
