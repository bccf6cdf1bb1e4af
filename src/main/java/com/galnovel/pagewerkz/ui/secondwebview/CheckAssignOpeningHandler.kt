package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

import timber.log.Timber

object CheckAssignOpeningHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any, function: WVJBWebView.WVJBResponseCallback) {//data is "<colon-separated values>,<value>"
        Timber.d("HAH : isAssignOpening %s", data.toString())
        val first=data.toString().split(",").toTypedArray()
        Timber.i("%s%s", "HAH "+first[0]+"XXXX ", first[1])
        val tiger= first[0].split(":").toTypedArray()
        Timber.i( "HAH %s",tiger.size)
        val value = PageWerkzApp.checkAssignOpening(tiger,first[1])
        Timber.i( "HAH "+value)
        if (!value.equals("null",true))
            function.callback(value)
        else function.callback("err")
    }
}
