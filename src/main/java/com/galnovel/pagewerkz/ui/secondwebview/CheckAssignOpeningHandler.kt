/*
 * Splits the JavaScript request into colon-separated topics and one trailing value, asks
 * PageWerkzApp.checkAssignOpening for a result and sends it back.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

import timber.log.Timber

object CheckAssignOpeningHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any, function: WVJBWebView.WVJBResponseCallback) {//data is "<colon-separated values>,<value>"
        Timber.d("HAH : isAssignOpening %s", data.toString())
        // Only the first two comma parts are used; input with no comma leaves one element, so
        // parts[1] throws.
        val parts=data.toString().split(",").toTypedArray()
        Timber.i("%s%s", "HAH "+parts[0]+"XXXX ", parts[1])
        val topics= parts[0].split(":").toTypedArray()
        Timber.i( "HAH %s",topics.size)
        val value = PageWerkzApp.checkAssignOpening(topics,parts[1])
        Timber.i( "HAH "+value)
        // A case-insensitive match, so "NULL" or "Null" is also answered with "err".
        if (!value.equals("null",true))
            function.callback(value)
        else function.callback("err")
    }
}
