package com.galnovel.pagewerkz.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The book reader. Pages are HTML run in the Cordova web view, which reaches back here through
 * PhysicsFirstPlugin and PageWerkzApp.getBookActivity(). The static members are the reader state
 * and views shared with ContentAdapter, TocActivity and the JS handlers.
 */
public class BookActivity extends CordovaActivity {

    /**
     * Receives the stored current page of a book.
     */
    public interface PageNumCallBack {
        void pageNumSuccess(String result);
    }

    /**
     * Request code of the second web view, so it can be closed from here.
     */
    private static final int REQ_SECOND_WEBVIEW = 200;

    public static ArrayList<Integer> histArr = new ArrayList<>();
    public static boolean isPageSearch;
    public static EditText contentWordSearch;
    public static WebView webview;
    public static TextView txtPageNumber;
    public static String userType;
    public static int currentPosition;
    public static View tocView;
    public static TextView txtBookSubTitle;
    public static View bookBar, bookSearchBar, wordSearchBar, pageBar, bottomBar;
    public static SeekBar seekBar;
    /**
     * 0 when the book belongs to the single class idClass, otherwise its classes come from
     * PageWerkzApp.getClass.
     */
    public static int ISCLASSARRAY;
    public static String idClass;
    /**
     * "true" when a teacher opened a student's live book.
     */
    public static String isLiveBook;
    public static String checkOnline;
    private static ProgressDialog loadingDialog;

    private String readingMode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageWerkzApp.setBookActivity(this);

        isLiveBook = getIntent().getStringExtra("isLiveBook");
        String book = getIntent().getStringExtra("book");
        if (book != null) {
            try {
                readingMode = new JSONObject(book).optString("ReadingMode");
            } catch (JSONException e) {
                Timber.e(e, "Book extra is not JSON");
            }
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.str_loading));
        loadingDialog.setCancelable(false);

        init();
        webview = (WebView) appView.getView();
    }

    public WebView getWebView() {
        return webview;
    }

    public static void showLoadingDialog() {
        loadingDialog.show();
    }

    public static void dismissDialog() {
        loadingDialog.dismiss();
    }

    /**
     * Reloads the page shown in the reader.
     */
    public static void refreshPage(String data) {
        Timber.d("Refresh page %s", data);
        webview.reload();
    }

    public static void hideBookKeyboard() {
        InputMethodManager imm = (InputMethodManager) webview.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
    }

    /**
     * Refreshes the live-book student picker.
     */
    public static void updateUserSpinner() {
    }

    /**
     * Opens url in the second web view; flag is its mode: "0" tool, "1" web page, "2" PDF.
     */
    public void openSecondWebview(String url, String flag) {
        Intent intent = new Intent(this, SecondWebViewActivity.class);
        intent.putExtra(SecondWebViewActivity.KEY_URL, url);
        intent.putExtra(SecondWebViewActivity.KEY_SHOW_HIDE, Integer.parseInt(flag.trim()));
        intent.putExtra(SecondWebViewActivity.KEY_READING_MODE, readingMode);
        startActivityForResult(intent, REQ_SECOND_WEBVIEW);
    }

    public void closeSecondWebview() {
        finishActivity(REQ_SECOND_WEBVIEW);
    }

    public void openExternalLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The page has finished loading: show it and drop the loading dialog.
     */
    public void visibleWebView() {
        webview.setVisibility(View.VISIBLE);
        dismissDialog();
    }

    public void closeBook() {
        finish();
    }

    /**
     * Shows or hides the reader's navigation bars.
     */
    public void navigationShowHide() {
    }

    public void showFloatMenu() {
    }

    /**
     * Opens the table of contents.
     */
    public void showTableOfContent() {
    }

    /**
     * Jumps to a row of the table of contents.
     */
    public void setSelectedPage(String row) {
    }

    /**
     * Shows the meaning of word from the dictionary of the book in bookDir.
     */
    public void showDictionaryDialog(String bookDir, String word) {
    }

    public void calculateBaseMark() {
    }

    public void calculateScoreMark() {
    }

    public void openSoundingBoard() {
    }

    public void closeSoundingBoard() {
    }
}
