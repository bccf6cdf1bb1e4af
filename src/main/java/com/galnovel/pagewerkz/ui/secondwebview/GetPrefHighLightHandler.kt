/*
 * Bridge handler that replies with the highlight preference from PageWerkzApp, using "err" only
 * when it is null; an empty value is sent as is.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetPrefHighLightHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        val value = PageWerkzApp.getPrefHighLight()
        if (value != null)
            function.callback(value)
        else function.callback("err")
    }
}
