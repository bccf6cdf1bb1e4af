/*
 * Shows a store of books fetched from the network as a sectioned grid, plus a search mode that
 * combines a typed query with tags chosen from a chip cloud. onCreate and the back button ask
 * PageWerkzApp for all books, the search button asks for the tag list, and the search key sends an
 * advanced search. The replies are handled in onSuccess, onFailure and onProgress, which switch on
 * their CallBackSource. Both kinds of book reply end in showAdvanceSearchBooks, which turns each
 * key of the reply object into one BookStoreSection. The static bookstore field lets setAdapter
 * and the listeners reach the live instance, while storeResult, bookFlag and viewFlag keep the
 * last reply so a configuration change can redraw it. A ConnectivityReceiver, registered in
 * onResume and unregistered in onPause, switches between the store and the offline view through
 * playView.
 */
package com.galnovel.pagewerkz.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;
import com.galnovel.pagewerkz.model.ItemOffsetDecoration;
import com.galnovel.pagewerkz.utils.Utality;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as its own network callback, query listener and connectivity listener, so every request
 * made here passes this instance, through bookstore, as the receiver of its reply.
 */
public class BookStoreActivity extends AppCompatActivity implements CallBackAPI, SearchView.OnQueryTextListener,ConnectivityReceiver.ConnectivityReceiverListener {

    private RecyclerView bookStoreRecycler;
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * Holds the "Your Library" array of the last all-books reply; only its length is read, for the
     * count label and setLibBooksCount.
     */
    private JSONArray books;
    private MaterialProgressBar pBar;
    private TextView txtBookLib;
    private RelativeLayout offlineView,storeBar,searchBar;
    private ImageButton btnBack,ib_Search;
    public SearchView searchView;
    private CoordinatorLayout corLayout;
    /**
     * Set to the current instance in onCreate and null before that. It is static so the static
     * setAdapter can reach this activity's views and adapter.
     */
    private static BookStoreActivity bookstore;
    private TextView txtNoBooks,txtBooksCount,txtResults;
    private Button btnBackLibrary;
    private TagGroup tagGroup;
    /**
     * bookFlag is "ALL_BOOKS" or "ADV_BOOKS" and decides whether showAdvanceSearchBooks rewrites
     * the count label as a result count. viewFlag is "TAG_VIEW" while tags are shown and
     * "ADV_VIEW" once books are drawn. storeResult is the raw JSON of the last books reply, kept
     * for redraws.
     */
    String tagResult = "", bookFlag, viewFlag, storeResult;
    /**
     * Replaced in initUI by the KEY_CATALOGUE_BOOK extra, so it is null when the extra is absent;
     * the click handler checks for both null and empty before parsing it.
     */
    String catalogueBook = "";
    ChipCloud chipCloud;
    /**
     * Tags selected in the chip cloud, in the order they were selected. They are joined into the
     * advanced search and summarised in txtResults, and the list is cleared each time the search
     * button opens the tag view.
     */
    List<String> tagList = new ArrayList<String>();
    /**
     * Grid whose span count is the book column count. It is recomputed on configuration change and
     * on resume, so the width per book follows the screen.
     */
    GridLayoutManager glm;
    RelativeLayout rootStore;
    RelativeLayout tagLayout,booksLayout;
    private TextView txtSubTitle;
    GridLayoutManager manager;
    ScrollView scrollBooks;
    /**
     * Replaced with a fresh instance in every onResume before it is registered.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);
        bookstore = BookStoreActivity.this;
        rootStore = findViewById(R.id.rootStore);
        // Channels are requested only when a network is present; offline starts skip the request
        // entirely.
        if (Utality.isNetworkAvailable()) {
            PageWerkzApp.callChannels(bookstore);
        }
        // initUI must run before hideSoftKeyboard and setListener, because both read searchView
        // and the buttons that initUI looks up.
        initUI();
        // Phones are locked to portrait; only tablets keep rotation, which is where
        // onConfigurationChanged recomputes the columns.
        if (!PageWerkzApp.isTablet()){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        hideSoftKeyboard();
        // setListener is called only on this branch. When the activity starts offline, the shown
        // code attaches no handlers to the back, search or library buttons, and shows the
        // connection message together with the offline view.
        if (Utality.isNetworkAvailable()) {
            InitBookStore();
            setListener();
        }else{
            txtNoBooks.setVisibility(View.VISIBLE);
            txtNoBooks.setText(getString(R.string.str_require_connection));
            bookstore.playView(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new screen width so the grid reflows without
        // reloading.
        glm.setSpanCount(Utality.getBookColumnCount(getApplicationContext()));
        // Redraws from storeResult only when books were on screen. viewFlag is null before any
        // reply and "TAG_VIEW" while choosing tags, and in both cases nothing is redrawn.
        if(viewFlag != null && viewFlag.equalsIgnoreCase("ADV_VIEW") ){
            bookstore.showAdvanceSearchBooks(storeResult, bookFlag);
        }
    }

    private void initUI(){
        pBar = findViewById(R.id.pBar);
        txtBooksCount = findViewById(R.id.booksCount);
        txtBooksCount.setTypeface(PageWerkzApp.roboRegular);
        txtBookLib = findViewById(R.id.toolbar_title);
        txtBookLib.setTypeface(PageWerkzApp.roboRegular);
        txtSubTitle = findViewById(R.id.txtSubTitle);
        txtSubTitle.setTypeface(PageWerkzApp.roboRegular);
        txtResults = findViewById(R.id.txtTagResult);
        corLayout = (CoordinatorLayout) findViewById(R.id.corLayout);
        chipCloud =  findViewById(R.id.chip_cloud);
        booksLayout = findViewById(R.id.booksLayout);
        tagLayout = findViewById(R.id.tagLayout);
        scrollBooks = findViewById(R.id.scrollBooks);
        sectionAdapter = new SectionedRecyclerViewAdapter();
        bookStoreRecycler = findViewById(R.id.bookStoreRecycler);
        // getStringExtra returns null when the extra is missing, which replaces the "" default.
        if(getIntent() != null){
            catalogueBook = getIntent().getStringExtra("KEY_CATALOGUE_BOOK");
        }
        bookStoreRecycler.setNestedScrollingEnabled(false);
        glm = new GridLayoutManager(this, Utality.getBookColumnCount(getApplicationContext()));
        // Headers take a whole row and books take one cell each. With 3 columns, for example, a
        // header spans 3 and its books then wrap three to a row beneath it.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch  (sectionAdapter.getSectionItemViewType(position)) {
                    case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                        return Utality.getBookColumnCount(getApplicationContext());
                    default:
                        return 1;
                }
            }
        });
        bookStoreRecycler.setLayoutManager(glm);
        bookStoreRecycler.setHasFixedSize(true);
        ItemOffsetDecoration itemDecoration =
                new ItemOffsetDecoration(BookStoreActivity.this, R.dimen.item_offset);
        bookStoreRecycler.addItemDecoration(itemDecoration);
        txtNoBooks = findViewById(R.id.txtNoBooks);
        offlineView = findViewById(R.id.offlineView);
        ib_Search =  findViewById(R.id.ib_search);
        storeBar =  findViewById(R.id.search_toolbar);
        searchBar = findViewById(R.id.search_bar);
        searchView = findViewById(R.id.searchView);
        // The SearchView's inner query field, shrunk to 14dp.
        TextView searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Starts from an empty query. The query listener is attached only later, in setListener.
        searchView.setQuery("", true);
        btnBack = findViewById(R.id.ib_back);
        btnBackLibrary =  findViewById(R.id.ib_backLib);
        btnBackLibrary.setTypeface(PageWerkzApp.roboRegular);

    }

    /**
     * Static entry point reachable without an instance. The null check covers calls made before
     * onCreate has assigned bookstore. When online it keeps the soft keyboard hidden and redraws
     * the books, so their downloaded badges follow; when offline it switches to the offline view.
     */
    public static void setAdapter(){
        Timber.i("Store ADAPTER CHECK");
        if (Utality.isNetworkAvailable()) {
            if(bookstore != null){
                bookstore.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                bookstore.sectionAdapter.notifyDataSetChanged();
            }
        }else{
            if(bookstore != null) {
                bookstore.playView(false);
            }
        }
    }
    /**
     * Finds the SearchView's inner EditText and hides the soft keyboard using its window token. It
     * needs initUI to have set searchView and onCreate to have set bookstore first.
     */
    public void hideSoftKeyboard() {
        EditText searchEditText = getEditText(this, searchView);
        InputMethodManager inputMethodManager = (InputMethodManager) bookstore.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }
    private void setListener(){
        // Leaves search mode: restores the store toolbar, clears the query, drops the chips and
        // the tag summary, and reloads all books when online or shows the offline view otherwise.
        btnBack.setOnClickListener(v -> {
            storeBar.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.INVISIBLE);
            searchView.setQuery("", true);
            bookStoreRecycler.setVisibility(View.INVISIBLE);
            tagLayout.setVisibility(View.GONE);
            booksLayout.setVisibility(View.VISIBLE);
            scrollBooks.setVisibility(View.VISIBLE);
            txtBooksCount.setVisibility(View.VISIBLE);
            // Empties the chip cloud. The chips are rebuilt only when the search button fetches
            // the tag list again.
            chipCloud.removeAllViewsInLayout();
            txtNoBooks.setVisibility(View.INVISIBLE);
            if (Utality.isNetworkAvailable()) {
                pBar.setVisibility(View.VISIBLE);
                PageWerkzApp.getAllBooks(bookstore);
            }else{
                bookstore.playView(false);
            }
            txtResults.setText("");
            bookstore.hideSoftKeyboard();
            // This overrides the VISIBLE set earlier in the same handler, so the count stays
            // hidden until the all-books reply shows it again.
            txtBooksCount.setVisibility(View.INVISIBLE);
        });

        // Asks for the tag list, whose reply builds the chip cloud in onSuccess. It then swaps the
        // store toolbar for the search bar, expands and focuses the SearchView, and shows the tag
        // area in place of the books.
        ib_Search.setOnClickListener(v -> {
            PageWerkzApp.getTagList(bookstore);
            Timber.i("Query %s", searchView.getQuery().toString());
            storeBar.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
            searchView.requestFocus();
            booksLayout.setVisibility(View.GONE);
            scrollBooks.setVisibility(View.GONE);
            tagLayout.setVisibility(View.VISIBLE);
            Timber.e("CHECK SEARCH VIEW" + searchView.getQuery().toString() + "HAH");
            searchView.setQueryHint(getResources().getString(R.string.str_search_title));
            Timber.e("QQQQQ %s", searchView.getQuery().toString());
            // Clears earlier tag selections. txtResults is not cleared here, so the summary text
            // is reset only by the back button or by deselecting chips.
            tagList.clear();

        });

        // Asks ReadingRoomFragment to refresh its adapter before this screen closes.
        btnBackLibrary.setOnClickListener(v -> {
            ReadingRoomFragment.setAdapter();
            bookstore.finish();
        });
        // The query listener only logs. The search request itself is sent from the editor action
        // handler below.
        searchView.setOnQueryTextListener(this);
        EditText searchEdittext = getEditText(this, searchView);
        // Fires on a hardware Enter key event or the keyboard's search action. It needs either
        // query text or a tag summary. For example, query "cats" with no tags chosen leaves
        // txtResults empty, so advancedSearchBooks("cats", "") is sent.
        searchEdittext.setOnEditorActionListener((v, keyCode, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (keyCode == EditorInfo.IME_ACTION_SEARCH)) {
                if (!TextUtils.isEmpty(searchView.getQuery()
                        .toString()) || !TextUtils.isEmpty(txtResults.getText().toString())) {
                    String tag_string = txtResults.getText().toString().trim();
                    Timber.i("ADV SEARCH QUERY %s TAGS %s", searchView.getQuery().toString(),
                            tag_string);
                    // The summary ends with the str_tags word only when at least one tag is
                    // chosen; the chosen tags are then sent, as "Art , Music , Maths". Any other
                    // text means no tags are sent.
                    if (tag_string.contains(getString(R.string.str_tags))) {
                        tag_string = TextUtils.join(" , ", tagList);
                    } else {
                        tag_string = "";
                    }
                    Timber.i("ADV SEARCH TAGS %s Query %s", tag_string, searchView.getQuery()
                            .toString());
                    // Shows the spinner and hides the tag area until the ADVANCE_SEARCH_BOOKS
                    // reply reaches onSuccess.
                    pBar.setVisibility(View.VISIBLE);
                    tagLayout.setVisibility(View.INVISIBLE);
                    PageWerkzApp.advancedSearchBooks(searchView.getQuery().toString(), tag_string,
                            bookstore);
                }
            }
            // Returning false leaves the event unconsumed, so the field's default handling still
            // runs after this.
            return false;
        });

    }
    private void InitBookStore() {
        // A single request; its reply arrives as ALL_BOOKS in onSuccess and its errors arrive in
        // onFailure.
        PageWerkzApp.getAllBooks(bookstore);
    }

    @Override
    public void onSuccess(String result, CallBackSource TYPE) {
        if(TYPE == CallBackSource.ALL_BOOKS){
            try {
                // Restores the search view and re-enables the search button, which onProgress hid
                // and disabled while loading.
                searchView.setVisibility(View.VISIBLE);
                Timber.e("ON SUCCCCCESSS");
                ib_Search.setEnabled(true);
                Timber.e("Books JSON Array" + result + "In BookStore");
                // The reply is a JSON object. Only its "Your Library" array gives the count here,
                // but later the whole object is split into sections, one per key.
                JSONObject jObjBooks = new JSONObject(result);
                books = jObjBooks.getJSONArray("Your Library");
                PageWerkzApp.setLibBooksCount("" + books.length());
                txtBooksCount.setVisibility(View.VISIBLE);
                int count = books.length();
                Timber.i("COUNTS" + count);
                // Only counts above 1 use the plural string, so both 0 and 1 use
                // str_book_available, as in "1 " followed by that string.
                if (count > 1) {
                    txtBooksCount.setText(count + " " + getString(R.string.str_books_available));
                } else{
                    txtBooksCount.setText(count + " " + getString(R.string.str_book_available));
                }
                // Keeps the raw reply and its flag so onConfigurationChanged can draw it again.
                storeResult = result;
                bookFlag = "ALL_BOOKS";
                showAdvanceSearchBooks(storeResult, bookFlag);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(TYPE == CallBackSource.TAGS){
            // Marks the tag view so a rotation does not draw books over the chips.
            viewFlag = "TAG_VIEW";
            // Parses the tag array by hand: strips every double quote, drops the first and last
            // characters, and splits on commas. For example, ["Art","Music"] becomes [Art,Music],
            // then Art,Music, then {"Art","Music"}. Any space after a comma stays in the next
            // label.
            String tag_string = result.replace("\"", "");
            Timber.i("REMOVE QUOTE" + tag_string);
            String chop = tag_string.substring(1, tag_string.length() - 1);
            Timber.i("CUTT" + chop);
            String[] tags = chop.split(",");
            searchView.setVisibility(View.VISIBLE);
            txtResults = findViewById(R.id.txtTagResult);
            Timber.i("TAG STR ARR %s", tags.toString());
            // Builds the chips in multi-select mode. The index passed to the listener is the
            // position in tags, which is why both callbacks read tags[index].
            new  ChipCloud.Configure()
                    .chipCloud(chipCloud)
                    .selectedColor(Color.parseColor("#32b8a4"))
                    .selectedFontColor(Color.parseColor("#ffffff"))
                    .deselectedColor(Color.parseColor("#63666d"))
                    .deselectedFontColor(Color.parseColor("#343639"))
                    .selectTransitionMS(500)
                    .deselectTransitionMS(250)
                    .labels(tags)
                    .mode(ChipCloud.Mode.MULTI)
                    .textSize(getResources().getDimensionPixelSize(R.dimen.fonts_body_1_size))
                    .chipListener(new ChipListener() {
                        @Override
                        public void chipSelected(int index) {
                            Timber.i("ALL TAGS" + tags.length);
                            tagList.add(tags[index]);
                            if(tagList.size() > 0){
                                if(tagList.size() > 2){
                                    int moreCount = tagList.size() - 2;
                                    txtResults.setText(tagList.get(0) + " , " + tagList.get(1)+ ", +" + moreCount +" "+ getString(R.string.str_more) +" "+ getString(R.string.str_tags));
                                }else{
                                    txtResults.setText(TextUtils.join(" , ", tagList) +" "+ getString(R.string.str_tags));
                                }

                            }
                        }

                        @Override
                        public void chipDeselected(int index) {
                            for (int i = 0; i < tagList.size(); i++) {
                                String str = tags[index];
                                Timber.i("DE SELECT" +str);
                                Timber.i("FROM ARR" +tagList.get(i));
                                if (str.equals(tagList.get(i))) {
                                    tagList.remove(i);
                                }
                            }
                            // An empty list clears txtResults. The search key then needs query
                            // text, and the tags check there sends no tags.
                            if(tagList.size() > 2){
                                int moreCount = tagList.size() - 2;
                                txtResults.setText(tagList.get(0) + " , " + tagList.get(1)+ ", +" + moreCount +" "+ getString(R.string.str_more) +" "+ getString(R.string.str_tags));
                            }else if(tagList.size() == 0)
                                txtResults.setText("");
                            else{
                                txtResults.setText(TextUtils.join(" , ", tagList) +" "+ getString(R.string.str_tags));
                            }
                        }

                    })
                    .build();

        } else if (TYPE == CallBackSource.ADVANCE_SEARCH_BOOKS) {
            // ADV_BOOKS makes showAdvanceSearchBooks rewrite the count label as a result count.
            storeResult = result;
            bookFlag = "ADV_BOOKS";
            pBar.setVisibility(View.INVISIBLE);
            searchView.setVisibility(View.VISIBLE);
            scrollBooks.setVisibility(View.VISIBLE);
            showAdvanceSearchBooks(storeResult, bookFlag);
        }
    }

    /**
     * Turns each top-level key of the reply into one section titled by the key, in the order that
     * keys() yields them. viewFlag is set before parsing, so it reads "ADV_VIEW" even if the parse
     * fails.
     */
    private void showAdvanceSearchBooks(String result, String flag){
        viewFlag = "ADV_VIEW";
        try {
            tagLayout.setVisibility(View.INVISIBLE);
            JSONObject advBooks = new JSONObject(result);
            Timber.i("ADV SEARCH LENGTH" + advBooks.length());
            if (advBooks.length() > 0) {
                int tot = 0;
                Iterator<String> keys = advBooks.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Timber.i("KEY" + key);
                    Object value = advBooks.get(key);
                    // Each value is re-parsed from its text as an array. A value that is not an
                    // array throws, which ends the whole loop through the catch below.
                    JSONArray bookArray = new JSONArray(value.toString());
                    if (bookArray.length() >= 1) {
                        // The first non-empty key clears the adapter of the last list; each
                        // non-empty key then adds its own section, and tot sums their books.
                        if (tot == 0) sectionAdapter.removeAllSections();
                        txtNoBooks.setVisibility(View.INVISIBLE);
                        txtBooksCount.setVisibility(View.VISIBLE);
                        pBar.setVisibility(View.INVISIBLE);
                        bookStoreRecycler.setVisibility(View.VISIBLE);
                        sectionAdapter.addSection(new BookStoreSection(key, bookArray));
                        bookStoreRecycler.setAdapter(sectionAdapter);
                        tot += bookArray.length();
                        Timber.e("COUNT" + tot);
                        // Only searches rewrite the label, and it grows as sections are added. For
                        // example, key A with 1 book and then key B with 2 books gives "1 : " plus
                        // str_result, then "3 : " plus str_results. An all-books reply keeps the
                        // label set in onSuccess.
                        if (flag.equalsIgnoreCase("ADV_BOOKS")) {
                            if(PageWerkzApp.isTablet()){
                                txtBooksCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            }else{
                                txtBooksCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            }
                            if (tot >= 2)
                                txtBooksCount.setText(tot + " : " + getString(R.string.str_results));
                            else
                                txtBooksCount.setText(tot + " : " + getString(R.string.str_result));
                        }
                    } else if (tot == 0) {
                        Timber.i("amm:" + "VALUE -> " + value.toString());
                        bookStoreRecycler.setVisibility(View.GONE);
                        txtBooksCount.setVisibility(View.INVISIBLE);
                        if(PageWerkzApp.isTablet()){
                            txtNoBooks.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                        }else{
                            txtNoBooks.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        }
                        txtNoBooks.setVisibility(View.VISIBLE);
                        txtNoBooks.setText(getString(R.string.str_msg_no_result));
                    }
                }
            } else {
                // An object with no keys gets the same no-result message.
                txtBooksCount.setVisibility(View.INVISIBLE);
                if(PageWerkzApp.isTablet()){
                    txtNoBooks.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                }else{
                    txtNoBooks.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
                txtNoBooks.setVisibility(View.VISIBLE);
                txtNoBooks.setText(getString(R.string.str_msg_no_result));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String message, CallBackSource TYPE) {
        if (TYPE == CallBackSource.ALL_BOOKS) {
            // Only a failed all-books load with code "0" gets a top-aligned red snackbar with a
            // RETRY action, which sends the same request again.
            switch (message) {
                case "0":
                    Snackbar snackbar = Snackbar.make(rootStore, getString(R.string.str_socket_timeout), Snackbar.LENGTH_LONG);
                    View v = snackbar.getView();
                    FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) v.getLayoutParams();
                    params.gravity = Gravity.TOP;
                    v.setBackgroundColor(Color.parseColor("#fe003c"));
                    v.setLayoutParams(params);
                    snackbar.setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PageWerkzApp.getAllBooks(bookstore);
                        }
                    });
                    snackbar.show();
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }
        }else if(TYPE == CallBackSource.TAGS){
            // The tag list and advanced search failures use the same code table as above, without
            // a retry action.
            switch (message) {
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }
        }else if(TYPE == CallBackSource.ADVANCE_SEARCH_BOOKS) {
            switch (message) {
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }
        }
    }

    @Override
    public void onStart(String message, CallBackSource TYPE) {
    }

    @Override
    public void onProgress(long sentSize, long totalSize, String message,
                           CallBackSource TYPE) {
        if(TYPE == CallBackSource.ALL_BOOKS) {
            Timber.e("ON PROGRESS");
            pBar.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.INVISIBLE);
            ib_Search.setEnabled(false);
            txtBooksCount.setVisibility(View.GONE);
        }else if(TYPE == CallBackSource.ADVANCE_SEARCH_BOOKS) {
            pBar.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.INVISIBLE);
            txtBooksCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(CallBackSource TYPE) {

    }

    @Override
    public void onScrollTop(CallBackSource TYPE) {

    }

    @Override
    public void onScrollBottom(CallBackSource TYPE) {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Timber.e("CHECK S QUERY" + query + "SSS");
        if (query == null) {
            Timber.i("mQuery" + query);
            query = "";
        }
        Timber.i("ZZZ" + TextUtils.isEmpty(query) + "ZZZ");
        Timber.i("ZZZ" + TextUtils.isEmpty(txtResults.getText().toString()) + "ZZZ");
        Timber.i("Query %s TAG %s", query, txtResults.getText().toString().trim());
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.equals("")) {
            this.onQueryTextSubmit("");
        }
        return true;
    }

    /**
     * One section per key of a books reply. The header shows the key, and each item is one book
     * object from the key's array.
     */
    private class BookStoreSection extends StatelessSection {
        String title;
        JSONArray bookList;
        BookStoreSection(String title, JSONArray list) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.layout_book_item)
                    .headerResourceId(R.layout.section_book_header)
                    .build());

            this.title = title;
            bookList = list;
        }
        @Override
        public int getContentItemsTotal() {
            return bookList.length();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            final ItemViewHolder itemHolder = new ItemViewHolder(view);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            double itemHeight = Utality.getDeviceWidth() / Utality.getBookColumnCount(getApplicationContext()) * (Utality.ITEM_RATIO);
            params.height = (int) itemHeight - 30;
            return itemHolder;
        }
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            String book_id = "";
            String url = "";
            String color = "";
            try {
                JSONObject obj = bookList.getJSONObject(position);
                String bookName = obj.getString("Book");
                String thumbNail = obj.getString("Thumbnail");
                url = obj.getString("Url");
                color = obj.getString("Color");
                book_id = obj.getString("idBook");
                itemHolder.txtTitle.setText(bookName);
                // The thumbnail path is appended to URL_THUMBNAIL, and the memory cache is
                // skipped, so each bind loads it again.
                Glide.with(BookStoreActivity.this).load(PageWerkzApp.URL_THUMBNAIL + thumbNail).placeholder(R.drawable.cover_placeholder).skipMemoryCache(true).into(itemHolder.imgCover);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The downloaded badge shows only when the book id is in the local DB and the file
            // named by its Url without extension exists in the contents directory.
            if(PageWerkzApp.isBookinDB(book_id)) {
                String filePath = PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(url);
                File locFile = new File(filePath);
                if(locFile.exists()){
                    itemHolder.ivDownloaded.setVisibility(View.VISIBLE);
                }else{
                    itemHolder.ivDownloaded.setVisibility(View.INVISIBLE);
                }
            }else{
                itemHolder.ivDownloaded.setVisibility(View.INVISIBLE);
            }
            // A number from 0 to 15 picks that bottom colour, so "3" gives getColorBottom(3).
            // Other numbers such as "20" or "-1", and an empty value, use colour 1. Text that is
            // not a number throws and is caught, leaving the title background unchanged.
            if (!color.equals("")) {
                try {
                    int colorInt = Integer.parseInt(color);
                    if (colorInt >= 0 && colorInt <= 15) {
                        if (color.startsWith("#")) {
                            Timber.i("COLOR WITH #");
                            String[] colours = color.split(",");
                            Timber.i("COLOR 0" + colours[0]);
                            System.out.print(colours[0]);
                            Timber.i("COLOR 1" + colours[1]);
                            System.out.print(colours[1]);
                            itemHolder.txtTitle.setBackgroundColor(Color.parseColor(colours[1]));
                        } else {
                            itemHolder.txtTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                        }
                    } else {
                        itemHolder.txtTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                itemHolder.txtTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
            }
            // On Lollipop and later, the detail screen opens with the thumbnail as the shared view
            // and the book JSON carrying an isSample flag. Older versions start it through a plain
            // intent without that flag.
            holder.itemView.setOnClickListener(v -> {

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View sharedView = v.findViewById(R.id.bookThumbnail);
                    try {
                        JSONObject obj = bookList.getJSONObject(position);
                        String id =  (String) obj.get("idBook");
                        Timber.d("amm: catalogue book list %s",new Gson().toJson(obj));
                        String isSample = "";
                        // isSample is "true" only when this id appears among the catalogue's
                        // values and is not among the local book ids. It is "false" when the
                        // catalogue has entries but no match, or the book is local, and it stays
                        // "" when no catalogue was passed in.
                        if(catalogueBook != null && !catalogueBook.equals("")) {
                            JSONObject catalogeObj = new JSONObject(catalogueBook);
                            JSONArray values = catalogeObj.getJSONArray("values");
                            List<String> bookIdList = new ArrayList<>();
                            bookIdList.addAll(PageWerkzApp.getAllLocalBooksID());
                            for (int j = 0; j < values.length(); j++) {
                                // Each catalogue entry holds its idBook inside a nameValuePairs
                                // object; the search stops at the first match.
                                JSONObject catalogueBookObj = values.getJSONObject(j).getJSONObject("nameValuePairs");
                                String catalogueId = (String)  catalogueBookObj.get("idBook");
                                if (!id.equals(catalogueId)) {
                                    isSample = "false";
                                } else {
                                    isSample = "true";
                                    break;
                                }
                            }
                            if(isSample.equals("true")) {
                                for(int j=0; j<bookIdList.size(); j++) {
                                    Timber.i("amm: catalogue book id %s and %s#",id,bookIdList.get(j));
                                    if (id.equals(bookIdList.get(j))) {
                                        isSample = "false";
                                    }
                                }
                            }
                        }
                        Timber.i("amm: catalogue book final value %s #",isSample);
                        // put writes into the entry held by bookList itself, so that stored object
                        // keeps the last isSample value.
                        obj.put("isSample",isSample);
                        MyDetailActivity.launch(BookStoreActivity.this, position, sharedView,obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        JSONObject obj = bookList.getJSONObject( position);
                        Intent intent = new Intent(BookStoreActivity.this, MyDetailActivity.class);
                        intent.putExtra("BOOK JSON OBJECT", obj.toString());
                        intent.putExtra("position", position + "");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.txtBookCount.setText(String.valueOf(bookList.length()));
            headerHolder.txtBookCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(BookStoreActivity.this,
                            String.format("Clicked on more button from the header of Section %s", title),
                            Toast.LENGTH_SHORT).show();
                }
            });
            headerHolder.ivBook.setVisibility(View.INVISIBLE);
            headerHolder.txtBookCount.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Holds the views of one book cell from layout_book_item; the title uses the light Roboto
     * face.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        ImageView imgCover,ivDownloaded;
        CardView bookView;
        ItemViewHolder(View view) {
            super(view);
            txtTitle = itemView.findViewById(R.id.item_label);
            txtTitle.setTypeface(PageWerkzApp.roboLight);
            imgCover = itemView.findViewById(R.id.bookThumbnail);
            ivDownloaded = itemView.findViewById(R.id.iv_downloaded);
            bookView = itemView.findViewById(R.id.bookView);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final TextView txtBookCount;
        private final ImageView ivBook;

        HeaderViewHolder(View view) {
            super(view);
            tvTitle =  view.findViewById(R.id.txtClassTitle);
            txtBookCount = view.findViewById(R.id.txtBookCount);
            ivBook = view.findViewById(R.id.iv_book);

        }
    }

    /**
     * true restores the store: it hides the offline view and shows the books scroll, count, store
     * toolbar and search button. false shows the offline view and hides the books, tags, chips,
     * search controls and spinner.
     */
    private void playView(boolean flag) {
        if (flag) {
            offlineView.setVisibility(View.INVISIBLE);
            scrollBooks.setVisibility(View.VISIBLE);
            tagLayout.setVisibility(View.INVISIBLE);
            txtBooksCount.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.INVISIBLE);
            storeBar.setVisibility(View.VISIBLE);
            ib_Search.setVisibility(View.VISIBLE);
        } else {
            offlineView.setVisibility(View.VISIBLE);
            booksLayout.setVisibility(View.GONE);
            tagLayout.setVisibility(View.GONE);
            scrollBooks.setVisibility(View.GONE);
            txtBooksCount.setVisibility(View.INVISIBLE);
            chipCloud.removeAllViewsInLayout();
            ib_Search.setVisibility(View.INVISIBLE);
            searchView.setVisibility(View.INVISIBLE);
            pBar.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onBackPressed() {
        // After the default back handling, it asks ReadingRoomFragment to refresh, the same as the
        // back-to-library button.
        super.onBackPressed();
        ReadingRoomFragment.setAdapter();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        Timber.e("CONNECTED" + isConnected);
        // Each connectivity change switches between the store and the offline view.
        playView(isConnected);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is registered on every resume, matching the unregister in onPause.
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        // Rebinds the grid so the downloaded badges reflect the files present now, or shows the
        // offline view when there is no network.
        setAdapter();
        glm.setSpanCount(Utality.getBookColumnCount(this));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is always set by onResume before any pause, so the receiver that gets
        // unregistered is the one that was registered.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    // Walks the view tree and returns the first EditText found, or null
    private EditText getEditText(Context context, View parent) {
        try {
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                // Depth-first: the first EditText in child order wins, and the instanceof check
                // also skips the nulls returned by branches with none.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    EditText editText = getEditText(context, viewGroup.getChildAt(i));
                    if (editText instanceof EditText) {
                        return editText;
                    }
                }
            } else if (parent instanceof EditText) {
                EditText editText = (EditText) parent;
                Timber.d("FOUND %s", "found edit text");
                return editText;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Every failure message except the retryable timeout goes through here, as a long, full-width,
     * red snackbar centred at the top.
     */
    public void showSnack(String Message) {
        Snackbar snackbar = Snackbar.make(rootStore, Message, Snackbar.LENGTH_LONG);
        View v = snackbar.getView();
        FrameLayout.LayoutParams params =(FrameLayout.LayoutParams) v.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        v.setBackgroundColor(Color.parseColor("#fe003c"));
        v.setLayoutParams(params);
        snackbar.show();
    }

}
