/*
 * Opens a dictionary dialog for a word sent by the web page, looking it up in the selected book's
 * directory.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import androidx.appcompat.app.AppCompatActivity
import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp
import com.galnovel.pagewerkz.activity.BookActivity

import timber.log.Timber

/**
 * Unlike the other handlers this is a class, because the dialog needs the hosting activity given
 * at construction.
 */
class ShowDictionaryHandler(private val host: AppCompatActivity) : WVJBWebView.WVJBHandler {
    override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback?) {
        // Trimming strips surrounding spaces and control characters from the word before the
        // lookup.
        val searchWord = data.toString().trim { it <= ' ' }
        Timber.i("SearchWord$searchWord")
        val bookID = PageWerkzApp.getSelectedBookID()
        val bookDir = PageWerkzApp.getBookDir(bookID)
        BookActivity.showDictionaryDialog(host, bookDir, searchWord)
    }
}
