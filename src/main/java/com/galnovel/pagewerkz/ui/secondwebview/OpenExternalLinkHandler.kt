/*
 * Opens a link sent by the web page through the book activity, but only when a network is
 * available.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import android.widget.Toast

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp
import com.galnovel.pagewerkz.R
import com.galnovel.pagewerkz.utils.Utality

object OpenExternalLinkHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback) {
        // Trimming drops leading and trailing spaces and control characters, so "  abc\n" becomes
        // "abc".
        val link = data.toString().trim { it <= ' ' }
        // Without a network the link is dropped and a short toast shows the connection message; no
        // reply is sent in either case.
        if (Utality.isNetworkAvailable()) PageWerkzApp.getBookActivity().openExternalLink(link) else Toast.makeText(PageWerkzApp.getAppContext(), PageWerkzApp.getAppContext().getString(R.string.str_require_connection), Toast.LENGTH_SHORT).show()
    }
}
