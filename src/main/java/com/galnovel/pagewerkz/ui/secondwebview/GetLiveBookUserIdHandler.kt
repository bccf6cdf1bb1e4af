package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp
import com.galnovel.pagewerkz.activity.BookActivity

object GetLiveBookUserIdHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        var status = "";
        if (BookActivity.isLiveBook != null) {
            if (BookActivity.isLiveBook == "true" && PageWerkzApp.getUserType() == "4") {
                status = PageWerkzApp.getSelectedUserID();
                if (status.isNotEmpty()) {
                    function.callback(status)

                } else {
                    function.callback(status)
                }
            } else {
                function.callback(status)
            }
        } else {
            function.callback(status)
        }
    }
}
