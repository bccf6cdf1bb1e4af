/*
 * Moves the book activity to a page named by the web page, first closing the table-of-contents
 * activity if it is still running.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp

import timber.log.Timber

object SetSelectedPageHandler : WVJBWebView.WVJBHandler {
    override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback?) {
        val tocActivity = PageWerkzApp.getTocActivity()
        val tocActivityRunning = PageWerkzApp.getTocActivityRunning()
        // The TOC activity is closed before navigation so it does not stay open over the new page.
        if (tocActivityRunning) {
            Timber.e("Running or not %s", tocActivityRunning)
            tocActivity.finish()
        }
        val pageNumber = data.toString().trim { it <= ' ' }
        Timber.i("Page$pageNumber")
        // The trimmed page number is resolved against the directory of the currently selected
        // book, so a book must be selected first.
        val selectedPageForTOC = PageWerkzApp.getSelectedPageForTOC(pageNumber, PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID()))
        Timber.i("ROW ID IS"+selectedPageForTOC)
        // The resolved value, not the raw page number, is what the book activity receives.
        PageWerkzApp.getBookActivity().setSelectedPage(selectedPageForTOC)
    }
}
