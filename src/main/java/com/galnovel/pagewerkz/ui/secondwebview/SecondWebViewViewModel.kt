/*
 * Turns a URL and a file type into LiveData the screen observes: a web address, a PDF path and
 * whether the button group shows. loadWebView picks the output by type, and parseUrl turns
 * relative paths into file URLs.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galnovel.library.PageWerkzApp

import java.io.File

class SecondWebViewViewModel : ViewModel() {
    private val urlResultMutable = MutableLiveData<String>()
    private val pdfResultMutable = MutableLiveData<String>()
    private val showButtonGroupMutable = MutableLiveData(true)
    val urlResult: LiveData<String>
        get() = urlResultMutable

    val pdfPathResult: LiveData<String>
        get() = pdfResultMutable

    val showButtonGroup: LiveData<Boolean>
        get() = showButtonGroupMutable

    /**
     * Writes LiveData with setValue, so it must be called on the main thread.
     */
    fun loadWebView(url: String, filetype: Int) {
        // Type 0 always rewrites and hides buttons; 1 shows buttons and passes URLs starting with
        // "http" through; 2 sends the raw path to the PDF output; other values change nothing.
        when (filetype) {
            0 -> {
                parseUrl(url)
                showButtonGroupMutable.value = false
            }
            1 -> {
                showButtonGroupMutable.value = true
                if (url.startsWith("http")) {
                    urlResultMutable.value = url
                } else parseUrl(url)
            }
            2 -> {
                pdfResultMutable.value = url
                showButtonGroupMutable.value = true
            }
        }
    }

    private fun parseUrl(url: String) {
        val result = url.replace("^\\W+".toRegex(),
                "file://${PageWerkzApp.getAppFilesDir()}${File.separator}")
        urlResultMutable.value = result
    }
}
