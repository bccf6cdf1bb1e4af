/*
 * Bridge handler that opens the sounding board in the book activity and never invokes the response
 * callback.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object OpenSoundingBoardHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        PageWerkzApp.getBookActivity().openSoundingBoard()
    }
}
