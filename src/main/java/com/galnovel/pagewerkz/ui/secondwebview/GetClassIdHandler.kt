/*
 * Bridge handler that replies with class ids. When ISCLASSARRAY is 0 it sends the single
 * BookActivity.idClass. Otherwise it sends every class of the selected book, joined by
 * Utality.getCSV.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp
import com.galnovel.pagewerkz.activity.BookActivity
import com.galnovel.pagewerkz.utils.Utality

import timber.log.Timber

object GetClassIdHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any?, function: WVJBWebView.WVJBResponseCallback) {
        // Any nonzero ISCLASSARRAY value takes the multiple-class path.
        if(BookActivity.ISCLASSARRAY == 0) {

            val value = BookActivity.idClass
            if (value != null) {
                Timber.d("SINGLE CLASS " + value.toString())
                function.callback(value)
            } else function.callback("err")

        }else{

            val value=PageWerkzApp.getClass(PageWerkzApp.getSelectedBookID())
            var arrayvalue = value.toTypedArray()

            // An empty class list is answered with "err" rather than an empty CSV string.
            if (arrayvalue.isNotEmpty()) {
                Timber.d("MULTIPLE CLASS " + Utality.getCSV(arrayvalue))
                function.callback(Utality.getCSV(arrayvalue))
            }
            else function.callback("err")


        }
    }
}
