/*
 * Bridge handler that maps the sounding flag to "1" when PageWerkzApp returns exactly "true" and
 * to "0" for anything else.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

object GetSoundingFlagHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        // A case-sensitive comparison, so "TRUE" or "True" produces "0".
        if (PageWerkzApp.getSoundingFlag() == "true") {
            val value= "1"
            if (value.isNotEmpty()) {
                function.callback(value)
            } else {
                function.callback("err")
            }
        } else {
            val value= "0"
            if (value.isNotEmpty()) {
                function.callback(value)
            } else {
                function.callback("err")
            }
        }
    }
}
