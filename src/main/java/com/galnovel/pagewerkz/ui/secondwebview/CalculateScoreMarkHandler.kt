/*
 * Bridge handler that makes the book activity run calculateScoreMark; it ignores the request data
 * and never replies.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object CalculateScoreMarkHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
       PageWerkzApp.getBookActivity().calculateScoreMark()
    }
}
