/*
 * Shows one class book's details, lets the user download or update it, and lists the class's
 * students. onCreate binds views, fills labels, cover and theme colour from the intent's book
 * JSON, then requests the students. Each request passes this activity as the CallBackAPI, so every
 * result comes back to onStart, onProgress, onSuccess or onFailure, keyed by CallBackSource. A
 * download streams the archive, extracts it on a background thread and reports DOWNLOAD_BOOK;
 * success calls updateBookForDevice, whose UPDATE_BOOK result saves the book rows and its
 * version.txt. The static downFlag marks a running download: back presses are ignored and losing
 * the network cancels it.
 */
package com.galnovel.pagewerkz.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;
import com.galnovel.pagewerkz.livebook.livebookfragment.UserAdapter;
import com.galnovel.pagewerkz.utils.GridSpacingItemDecoration;
import com.galnovel.pagewerkz.utils.OrientationUtils;
import com.galnovel.pagewerkz.utils.Utality;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Serves as its own callback: callBack and the cApi handed to downloadBook are both this instance.
 * It also listens for connectivity changes while resumed.
 */
public class LiveBookDetailActivity extends AppCompatActivity implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {

    private TextView txtBookName, txtPages, txtExpDate, txtBookSize, txtPercent, txtBookProgress, txtVersion;
    private AppCompatButton btnDownload, btnCancel, btnCloseBook;
    private ImageView imgBookCover;
    private Button txtRemoveBook;
    /**
     * Static, so every instance shares one reference; registerIDs rebinds it to the current layout
     * on each onCreate.
     */
    private static ProgressBar pDownload;
    private RelativeLayout mydetail, downloadPanel, descContainer;
    /**
     * Public and static, so it outlives the activity and is seen by other instances. Set true by
     * each DOWNLOAD_BOOK progress update. Cleared by setCancelDownload, the same-version shortcut,
     * UPDATE_BOOK success and network loss.
     */
    public static boolean downFlag = false;
    /**
     * Static id of the shown book, taken from the intent JSON in initUI and read by the download,
     * archive and cache-removal paths.
     */
    private static String bookID = "";
    /**
     * List position passed to launch as a string. It goes through Integer.parseInt before each
     * download and cover retry, so a missing or non-numeric extra throws NumberFormatException
     * there.
     */
    static String bookPosition = "";
    /**
     * Replaced by each downloadBook call and null before the first, hence the null checks before
     * cancelAllRequests.
     */
    private AsyncHttpClient downloadclient;
    private CallBackAPI callBack;
    private JSONObject myBook;
    private LiveBookDetailActivity liveBookDetailActivity;
    Drawable customDrawable;
    TextView txtClassName;
    File bookSource;

    /**
     * Kept as text: read as strings when isUpdate is "1", otherwise read as booleans and turned
     * into "true" or "false".
     */
    private String MobileSupport, OnlineRequired;
    /**
     * sdf parses server timestamps that carry no zone; output renders them as day, short month
     * name and year. Both use the default locale and time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy");

    /**
     * isUpdate is null when the four-argument launch starts the screen, and initUI and the close
     * paths treat that as a book-store launch. Any non-null value sends the close paths to the
     * reading room instead.
     */
    private String isUpdate = "", thumbnailImg = "", idClass = "";
    /**
     * Folder name under PageWerkzApp.getContentsDir() for this book, derived from its Url. The
     * version check and the folder cleanup use this folder, and version.txt is kept there.
     */
    private String book_dir;
    /**
     * Intent extras read as strings; each is null when absent. A non-null localBook selects the
     * stored-copy path in initUI.
     */
    String localBook = "", isSample = "", reviewDownload = "", bookContents = "";
    private long mLastClickTime = 0;
    GridLayoutManager manager;
    private RecyclerView userList;
    UserAdapter userAdapter;
    private TextView textExpire;
    private TextView txtExtractFail;
    TextView txtBookInfo;
    ProgressBar pBar;

    /*
     * Connectivity Receiver Callback BroadCast
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livebook_detail);
        mydetail = (RelativeLayout) findViewById(R.id.activity_my_detail);


        // The reveal is posted so it runs after layout, when getWidth and getHeight give the real
        // size for the radius. If the root is not yet attached, nothing is posted and its
        // visibility stays as the layout sets it.
        if (mydetail.isAttachedToWindow()) {
            mydetail.post(new Runnable() {
                @Override
                public void run() {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Reveal centre in view coordinates. Both launch helpers below put no x or
                        // y, so their launches reveal from the top-left corner (0, 0).
                        int x = getIntent().getIntExtra("x", 0);
                        int y = getIntent().getIntExtra("y", 0);
                        Animator mAnim = createRevealAnimator(false, x, y);
                        mAnim.start();
                    }
                    mydetail.setVisibility(View.VISIBLE);
                }
            });
        }
        // Phones are held in portrait; tablets keep whatever orientation the system picks.
        if (!PageWerkzApp.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // callBack must be set before initUI, which passes it to getBookByID. registerIDs must
        // also precede initUI and catchEvents, since both use the views it binds.
        callBack = this;
        liveBookDetailActivity = this;
        registerIDs();
        initUI();
        catchEvents();
        // Requests the students of the class-id extra. Progress shows pBar, and the array arrives
        // in onSuccess under STUDENTS.
        PageWerkzApp.getLiveBooksStudents(getIntent().getStringExtra("CLASS_ID"), callBack);

    }

    /**
     * Builds an 800 ms circular reveal centred on (x, y). With hide false it grows from 0 to the
     * diagonal. With hide true it shrinks back to 0 and attaches animatorListener, which hides the
     * root and finishes the activity when it ends. Only the growing form is used here.
     */
    private Animator createRevealAnimator(final boolean hide, int x, int y) {
        float initialRadius = 0;
        float finalRadius = 0;
        Animator mAnim = null;
        // The radius is the diagonal, e.g. 1080×1920 gives about 2203.
        int height = mydetail.getHeight();
        int width = mydetail.getWidth();
        if (hide) {
            initialRadius = (float) Math.hypot(height, width);
            finalRadius = 0;
        } else {
            initialRadius = 0;
            finalRadius = (float) Math.hypot(height, width);
        }

        mAnim = ViewAnimationUtils.createCircularReveal(mydetail, x, y, initialRadius, finalRadius);
        mAnim.setDuration(800);
        mAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        if (hide) {
            mAnim.addListener(animatorListener);
        }
        return mAnim;
    }

    /**
     * Only the end event acts: it hides the root and closes the screen once a hiding reveal
     * completes.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mydetail.setVisibility(View.INVISIBLE);
            finish();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Persists just the download button label; everything else is rebuilt from the intent in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putString("btnDownload", btnDownload.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        String strDownload = savedInstanceState.getString("btnDownload");

        // Only the label is restored, so its matching background is chosen again here. A label
        // other than these three, such as str_update_now, keeps the layout's background.
        btnDownload.setText(strDownload);
        if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_download))) {
            btnDownload.setBackgroundResource(R.drawable.download_selector);

        } else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_redownload))) {
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);

        } else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_update))) {
            btnDownload.setBackgroundResource(R.drawable.update_selector);
        }

    }

    /**
     * Fills the screen from the intent. It reads the extras and the book JSON, sets labels,
     * expiry, theme colours and cover, and decides whether the book already counts as downloaded.
     */
    private void initUI() {
        // An absent extra is null, and a null isUpdate or localBook chooses a separate branch
        // below.
        if (getIntent() != null) {
            bookPosition = getIntent().getStringExtra("position");
            Timber.e("POSITION " + bookPosition);
            isUpdate = getIntent().getStringExtra("isUpdate");
            localBook = getIntent().getStringExtra("localBook");
            reviewDownload = getIntent().getStringExtra("reviewDownload");
            bookContents = getIntent().getStringExtra("bookContents");
        }
        // Any missing key in this JSON raises JSONException, caught at the end of the method. The
        // remaining steps of initUI are then skipped, and later views keep their layout values.
        String strBook = getIntent().getStringExtra("BOOK JSON OBJECT");
        Timber.i("MY OBJ" + strBook);
        try {
            myBook = new JSONObject(strBook);
            Timber.i("BOOK OBJ" + myBook.toString());
            txtBookName.setText(myBook.getString("Book"));
            txtVersion.setText(myBook.getString("Version"));
            // Drops everything but digits and dots, so a size like "12.5 MB" shows as "12.5".
            txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
            txtPages.setText(myBook.getString("NumPages"));
            thumbnailImg = myBook.getString("Thumbnail");
            bookID = myBook.getString("idBook");
            book_dir = PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url"));
            txtClassName.setText(getIntent().getStringExtra("className"));


            // Reading-room launches (isUpdate "1") carry these flags as strings, while other
            // launches carry booleans. getBoolean also accepts the strings "true" and "false".
            if (isUpdate != null) {
                if (isUpdate.equals("1")) {
                    OnlineRequired = myBook.getString("OnlineRequired");
                    MobileSupport = myBook.getString("MobileSupport");

                } else {
                    OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                    MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));
                }
                // For sample books the download button is hidden, but only on launches that set
                // isUpdate to something other than "1".
                if (!isUpdate.equals("1")) {
                    if (myBook.has("isSample")) {
                        isSample = myBook.getString("isSample");
                        if (isSample.equals("true"))
                            btnDownload.setVisibility(View.GONE);
                    }

                }
            } else {
                OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));

            }

            Timber.i("LOCAL BOOKS" + localBook + myBook.getString("Size").replaceAll("[^\\d.]", ""));
            // With localBook set, the stored copy is requested, and its answer replaces myBook in
            // onSuccess under GET_BOOK_BY_ID; the expiry comes from the book's own endDate.
            // Otherwise the expiry comes from the first class in Classes.
            if (localBook != null) {
                PageWerkzApp.getBookByID(bookID, callBack);

                try {
                    // isSample stays "" unless it was read above, so most books take this branch.
                    // A book without endDate leaves txtExpDate and idClass untouched.
                    if (!isSample.equals("true"))
                    {
                        if (myBook.has("endDate")) {
                            // A timestamp that sdf cannot parse raises ParseException, which is
                            // only logged and leaves the expiry label as it was.
                            Date date = sdf.parse(myBook.getString("endDate"));
                            String endDate = output.format(date);
                            txtExpDate.setText(endDate);
                            idClass = myBook.getString("idClass");

                        }

                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                Timber.i("NOT NULLCONDITION");
                try {
                    // Classes holds a JSON array as text and only element 0 is used. An empty
                    // array throws JSONException, which ends initUI through the outer catch.
                    String classes = myBook.getString("Classes");
                    String endDate = new JSONArray(classes)
                            .getJSONObject(0).getString("endDate");

                    Date date = sdf.parse(endDate);
                    endDate = output.format(date);
                    Timber.i("END DATE" + endDate);
                    txtExpDate.setText(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Color holds an integer code that PageWerkzApp.getColorBottom turns into a colour
            // string for Color.parseColor. The same colour tints the root and the status bar.
            String strColor = myBook.getString("Color");
            mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(strColor))));
            Window window = getWindow();
            // Drawing system bar backgrounds and clearing translucent status are needed for the
            // setStatusBarColor call below to show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(strColor))));

            }
            // Prefers a cover already saved under the data directory and falls back to the
            // thumbnail URL, with a placeholder while Glide loads.
            File imgFile = new File(PageWerkzApp.getDataDirectory() + thumbnailImg);
            Timber.i("COVER EXIST" + imgFile.exists());
            if (imgFile.exists()) {
                Glide.with(this).load(new File(PageWerkzApp.getDataDirectory() + thumbnailImg)).placeholder(R.drawable.cover_placeholder).into(imgBookCover);
            } else {
                Glide.with(this).load(PageWerkzApp.URL_THUMBNAIL + thumbnailImg).placeholder(R.drawable.cover_placeholder).into(imgBookCover);
            }
            // THIS BOOKS FOLDER EXIST OR NOT CONDITION
            bookSource = new File(PageWerkzApp.getContentsDir()
                    + PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url")));
            Timber.i("BOOK FOLDER EXIST" + bookSource.exists());
            Timber.e("isUpdate !!!!!!" + isUpdate);
            // A book counts as downloaded only when its folder exists and the database lists it.
            // Then the download button is hidden and the back button reads close.
            if (bookSource.exists() && PageWerkzApp.isBookinDB(bookID)) {
                btnDownload.setVisibility(View.GONE);
                btnCancel.setText(getString(R.string.str_close));
            } else if (bookSource.exists() == false) {
                PageWerkzApp.isBookinDB(bookID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds every view and sets the typefaces. onCreate calls it first because initUI and
     * catchEvents dereference these fields.
     */
    private void registerIDs() {
        txtBookName = (TextView) findViewById(R.id.txtBookName);
        txtBookName.setTypeface(PageWerkzApp.roboBold);

        txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setTypeface(PageWerkzApp.roboRegular);

        txtBookSize = (TextView) findViewById(R.id.txtBookSize);
        txtBookSize.setTypeface(PageWerkzApp.roboRegular);
        txtPages = (TextView) findViewById(R.id.txtPages);
        txtPages.setTypeface(PageWerkzApp.roboRegular);
        txtExpDate = (TextView) findViewById(R.id.txtExpDate);

        txtPercent = (TextView) findViewById(R.id.txtPercent);
        txtPercent.setTypeface(PageWerkzApp.roboRegular);

        txtBookProgress = (TextView) findViewById(R.id.txtDownlaodProgress);
        txtBookProgress.setTypeface(PageWerkzApp.roboRegular);
        btnDownload = (AppCompatButton) findViewById(R.id.btnDownload);
        btnDownload.setTypeface(PageWerkzApp.roboBold);


        imgBookCover = (ImageView) findViewById(R.id.imgThumbnail);

        pDownload = (ProgressBar) findViewById(R.id.pDownloadBar);


        btnCancel = (AppCompatButton) findViewById(R.id.btnbackBook);
        btnCancel.setTypeface(PageWerkzApp.roboMedium);

        btnCloseBook = (AppCompatButton) findViewById(R.id.btnCloseBook);
        btnCloseBook.setTypeface(PageWerkzApp.roboMedium);

        pBar = (ProgressBar) findViewById(R.id.pBar);

        downloadPanel = (RelativeLayout) findViewById(R.id.downloadPanel);

        descContainer = (RelativeLayout) findViewById(R.id.descContainer);

        userList = (RecyclerView) findViewById(R.id.userRecycler);
        txtExtractFail = (TextView) findViewById(R.id.txtExtractFail);
        txtClassName = (TextView) findViewById(R.id.txtClassName);
        txtBookInfo = (TextView) findViewById(R.id.txtBookInfo);
    }

    private void catchEvents() {

        // Needs a network, then disables the button against repeat taps and branches on its
        // current label. setCancelDownload, UPDATE_BOOK success or network loss enable it again. A
        // label matching none of the three branches leaves it disabled.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Utality.isNetworkAvailable()) {
                    btnDownload.setEnabled(false);
                    if (btnDownload.getText()
                            .toString()
                            .equalsIgnoreCase(
                                    getResources().getString(
                                            R.string.str_cap_download))) {
                        Timber.i("DOWNLOAD CLICKED111");
                        // Paired with unlockOrientation in setCancelDownload and in the
                        // UPDATE_BOOK success path.
                        OrientationUtils.lockOrientation(liveBookDetailActivity);

                        // An existing folder means a copy is on disk, so its version.txt decides
                        // whether a transfer is needed.
                        if (new File(PageWerkzApp.getContentsDir() + book_dir).exists()) {
                            Timber.i("CURRENT"+ txtVersion.getText().toString(), "RECENT"+    readVersionfromBook());

                            // readVersionfromBook ends every line with a newline, so both sides
                            // are trimmed: a file holding "3" reads "3\n" and becomes "3". A
                            // missing file gives "", which never equals a non-empty version and so
                            // leads to a download.
                            String curVer = txtVersion.getText().toString().trim();
                            String recVer = readVersionfromBook().trim();
                            // The integer comparison only logs; the decision below uses the
                            // trimmed strings.
                            try {
                                int intCurVer = Integer.parseInt(txtVersion.getText().toString());
                                int intRecVer = Integer.parseInt(recVer.trim());
                                Timber.e("CURRENT" + intCurVer);
                                Timber.e("RECENT" + intRecVer);
                                if (intCurVer == intRecVer) {
                                    System.out.println("The two strings are the same.");
                                } else {
                                    System.out.println("The two strings are NOT the same.");
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Same version on disk: no transfer happens. The button switches to
                            // re-download, and DOWNLOAD_BOOK success is raised directly, so
                            // onSuccess calls updateBookForDevice just as after a real extract.
                            if (curVer.equals(recVer)) {
                                Timber.i("ENTER OR NOTCHECK 111");
                                btnDownload.setVisibility(View.VISIBLE);
                                btnDownload.setText(getResources().getString(R.string.str_redownload));
                                btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                                btnCancel.setText(getResources().getString(R.string.str_back));
                                downFlag = false;
                                callBack.onSuccess("true", CallBackSource.DOWNLOAD_BOOK);

                            } else {
                                // Differing version: show the progress views and fetch the archive
                                // again.
                                Timber.i("ENTER OR NOTCHECK 222");
                                downloadPanel.setVisibility(View.VISIBLE);

                                pDownload.setVisibility(View.VISIBLE);
                                txtPercent.setVisibility(View.VISIBLE);
                                txtBookProgress.setVisibility(View.VISIBLE);
                                btnDownload.setVisibility(View.INVISIBLE);
                                liveBookDetailActivity.downloadBook(bookID,
                                        Integer.parseInt(bookPosition), callBack);
                            }
                        } else {

                            // No folder yet: a fresh download, with the back button turned into a
                            // cancel-download button.
                            downloadPanel.setVisibility(View.VISIBLE);
                            pDownload.setVisibility(View.VISIBLE);
                            txtPercent.setVisibility(View.VISIBLE);
                            txtBookProgress.setVisibility(View.VISIBLE);
                            btnDownload.setVisibility(View.INVISIBLE);
                            btnCancel.setVisibility(View.VISIBLE);
                            btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                            liveBookDetailActivity.downloadBook(bookID,
                                    Integer.parseInt(bookPosition), callBack);

                        }

                    } else if (btnDownload
                            .getText()
                            .toString()
                            .equalsIgnoreCase(
                                    getResources().getString(
                                            R.string.str_redownload))) {

                        // Re-download fetches the archive again; the progress views appear through
                        // onStart once the request begins.
                        Timber.i("RE-DOWNLOAD CLICKED222");

                        OrientationUtils.lockOrientation(liveBookDetailActivity);
                        downloadPanel.setVisibility(View.VISIBLE);

                        btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                        liveBookDetailActivity.downloadBook(bookID,
                                Integer.parseInt(bookPosition), callBack);
                    } else if (btnDownload
                            .getText()
                            .toString()
                            .equalsIgnoreCase(
                                    getResources().getString(
                                            R.string.str_update_now))) {

                        // The update-now path refreshes idClass from myBook before fetching; a
                        // missing key keeps the earlier value.
                        Timber.i("UPDATE NOW CLICKED333");

                        OrientationUtils.lockOrientation(liveBookDetailActivity);

                        downloadPanel.setVisibility(View.VISIBLE);
                        btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                        pDownload.setVisibility(View.VISIBLE);
                        txtPercent.setVisibility(View.VISIBLE);
                        txtBookProgress.setVisibility(View.VISIBLE);
                        try {
                            idClass = myBook.getString("idClass");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        liveBookDetailActivity.downloadBook(bookID,
                                Integer.parseInt(bookPosition), callBack);
                    }
                } else {
                    // Offline: nothing starts and the button stays enabled; a snackbar reports the
                    // missing connection.
                    Snackbar snackbar = Snackbar.make(mydetail, getString(R.string.str_connection), Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(Color.parseColor("#f12923"));
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels any transfer and returns the screen to its idle state.
                setCancelDownload();
            }
        });

        btnCloseBook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // finish only schedules closing, so the list refresh and cancel below still run. A
                // null isUpdate means the book store opened this screen; otherwise the reading
                // room did.
                finish();
                if (isUpdate == null) {
                    BookStoreActivity.setAdapter();
                } else {
                    ReadingRoomFragment.setAdapter();
                }
                // Drops a transfer only if progress has already been reported for it.
                if (downFlag && downloadclient != null)
                    downloadclient.cancelAllRequests(true);

            }
        });
    }

    /**
     * Resets the screen to idle. It is called by the back/cancel button, by an HTTP failure and by
     * a space shortage. Without a client only the views are reset; in every case the button is
     * re-enabled and the orientation unlocked.
     */
    private void setCancelDownload() {
        downFlag = false;
        if (downloadclient != null)
            downloadclient.cancelAllRequests(true);
        btnDownload.setEnabled(true);
        OrientationUtils.unlockOrientation(liveBookDetailActivity);

        Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
        downloadPanel.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.GONE);
        btnDownload.setVisibility(View.VISIBLE);
        txtExtractFail.setVisibility(View.INVISIBLE);
        txtPercent.setText("");
        txtBookProgress.setText("");
        pDownload.setProgress(0);
    }

    // Archives the book; deletes its files only if no other user's database still lists it.
    private void checkforArchive(String bookID) {
        // Lists every .db file in the settings folder. It drops the current user's file, compared
        // case-insensitively with userID.db, then counts the other databases whose books table
        // holds this id.
        String settingspath = PageWerkzApp.getSyncDir() + "settings/";
        File mPath = new File(settingspath);
        File[] Files = mPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".db")) {
                    return true;
                }
                return false;
            }
        });

        // Copied into an ArrayList so the current user's entry can be removed.
        ArrayList<File> dbList = new ArrayList<>(Files.length);
        dbList.addAll(Arrays.asList(Files));

        for (int i = 0; i < dbList.size(); i++) {

            Timber.e("EQUALLLL" + dbList.get(i).getName(), "CURRENT" + PageWerkzApp.getUserID() + ".db");

            if (dbList.get(i).getName().equalsIgnoreCase(PageWerkzApp.getUserID() + ".db")) {
                dbList.remove(i);
            }
        }
        SQLiteDatabase db;
        int delCount = 0;
        // Example: a.db, b.db and the user's own file. If b.db has a row for the book, delCount is
        // 1 and the files stay. With no row anywhere, delCount is 0 and deleteBook also runs.
        for (int i = 0; i < dbList.size(); i++) {

            String dbPath = PageWerkzApp.getSyncDir() + "settings/" + dbList.get(i).getName();
            Timber.e("DB NAME" + dbPath);
            db = SQLiteDatabase.openDatabase(dbPath, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT * FROM books WHERE idBook=?", new String[]{bookID});
                Timber.e("CURSOR COUNT" + c.getCount());
                // A database counts once if any row matches, however many class rows it holds for
                // the book.
                if (c.getCount() > 0) {
                    delCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                db.close();
            }
        }
        Timber.e("DEL COUNT" + delCount);
        // Both branches archive the book for this user; only the second also deletes its files.
        if (delCount > 0) {
            PageWerkzApp.setAsArchieve(bookID);
        } else {
            Timber.e("DEL COUNT IN method" + delCount);
            PageWerkzApp.setAsArchieve(bookID);
            PageWerkzApp.deleteBook(bookID);
        }


    }

    /**
     * Only a DOWNLOAD_BOOK start acts, showing the progress views; other sources are ignored.
     */
    @Override
    public void onStart(String obj, CallBackSource identifier) {
        if (identifier == CallBackSource.DOWNLOAD_BOOK) {
            Timber.e("DOWNLOAD BOOKON START");
            txtBookProgress.setVisibility(View.VISIBLE);
            txtPercent.setVisibility(View.VISIBLE);
            pDownload.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Dispatches on the source of the finished request; sources not listed here are ignored.
     */
    @Override
    public void onSuccess(String obj, CallBackSource identifier) {
        if (identifier == CallBackSource.DOWNLOAD_BOOK) {
            Timber.e("GOT NEW OBJJJ" + obj);
            // obj is the extraction result as "true" or "false", or "true" from the same-version
            // shortcut. On true the book is registered for this device with this activity as the
            // callback, and the UPDATE_BOOK result is handled below.
            if (obj.equalsIgnoreCase("true")) {
                PageWerkzApp.updateBookForDevice(bookID, this);
            } else {
                // Failed extraction: the partial folder is removed and the extract-failure text is
                // shown in place of the progress panel.
                PageWerkzApp.recursiveDelete(new File(PageWerkzApp.getContentsDir()
                        + "/" + book_dir));
                txtExtractFail.setVisibility(View.VISIBLE);
                downloadPanel.setVisibility(View.INVISIBLE);
            }
        } else if (identifier == CallBackSource.GET_BOOK_BY_ID) {
            // The stored copy from getBookByID replaces myBook and repaints the labels and
            // colours. bookID, book_dir and the expiry date keep the values set in initUI.
            try {
                myBook = new JSONObject(obj);

                txtBookName.setText(myBook.getString("Book"));
                txtVersion.setText(myBook.getString("Version"));
                txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
                txtPages.setText(myBook.getString("NumPages"));
                thumbnailImg = myBook.getString("Thumbnail");
                String strColor = myBook.getString("Color");
                mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(strColor))));
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(strColor))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (identifier == CallBackSource.UPDATE_BOOK) {
            // Update finished: the progress views go, the close-book button appears, downFlag
            // clears and the orientation unlocks. saveBook then writes myBook to the user's
            // database and clears the book from the cached lists. The label's version is written
            // into the book folder for later comparisons.
            Timber.e("YAY U HAVE UPDATEDCHEERS");
            btnDownload.setEnabled(true);
            txtBookProgress.setVisibility(View.INVISIBLE);
            txtPercent.setVisibility(View.INVISIBLE);
            pDownload.setVisibility(View.INVISIBLE);
            downloadPanel.setVisibility(View.INVISIBLE);
            btnDownload.setText(getResources().getString(R.string.str_redownload));
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
            btnDownload.setVisibility(View.GONE);
            btnCancel.setText(getResources().getString(R.string.str_close));
            btnCancel.setVisibility(View.INVISIBLE);
            btnCloseBook.setVisibility(View.VISIBLE);
            downFlag = false;
            OrientationUtils.unlockOrientation(liveBookDetailActivity);
            saveBook();

            writeVersionToBookContent(txtVersion.getText().toString(),book_dir);

            AccountFragment.setBookCount();
        } else if (identifier == CallBackSource.STUDENTS) {
            try {
                pBar.setVisibility(View.INVISIBLE);
                JSONArray students = new JSONArray(obj);
                showUsers(students);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Lays the students out in a grid. The adapter gets this activity, the array, the original
     * book JSON string and the class id from the intent.
     */
    public void showUsers(JSONArray jsonArray) {
        int spanCount = 3; // 3 columns
        int spacing = 5;
        if (PageWerkzApp.isTablet()) {
            spanCount = 5;
            spacing = 10;
        }
        // Phones use 3 columns with 5 spacing and tablets 5 with 10.
        manager = new GridLayoutManager(PageWerkzApp.getAppContext(), spanCount, GridLayoutManager.VERTICAL, false);
        userList.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, true));
        userList.setLayoutManager(manager);
        userAdapter = new UserAdapter(this, jsonArray, getIntent().getStringExtra("BOOK JSON OBJECT"));
        userAdapter.setClassID(getIntent().getStringExtra("CLASS_ID"));
        userList.setAdapter(userAdapter);
    }

    /**
     * Writes version into version.txt in app-private storage, then moves that file from
     * PageWerkzApp.getAppFilesDir() into the book folder, where readVersionfromBook reads it. An
     * IOException is only logged; with no file there, the next download click reads "" and
     * downloads again.
     */
    private void writeVersionToBookContent(String version, String book_dir) {
        try {
            FileOutputStream fileOutputStream = LiveBookDetailActivity.this.openFileOutput("version.txt", Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(version);
            outputStreamWriter.close();
            Utality.moveFile(new File(PageWerkzApp.getAppFilesDir() + "/" + "version.txt"),
                    new File(PageWerkzApp.getContentsDir() + book_dir + "/version.txt"));
        } catch (IOException e) {
            Timber.e("Fail Unable to write to the version.txt file.");
        }

    }

    /**
     * Turns status strings into snackbar messages. "999" is the code this class sends itself when
     * space runs short; a status of "0" is shown as a socket timeout. Codes not listed show
     * nothing.
     */
    @Override
    public void onFailure(String failure, CallBackSource identifier) {

        if (identifier == CallBackSource.DOWNLOAD_BOOK) {
            switch (failure) {
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "999":
                    showSnack(getString(R.string.str_not_enough_space));
                    break;
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;

            }
        } else if (identifier == CallBackSource.DOWNLOAD_COVER) {
            // A failed cover download is retried at once with the same callback, so each further
            // failure starts another attempt.
            PageWerkzApp.downloadCover(thumbnailImg, Integer.parseInt(bookPosition),
                    callBack);

        } else if (identifier == CallBackSource.UPDATE_BOOK) {
            // Update failures use the same mapping, without the space-shortage code.
            switch (failure) {
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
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

    /**
     * Shows download progress. prog is a whole percent: 5,242,880 of 10,485,760 bytes gives 50.
     * Kilobytes use whole-number division, so 1,000,000 bytes shows "976.0 KB/10.00 MB". Above
     * 2048 KB the value switches to megabytes: 3,000,000 bytes gives 2929 KB and then "2.86
     * MB/10.00 MB".
     */
    @Override
    public void onProgress(long progress, long max, String key, CallBackSource identifier) {
        if (identifier == CallBackSource.DOWNLOAD_BOOK) {
            long prog = (progress * 100) / max;
            float progressSize = progress / 1024;
            float maxMb = max / 1048576f;
            String progressText = progressSize + " KB/" + String.format("%.2f", maxMb) + " MB";
            if (progressSize > 2048) {
                progressSize = progressSize / 1024;
                progressText = String.format("%.2f", progressSize) + " MB/" +
                        String.format("%.2f", maxMb) + " MB";
            }
            btnDownload.setVisibility(View.INVISIBLE);
            txtPercent.setVisibility(View.VISIBLE);
            txtPercent.setText(getResources().getString(R.string.str_downloading) + prog + "%");
            // The flag turns true only once bytes are reported, so back presses and connectivity
            // handling treat a request with no progress yet as idle.
            downFlag = true;
            txtBookProgress.setVisibility(View.VISIBLE);
            txtBookProgress.setText(progressText);
            Timber.i("PROGRESS" + progressText);
            pDownload.setVisibility(View.VISIBLE);
            // The bar works in raw bytes, so max and progress are narrowed to int.
            pDownload.setMax((int) max);
            pDownload.setProgress(Integer.parseInt(progress + ""));
            btnCloseBook.setVisibility(View.INVISIBLE);
        } else if (identifier == CallBackSource.UPDATE_BOOK) {
            Timber.i("UPDATINGPLZ PLZ");
            btnCancel.setVisibility(View.INVISIBLE);

        } else if (identifier == CallBackSource.STUDENTS) {
            // A student request is in flight, so the spinner shows.
            pBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns version.txt from the book folder with a newline after each line. It returns "" on
     * any IOException, including a missing file, and callers trim the result.
     */
    private String readVersionfromBook() {
        File folder = new File(PageWerkzApp.getContentsDir() + book_dir);
        File file = new File(folder, "version.txt");

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        Timber.i("CHECK L" + text.toString().length());
        Timber.i("CHECK S" + text.toString().length());
        Timber.i("CHECK R" + text.toString().trim().length());

        return text.toString();
    }

    /**
     * Stores the downloaded book in the current user's database at settings/userID.db. Every key
     * read below must exist. A missing one throws JSONException and no rows are written, though
     * removeBookinLocalCache still runs after the try.
     */
    private void saveBook() {
        Timber.e("INIT BOOK SAVECHECKING");
        Timber.i("MY BOOK" + myBook.toString());

        String bookId, title, version, url, color, imageUrl, thumbNail, numPages,
                visibility, md5, releaseDt, size, desc, versionRel, onlineReq, mobileSup, ClassName, classId;

        int fullscreen, readMode;

        SQLiteDatabase db = null;

        try {

            bookId = myBook.getString("idBook");
            title = myBook.getString("Book");
            version = myBook.getString("Version");
            url = myBook.getString("Url");
            color = myBook.getString("Color");
            imageUrl = myBook.getString("ImageUrl");
            thumbNail = myBook.getString("Thumbnail");
            numPages = myBook.getString("NumPages");
            visibility = myBook.getString("Visibality");
            md5 = myBook.getString("MD5");
            releaseDt = myBook.getString("ReleaseDate");
            size = myBook.getString("Size");
            desc = myBook.getString("Description");
            versionRel = myBook.getString("VersionReleaseDate");
            onlineReq = myBook.getString("OnlineRequired");
            mobileSup = myBook.getString("MobileSupport");
            readMode = myBook.getInt("ReadingMode");
            fullscreen = myBook.getInt("FullscreenMode");

            String jsArray = myBook.getString("Classes");

            // The same file name that checkforArchive skips when it counts other users' databases.
            String userDB = PageWerkzApp.getSyncDir() + "settings/" +
                    PageWerkzApp.getUserID() + ".db";
            Timber.e("TipTap");
            Timber.e("DB Path" + userDB + "***");


            db = SQLiteDatabase.openDatabase(userDB, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            JSONArray jsonArr = new JSONArray(jsArray);

            // One row per class the book belongs to
            for (int j = 0; j < jsonArr.length(); j++) {
                // Each row repeats the book fields and adds one class's name, id and end date.
                // Width, UpdateAvailable, isUpdate and isSample get fixed values for a freshly
                // downloaded copy.
                ContentValues cv = new ContentValues();
                cv.put("idBook", bookId);
                cv.put("Book", title);
                cv.put("Version", version);
                cv.put("Url", url);
                cv.put("Color", color);
                cv.put("ImageUrl", imageUrl);
                cv.put("Thumbnail", thumbNail);
                cv.put("NumPages", numPages);
                cv.put("Visibality", visibility);
                cv.put("MD5", md5);
                cv.put("Width", "150");
                cv.put("ReleaseDate", releaseDt);
                cv.put("UpdateAvailable", "0");
                cv.put("size", size);
                cv.put("Description", desc);
                cv.put("VersionReleaseDate", versionRel);
                cv.put("isUpdate", "0");
                cv.put("isSample", "false");
                cv.put("OnlineRequired", onlineReq);
                cv.put("MobileSupport", mobileSup);
                cv.put("ReadingMode", String.valueOf(readMode));
                cv.put("FullscreenMode", fullscreen);
                ClassName = jsonArr.getJSONObject(j).getString("name");
                classId = jsonArr.getJSONObject(j).getString("idClass");

                // A book-level Expiry, when present, overrides every class's own endDate.
                if (myBook.has("Expiry"))
                    cv.put("endDate", myBook.getString("Expiry"));
                else
                    cv.put("endDate", jsonArr.getJSONObject(j).getString(
                            "endDate"));
                cv.put("ClassName", ClassName);

                cv.put("idClass", classId);

                // CONFLICT_REPLACE swaps out any row that collides on the table's unique
                // constraints instead of failing the insert.
                db.insertWithOnConflict("books", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                Timber.e("BOOK INSERTED");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the database after both success and a JSON failure.
            if (db != null)
            if (db.isOpen())
                db.close();
        }
        removeBookinLocalCache();
    }

    /**
     * Drops this book from the in-memory new and update lists by case-insensitive id, then
     * refreshes the reading room's new-books adapter if it exists. updateBooks is scanned only
     * when newBooks is non-null, and any exception is logged and ignored.
     */
    private void removeBookinLocalCache() {
        try {
            if (PageWerkzApp.newBooks != null) {
                for (int i = 0; i < PageWerkzApp.newBooks.length(); i++) {
                    if (PageWerkzApp.newBooks.getJSONObject(i).getString(
                            "idBook").equalsIgnoreCase(bookID)) {
                        PageWerkzApp.newBooks.remove(i);
                    }
                }
                Timber.i("REMOVED BOOKS" + PageWerkzApp.newBooks.toString());
                for (int i = 0; i < PageWerkzApp.updateBooks.length(); i++) {
                    if (PageWerkzApp.updateBooks
                            .getJSONObject(i).getString("idBook")
                            .equalsIgnoreCase(bookID)) {
                        PageWerkzApp.updateBooks.remove(i);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ReadingRoomFragment.newBooksAdapter != null) {
            ReadingRoomFragment.newBooksAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Starts an authenticated GET for the book archive. FileAsyncHttpResponseHandler saves the
     * body to a temporary file, and each stage is forwarded to cApi under DOWNLOAD_BOOK, with
     * position as the progress key.
     */
    public void downloadBook(final String id, final int position,
                             final CallBackAPI cApi) {

        String url = PageWerkzApp.getUrlBook(id);

        // A new client per call replaces downloadclient, so a cancel reaches only the latest
        // download. Requests time out after 60,000 ms.
        downloadclient = new AsyncHttpClient();
        downloadclient.setTimeout(60 * 1000); // 60 secs TimeOut
        RequestParams params = new RequestParams();

        String username = PageWerkzApp.getUsername();
        String password = PageWerkzApp.getToken();
        String apikey = PageWerkzApp.getApiKey();

        // Credentials travel as headers: the stored username, the session token in PASSWORD, the
        // API key and the device user agent. The user agent is also set as the client's own.
        Header headers[] = new Header[]{
                new BasicHeader("USERNAME", username),
                new BasicHeader("PASSWORD", password),
                new BasicHeader("APIKEY", apikey),
                new BasicHeader("x-user-agent", DeviceInfo.getUserAgent())
        };

        downloadclient.setUserAgent(DeviceInfo.getUserAgent());
        try {

            downloadclient.get(liveBookDetailActivity, url, headers, params, new FileAsyncHttpResponseHandler(PageWerkzApp.getAppContext()) {
                @Override
                public void onStart() {
                    cApi.onStart("Start", CallBackSource.DOWNLOAD_BOOK);
                    Timber.i("Download " + "BookStart");

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Timber.i("Download " + "BookSuccess");

                    File appFilesDir = new File(PageWerkzApp.getAppFilesDir());
                    Timber.i("DIR" + appFilesDir.toString());
                    // Extraction runs off the main thread. When the app files directory is
                    // missing, none of it runs and no DOWNLOAD_BOOK success follows.
                    if (appFilesDir.exists()) AsyncTask.execute(() -> {
                        try {
                            String bookDir = PageWerkzApp.getContentsDir()
                                    + LiveBookDetailActivity.this.book_dir;
                            File dirBook = new File(bookDir);
                            // The old folder goes first so files from an earlier version cannot
                            // mix with the new ones.
                            if (dirBook.exists()) {
                                PageWerkzApp.recursiveDelete(dirBook);
                            }

                            // Extracts into the app files directory. The boolean result is
                            // reported as "true" or "false" after the temporary archive is
                            // deleted.
                            boolean success = Utality.extract(file, appFilesDir);
                            Timber.i("Download " + "Extract Success");
                            file.getCanonicalFile().delete();
                            Timber.i("Download " + "Deleted cache file");
                            Timber.e("BBBBBBSUCCESSFUUULLL");
                            // The download is also recorded through insertBookDownload, but only
                            // when this flag reads "true".
                            if (PageWerkzApp.getCarrotZFlag().equals("true")) {
                                PageWerkzApp.insertBookDownload(id);
                            }
                            // onSuccess touches views, so the result is delivered on the UI
                            // thread.
                            runOnUiThread(() -> cApi.onSuccess(success + "", CallBackSource.DOWNLOAD_BOOK));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception in this block reports "false", so onSuccess removes
                            // the folder and shows the extract-failure text.
                            runOnUiThread(() -> cApi.onSuccess("false", CallBackSource.DOWNLOAD_BOOK));
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // The status code goes to onFailure as text, then the screen returns to idle.
                    cApi.onFailure(statusCode + "", CallBackSource.DOWNLOAD_BOOK);
                    setCancelDownload();
                }

                @Override
                public void onCancel() {
                    Timber.e("ON CANCELCALLED");

                    // Restores label and background according to the label at the moment of
                    // cancelling. A plain download label also brings back the close-book button;
                    // any other label becomes re-download.
                    if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);

                    } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                        btnDownload.setText(getResources().getString(R.string.str_cap_download));

                        btnDownload.setBackgroundResource(R.drawable.download_selector);
                        btnCloseBook.setVisibility(View.VISIBLE);
                    } else {
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);

                    }

                    btnDownload.setVisibility(View.VISIBLE);
                    super.onCancel();
                }

                @Override
                public void onRetry(int retryNo) {
                    super.onRetry(retryNo);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Free space is checked against the full size on every progress event. A
                    // shortage reports "999" and stops the transfer.
                    if (Utality.checkEnoughSpace(totalSize)) {
                        cApi.onProgress(bytesWritten, totalSize, position+"", CallBackSource.DOWNLOAD_BOOK);
                    } else {
                        cApi.onFailure("999", CallBackSource.DOWNLOAD_BOOK);
                        setCancelDownload();
                    }

                }

                @Override
                public void onFinish() {
                    Timber.i("Download " + "BookFinish");
                }
            });

        } catch (Exception e) {
            Timber.i("Error" + e.getMessage());
        }
    }

    /**
     * Back is ignored while downFlag is true. Otherwise the screen closes and the launching list
     * refreshes, the same way as with the close-book button.
     */
    @Override
    public void onBackPressed() {

        Timber.e("DOWNLOAD FLAG" + downFlag);
        if (!downFlag) {
            finish();
            if (isUpdate == null) {
                BookStoreActivity.setAdapter();
            } else {
                ReadingRoomFragment.setAdapter();
            }
            super.onBackPressed();
        }
    }

    /**
     * Removes the book in the background. It shows a progress dialog, archives or deletes the book
     * through checkforArchive, resets the button and both lists on the UI thread, then closes the
     * activity.
     */
    private class RemoveTask extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog dialog;

        public RemoveTask(LiveBookDetailActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {

            dialog.setMessage("Removing Book, Please wait...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {

            // The dialog is dismissed only if it is still showing; then the reference is dropped.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null) {
                dialog = null;
            }
            LiveBookDetailActivity.this.finish();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Runs on the worker thread, where it opens the other users' databases.
            checkforArchive(bookID);

            // View and list changes are posted to the UI thread because doInBackground runs on a
            // worker thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    btnDownload.setText(getString(R.string.str_cap_download));
                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                    ReadingRoomFragment.setAdapter();
                    BookStoreActivity.setAdapter();


                }
            });

            LiveBookDetailActivity.this.finish();
            return null;
        }

    }

    /**
     * Opens the detail screen with the book JSON and the position as a string, animating the
     * thumbnail as a shared element named str_app_name. No isUpdate extra is set, so the screen
     * treats this as a book-store launch.
     */
    public static void launch(Activity fromActivity, int position, View bookThumbnail, String strInfo) {
        Intent launchIntent = new Intent(fromActivity, LiveBookDetailActivity.class);
        launchIntent.putExtra("BOOK JSON OBJECT", strInfo);
        launchIntent.putExtra("position", "" + position);

        Bundle translateBundle = ActivityOptions.makeSceneTransitionAnimation(
                fromActivity, bookThumbnail,
                fromActivity.getString(R.string.str_app_name)).toBundle();
        fromActivity.startActivity(launchIntent, translateBundle);
    }

    /**
     * Like the launch above, plus the isUpdate extra. A non-null value marks a reading-room
     * launch, and "1" selects the string format for the flags.
     */
    public static void launch(Activity fromActivity, int position, View bookThumbnail, String strInfo, String isUpdate) {
        Intent launchIntent = new Intent(fromActivity, LiveBookDetailActivity.class);
        launchIntent.putExtra("BOOK JSON OBJECT", strInfo);
        launchIntent.putExtra("position", "" + position);
        launchIntent.putExtra("isUpdate", isUpdate);

        Bundle translateBundle = ActivityOptions.makeSceneTransitionAnimation(
                fromActivity, bookThumbnail,
                fromActivity.getString(R.string.str_app_name)).toBundle();
        fromActivity.startActivity(launchIntent, translateBundle);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

        // Connectivity changes only matter during a download, and playView decides what to do.
        playView(isConnected);
    }

    @Override
    public void onResume() {
        super.onResume();
        // register connection status listener
        connectivityReceiver = new ConnectivityReceiver();
        // A fresh receiver is registered for connectivity broadcasts on each resume and
        // unregistered in onPause, so the two calls stay paired.
        connectivityReceiver.setConnectivityReceiverListener(this);

        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);

    }

    /**
     * Acts only while downFlag is true. A regained connection keeps the progress panel up. A lost
     * one cancels the transfer, restores the label and background as onCancel does, clears the
     * progress views and shows a download-failed snackbar.
     */
    private void playView(boolean isConnected) {

        if (downFlag) {
            if (isConnected) {
                downloadPanel.setVisibility(ProgressBar.VISIBLE);
                btnDownload.setVisibility(View.INVISIBLE);
                btnCancel.setText(getString(R.string.str_cancel));
                downFlag = true;

            } else {
                downFlag = false;
                downloadclient.cancelAllRequests(true);
                btnDownload.setEnabled(true);
                Timber.e("CHECK BUTTON" + btnDownload.getText().toString());

                if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                    btnDownload.setText(getResources().getString(R.string.str_update_now));
                    btnDownload.setBackgroundResource(R.drawable.update_selector);

                } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                    btnDownload.setText(getResources().getString(R.string.str_cap_download));

                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                } else {
                    btnDownload.setText(getResources().getString(R.string.str_redownload));
                    btnDownload.setBackgroundResource(R.drawable.re_download_selector);

                }
                btnDownload.setVisibility(View.VISIBLE);
                downloadPanel.setVisibility(View.INVISIBLE);
                btnCancel.setText(getResources().getString(R.string.str_back));
                txtExtractFail.setVisibility(View.INVISIBLE);
                txtPercent.setText("");
                txtBookProgress.setText("");
                pDownload.setProgress(0);
                Snackbar snackbar = Snackbar.make(mydetail, getString(R.string.str_download_unsuccessful), Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#f12923"));
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            }

        }
    }

    /**
     * Shows msg in a full-width snackbar pinned to the top of the root. It expects the snackbar
     * view's layout params to be FrameLayout ones.
     */
    public void showSnack(String msg) {
        Snackbar snackbar = Snackbar.make(mydetail, msg, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
        snackbarView.setLayoutParams(params);
        snackbar.show();


    }

    /**
     * The scroll callbacks of CallBackAPI have empty bodies in this screen.
     */
    @Override
    public void onScrollTop(CallBackSource identifier) {
    }

    @Override
    public void onScrollBottom(CallBackSource identifier) {
    }

    @Override
    public void onScroll(CallBackSource identifier) {

    }
}
