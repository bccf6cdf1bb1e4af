package com.galnovel.pagewerkz.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.adapter.ContentAdapter;
import com.galnovel.pagewerkz.adapter.CustomSpinnerAdapter;
import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;
import com.galnovel.pagewerkz.utils.DictionaryBottomSheetFragment;
import com.galnovel.pagewerkz.utils.Utality;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import timber.log.Timber;

/**
 * The book reader. Pages are HTML run in the Cordova web view, which reaches back here through
 * PhysicsFirstPlugin and PageWerkzApp.getBookActivity(). The static members are the reader state
 * and views shared with ContentAdapter, TocActivity and the JS handlers. It opens in the page view
 * (currentPosition 1) on the book's current page; the contents view (0) lists the pages and
 * searches them.
 */
public class BookActivity extends AppCompatActivity {

    /**
     * Receives the stored current page of a book.
     */
    public interface PageNumCallBack {
        /**
         * The result is handed to setSelectedPage, so it must be a table-of-contents row as text,
         * such as "4".
         */
        void pageNumSuccess(String result);
    }

    /**
     * Request code of the second web view, so it can be closed from here.
     */
    private static final int REQ_SECOND_WEBVIEW = 200;

    /**
     * Rows of pages read before, newest last. The list is static, so onCreate empties it for each
     * book.
     */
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
    /**
     * Holds "true" or "false" as text and is refreshed in onResume.
     */
    public static String checkOnline;
    private static ProgressDialog loadingDialog;
    private static Spinner userSpinner;

    private CordovaWebView appView;
    private CordovaInterfaceImpl cordovaInterface;
    private Map<String, String>[] contents;
    private ContentAdapter contentAdapter;
    private RecyclerView tocList;
    private View floatMenu, btnPrevPage, btnNextPage;
    private String readingMode = "";
    private String bookDir, bookName;
    /**
     * Set when a teacher reviews a student's submission (isReview "1").
     */
    private String idSubmission;
    /**
     * Both marks stay "0" until they are calculated. keepMarks always sends the pair.
     */
    private String baseMark = "0", scoreMark = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        PageWerkzApp.setBookActivity(this);

        // A book from the reading room, the detail screen or a live book; or a submission to review.
        String bookID = getIntent().getStringExtra("idBook");
        bookDir = getIntent().getStringExtra("book_dir");
        bookName = getIntent().getStringExtra("bookName");
        idClass = getIntent().getStringExtra("LiveBookClassID");
        ISCLASSARRAY = idClass == null ? 1 : 0;
        isLiveBook = getIntent().getStringExtra("isLiveBook");
        idSubmission = getIntent().getStringExtra("idSubmission");
        String idUser = getIntent().getStringExtra("idUser");
        String activity = getIntent().getStringExtra("Activity");
        String book = getIntent().getStringExtra("book");
        if (book != null) {
            try {
                JSONObject bookObj = new JSONObject(book);
                bookID = bookObj.getString("idBook");
                bookDir = PageWerkzApp.getFileNameWithoutExt(bookObj.getString("Url"));
                bookName = bookObj.optString("Book");
                readingMode = bookObj.optString("ReadingMode");
            } catch (JSONException e) {
                Timber.e(e, "Book extra is not JSON");
            }
        }
        PageWerkzApp.setSelectedBookID(bookID);
        // Absent extras are stored as empty strings, never null.
        PageWerkzApp.setSelectedUserID(idUser == null ? "" : idUser);
        PageWerkzApp.setSelectedActivity(activity == null ? "" : activity);
        // Both page IDs are cleared so an earlier book's pages do not linger. The first load then
        // has no previous row and counts as "next".
        PageWerkzApp.setSelectedPageID("");
        PageWerkzApp.setPreviousPageID("");
        userType = PageWerkzApp.getUserType();
        checkOnline = String.valueOf(Utality.isNetworkAvailable());

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.str_loading));
        loadingDialog.setCancelable(false);

        // Cordova embedded: config.xml's plug-ins, a web view whose loads record the page shown.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        cordovaInterface = new CordovaInterfaceImpl(this);
        SystemWebView pageView = new SystemWebView(this) {
            @Override
            public void loadUrl(String url) {
                pageLoading(url);
                super.loadUrl(url);
            }
        };
        appView = new CordovaWebViewImpl(new SystemWebViewEngine(pageView));
        ((FrameLayout) findViewById(R.id.webFrame)).addView(pageView);
        appView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        // onCordovaInit needs the plug-in manager, which appView.init creates, so these two calls
        // keep this order.
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        webview = pageView;

        bookBar = findViewById(R.id.bookBar);
        pageBar = findViewById(R.id.pageBar);
        bookSearchBar = findViewById(R.id.bookSearchBar);
        wordSearchBar = findViewById(R.id.wordSearchBar);
        bottomBar = findViewById(R.id.bottomBar);
        tocView = findViewById(R.id.tocView);
        tocList = findViewById(R.id.tocList);
        floatMenu = findViewById(R.id.floatMenu);
        btnPrevPage = findViewById(R.id.btnPrevPage);
        btnNextPage = findViewById(R.id.btnNextPage);
        txtBookSubTitle = findViewById(R.id.txtBookSubTitle);
        txtPageNumber = findViewById(R.id.txtPageNumber);
        contentWordSearch = findViewById(R.id.contentWordSearch);
        seekBar = findViewById(R.id.seekBar);
        userSpinner = findViewById(R.id.userSpinner);
        ((TextView) findViewById(R.id.txtBookTitle)).setText(bookName);

        contents = PageWerkzApp.getTableOfContents(bookDir);
        contentAdapter = new ContentAdapter(this, contents, bookDir);
        tocList.setLayoutManager(new LinearLayoutManager(this));
        tocList.setAdapter(contentAdapter);
        // Progress maps one to one onto rows. For example, 12 pages give progress 0 to 11.
        seekBar.setMax(contents.length - 1);

        findViewById(R.id.btnCloseBook).setOnClickListener(v -> closeBook());
        findViewById(R.id.btnBackToPage).setOnClickListener(v -> showContents(false));
        floatMenu.setOnClickListener(v -> showContents(true));
        // setSelectedPage ignores rows outside the contents, so at either end these buttons do
        // nothing.
        btnPrevPage.setOnClickListener(v -> setSelectedPage(String.valueOf(currentRow() - 1)));
        btnNextPage.setOnClickListener(v -> setSelectedPage(String.valueOf(currentRow() + 1)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The page loads only when the drag ends, not at every step of it.
                setSelectedPage(String.valueOf(bar.getProgress()));
            }
        });
        contentWordSearch.setOnEditorActionListener((v, actionId, event) -> {
            searchPages(v.getText().toString().trim());
            // Returning true consumes every editor action, so the keyboard's default action never
            // runs.
            return true;
        });

        // A teacher in a student's live book picks the student whose work the pages show.
        if ("true".equals(isLiveBook)) {
            try {
                JSONArray users = new JSONArray(getIntent().getStringExtra("userArray"));
                CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(this, users);
                int userPosition = getIntent().getIntExtra("userPosition", 0);
                spinnerAdapter.setSelectedItem(userPosition);
                userSpinner.setAdapter(spinnerAdapter);
                userSpinner.setSelection(userPosition);
                userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String selected = users.optJSONObject(position).optString("id");
                        // The page reloads only when the student actually changes, so a repeated
                        // report of the current selection causes no reload.
                        if (!selected.equals(PageWerkzApp.getSelectedUserID())) {
                            PageWerkzApp.setSelectedUserID(selected);
                            spinnerAdapter.setSelectedItem(position);
                            refreshPage(selected);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } catch (JSONException e) {
                Timber.e(e, "No users for the live book");
            }
        }

        // the book opens on its current page, the start of its history
        PageWerkzApp.getCurrentPage(bookID, result -> setSelectedPage(result));
        // Emptied after asking for the current page, so Back closes the book once this book's own
        // history runs out.
        histArr.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkOnline = String.valueOf(Utality.isNetworkAvailable());
        // The lifecycle is forwarded so Cordova plug-ins follow the activity.
        appView.handleResume(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appView.handlePause(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appView.handleDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A plug-in that started an activity gets its result through Cordova.
        cordovaInterface.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back goes to the page read before this one; with none left it closes the book.
     */
    @Override
    public void onBackPressed() {
        if (histArr.isEmpty()) {
            super.onBackPressed();
            return;
        }
        int before = histArr.size() - 1;
        // before is an int, so remove takes the index and returns the stored row. With history [3,
        // 7], this jumps to row 7.
        setSelectedPage(String.valueOf(histArr.remove(before)));
        // going back is not a new step of the history
        if (histArr.size() > before) {
            histArr.remove(before);
        }
    }

    /**
     * A page of the book starts loading: it becomes the selected page, the one shown before it
     * the previous page, and the direction tells whether the reader moved "next" or "previous".
     */
    private void pageLoading(String url) {
        // Loads outside the contents folder, such as web pages, leave the selected and previous
        // page IDs unchanged.
        if (!url.startsWith("file://" + PageWerkzApp.getContentsDir())) {
            return;
        }
        // A URL ending in "/abc.html" gives the page ID "abc".
        String pid = new File(Uri.parse(url).getPath()).getName().replaceFirst("\\.html$", "");
        String previous = PageWerkzApp.getSelectedPageID();
        PageWerkzApp.setPreviousPageID(previous);
        PageWerkzApp.setSelectedPageID(pid);
        // rowOf gives -1 for an unknown or empty ID, so the first page counts as "next". A reload
        // of the same page also counts as "next".
        PageWerkzApp.setDirection(rowOf(pid) < rowOf(previous) ? "previous" : "next");
    }

    private int rowOf(String pid) {
        for (int i = 0; i < contents.length; i++) {
            if (contents[i].get("PID").equals(pid)) {
                return i;
            }
        }
        // -1 means the ID is not in the contents. Callers treat that as "no current row".
        return -1;
    }

    private int currentRow() {
        return rowOf(PageWerkzApp.getSelectedPageID());
    }

    public WebView getWebView() {
        return webview;
    }

    /**
     * These dialog calls need onCreate to have run, since that is where loadingDialog is made.
     */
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
        // data is only logged. reload() shows the same URL again.
        Timber.d("Refresh page %s", data);
        webview.reload();
    }

    public static void hideBookKeyboard() {
        InputMethodManager imm = (InputMethodManager) webview.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(webview.getWindowToken(), 0);
    }

    /**
     * Shows the live-book student picker, in a live book only.
     */
    public static void updateUserSpinner() {
        userSpinner.setVisibility("true".equals(isLiveBook) ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens url in the second web view; flag is its mode: "0" tool, "1" web page, "2" PDF.
     */
    public void openSecondWebview(String url, String flag) {
        Intent intent = new Intent(this, SecondWebViewActivity.class);
        intent.putExtra(SecondWebViewActivity.KEY_URL, url);
        // The flag is trimmed before parsing so " 1" is read as 1. Non-numeric text throws
        // NumberFormatException.
        intent.putExtra(SecondWebViewActivity.KEY_SHOW_HIDE, Integer.parseInt(flag.trim()));
        intent.putExtra(SecondWebViewActivity.KEY_READING_MODE, readingMode);
        // The request code lets closeSecondWebview finish this activity from here.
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
     * Shows the previous and next page buttons where there is such a page.
     */
    public void navigationShowHide() {
        int row = currentRow();
        btnPrevPage.setVisibility(row > 0 ? View.VISIBLE : View.INVISIBLE);
        // For an unknown row (-1), previous is hidden and next is shown.
        btnNextPage.setVisibility(row < contents.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The floating button that opens the contents over the page.
     */
    public void showFloatMenu() {
        floatMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Switches between the contents (with the book's search) and the page.
     */
    private void showContents(boolean show) {
        // 0 means the contents view and 1 the page view, as the class comment describes.
        currentPosition = show ? 0 : 1;
        int contentsShown = show ? View.VISIBLE : View.INVISIBLE;
        int pageShown = show ? View.INVISIBLE : View.VISIBLE;
        tocView.setVisibility(contentsShown);
        pageBar.setVisibility(contentsShown);
        bookSearchBar.setVisibility(contentsShown);
        // A word search result is hidden on every switch.
        wordSearchBar.setVisibility(View.INVISIBLE);
        bookBar.setVisibility(pageShown);
        bottomBar.setVisibility(pageShown);
        floatMenu.setVisibility(pageShown);
        webview.setVisibility(pageShown);
        if (show) {
            contentAdapter.setSelectedPage(currentRow());
            contentAdapter.notifyDataSetChanged();
            // Math.max scrolls an unknown row (-1) to the top.
            tocList.scrollToPosition(Math.max(currentRow(), 0));
        }
    }

    /**
     * Finds the words, or a page number, in the book and selects the first page that has them;
     * a page the user then opens shows the words as its search keywords.
     */
    private void searchPages(String words) {
        int row = -1;
        // Page numbers are tried first, and the loop stops at the first match.
        for (int i = 0; i < contents.length && row < 0; i++) {
            if (words.equals(contents[i].get("PageNumDisplay"))) {
                row = i;
            }
        }
        // isPageSearch is true only for a page-number match; a text match leaves it false.
        isPageSearch = row >= 0;
        // The text search runs only when no page number matched and words is not empty.
        for (int i = 0; i < contents.length && row < 0 && !words.isEmpty(); i++) {
            try (Scanner in = new Scanner(new File(PageWerkzApp.getContentsDir() + bookDir, contents[i].get("PID") + ".html"))) {
                // The "\\A" delimiter reads the whole file as one token.
                String page = in.useDelimiter("\\A").next();
                // Tags become spaces so text of adjacent elements does not join. Locale.ROOT keeps
                // case folding the same in every locale.
                if (page.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT).contains(words.toLowerCase(Locale.ROOT))) {
                    row = i;
                }
            } catch (FileNotFoundException e) {
                Timber.e(e, "Page %s not readable", contents[i].get("PID"));
            }
        }
        ((TextView) wordSearchBar).setText(row < 0 ? getString(R.string.str_search_not_found)
                : getString(R.string.str_search_found, contents[row].get("PageNumDisplay")));
        wordSearchBar.setVisibility(View.VISIBLE);
        if (row >= 0) {
            contentAdapter.setSelectedPage(row);
            contentAdapter.notifyDataSetChanged();
            tocList.scrollToPosition(row);
        }
    }

    /**
     * Opens the book's contents page (toc.html in its folder) in TocActivity.
     */
    public void showTableOfContent() {
        Intent intent = new Intent(this, TocActivity.class);
        intent.putExtra("BOOK_DIR", "file://" + PageWerkzApp.getContentsDir() + bookDir + "/toc.html");
        intent.putExtra("BOOK_NAME", bookName);
        intent.putExtra("READING_MODE", readingMode);
        startActivity(intent);
    }

    /**
     * Jumps to a row of the table of contents, as tapping that row does.
     */
    public void setSelectedPage(String row) {
        // Runs on the UI thread whichever thread calls it; on the UI thread it runs at once.
        runOnUiThread(() -> {
            int position = Integer.parseInt(row.trim());
            // Rows outside the contents are ignored. Non-numeric text throws
            // NumberFormatException.
            if (position < 0 || position >= contents.length) {
                return;
            }
            // A detached holder is bound and clicked, so a jump runs exactly the row's own tap
            // handler.
            ContentAdapter.MyViewHolder holder = contentAdapter.createViewHolder(tocList, 0);
            contentAdapter.bindViewHolder(holder, position);
            holder.itemView.performClick();
        });
    }

    /**
     * Shows the meaning of word from the dictionary of the book in bookDir.
     */
    public void showDictionaryDialog(String bookDir, String word) {
        showDictionaryDialog(this, bookDir, word);
    }

    /**
     * Shows the meaning of word from the dictionary of the book in bookDir over host, the screen
     * where it was asked for.
     */
    public static void showDictionaryDialog(AppCompatActivity host, String bookDir, String word) {
        String definition = PageWerkzApp.getDefinition(bookDir, word);
        // A word with no definition shows the "no definition" text instead.
        DictionaryBottomSheetFragment.newInstance(word, definition == null ? host.getString(R.string.str_no_definition) : definition)
                .show(host.getSupportFragmentManager(), "dictionary");
    }

    /**
     * The base mark (the most the selected activity gives) from its answers database; a reviewed
     * submission keeps it.
     */
    public void calculateBaseMark() {
        baseMark = sumMarks("BaseMark");
        keepMarks();
    }

    /**
     * The score of the selected activity from its answers database; a reviewed submission keeps it.
     */
    public void calculateScoreMark() {
        scoreMark = sumMarks("ScoreMark");
        keepMarks();
    }

    /**
     * Sums a column of the answers database's Answers table (a row per question, with its
     * BaseMark and ScoreMark): the user's own answers, or in a review the student's submitted ones.
     */
    private String sumMarks(String column) {
        String activity = PageWerkzApp.getSelectedActivity();
        // The user's own answers live in sync dir/bookDir/userID/userDB/Answers_activity.db. In a
        // review, the selected student's grading file is used.
        String answers = idSubmission == null ? PageWerkzApp.getSyncDir() + bookDir + File.separator + PageWerkzApp.getUserID()
                + File.separator + "userDB" + File.separator + "Answers_" + activity + ".db"
                : PageWerkzApp.gradingFile(bookDir, PageWerkzApp.getSelectedUserID(), activity).getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(answers, null, SQLiteDatabase.OPEN_READONLY);
        // IFNULL gives "0" for an empty table instead of null. BaseMark values 2, 3 and 5 sum to
        // "10". column is concatenated into the SQL, and only "BaseMark" and "ScoreMark" are
        // passed in.
        try (Cursor cursor = db.rawQuery("SELECT IFNULL(SUM(" + column + "), 0) FROM Answers", null)) {
            cursor.moveToFirst();
            Timber.d("%s of %s: %s", column, answers, cursor.getString(0));
            return cursor.getString(0);
        } finally {
            // The try-with-resources closes the cursor before this finally block closes the
            // database.
            db.close();
        }
    }

    private void keepMarks() {
        // Only a reviewed submission stores marks. Both are sent each time, so the one not just
        // calculated keeps its last value or "0".
        if (idSubmission != null) {
            PageWerkzApp.updateBaseScore(idSubmission, baseMark, scoreMark);
        }
    }

    /**
     * The page's sounding board takes the whole screen: the reader's bars step aside.
     */
    public void openSoundingBoard() {
        bookBar.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        floatMenu.setVisibility(View.INVISIBLE);
    }

    public void closeSoundingBoard() {
        bookBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        floatMenu.setVisibility(View.VISIBLE);
    }
}
