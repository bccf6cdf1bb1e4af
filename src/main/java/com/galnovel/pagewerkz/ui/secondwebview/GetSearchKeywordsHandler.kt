/*
 * Bridge handler that logs and replies with the current search keywords from PageWerkzApp, or
 * replies "err" when the keyword string is empty.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

import timber.log.Timber

object GetSearchKeywordsHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        val value = PageWerkzApp.getSearchKeywords()
        if (value.isNotEmpty()) {
            Timber.i("Search Word " + value)
            function.callback(value)
        } else function.callback("err")
    }
}
