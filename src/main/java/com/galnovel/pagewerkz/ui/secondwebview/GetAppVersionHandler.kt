/*
 * Replies to a bridge request with the app version string and ignores the request data.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetAppVersionHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        val appVersion = PageWerkzApp.getAppVersion()
        // An empty version is sent back as the literal string "err" rather than as an empty reply.
        if (appVersion.isNotEmpty()) callback.callback(appVersion)
        else callback.callback("err")
    }
}
