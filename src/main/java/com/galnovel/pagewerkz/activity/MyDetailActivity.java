/*
 * Shows one book's details from JSON passed in the intent and drives its download, extraction,
 * local registration and removal. onCreate binds views, fills them from the JSON in initUI and
 * wires buttons in catchEvents; the download button's current label then decides whether
 * doDownloadBook fetches, re-fetches or updates. downloadBook streams the archive with an
 * AsyncHttpClient and reports back through the CallBackAPI methods this activity implements, told
 * apart by CallBackSource. After an UPDATE_BOOK success, saveBook writes rows to the user's SQLite
 * database and a version.txt is placed in the book folder for later comparison. downFlag and
 * downloadclient are the state that Back, cancel and connectivity changes consult.
 */
package com.galnovel.pagewerkz.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import br.tiagohm.markdownview.MarkdownView;
import br.tiagohm.markdownview.css.InternalStyleSheet;
import br.tiagohm.markdownview.css.styles.Github;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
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
import com.galnovel.pagewerkz.utils.BookVersionPickerDialog;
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
import java.io.Writer;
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
 * The activity passes itself as the CallBackAPI to PageWerkzApp.getBookByID and to its own
 * downloadBook, so results arrive in onStart, onSuccess, onFailure and onProgress below. As a
 * connectivity listener it only hears changes between onResume, which registers the receiver, and
 * onPause, which unregisters it.
 */
public class MyDetailActivity extends AppCompatActivity implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Text views bound in registerIDs. txtExtracting is shown while UPDATE_BOOK progress reports
     * arrive and is hidden again on its success. txtExtractFail appears when extraction reports
     * "false".
     */
    private TextView txtBookName, txtVersion, txtBookSize, txtPages, txtExpDate, txtExtracting, txtPercent, txtExtractFail,
            textExpire;
    /**
     * Static, so each registerIDs call replaces it for every instance of this activity. onProgress
     * sets its maximum to the total byte count and its progress to the bytes written.
     */
    private static ProgressBar pDownload;
    private AppCompatButton btnDownload, btnBack;
    private ImageView imgBookCover;
    private MarkdownView txtBookDesc;
    /**
     * Folder the book unpacks to under PageWerkzApp.getContentsDir(), set in initUI. The download
     * onCancel handlers check whether it exists to decide if Remove is shown again.
     */
    File bookSource;
    /**
     * Replaced by every downloadBook call. setCancel, Back and playView cancel through it, so a
     * download must have created it before they use it.
     */
    private AsyncHttpClient downloadclient;
    private RelativeLayout downloadPanel;
    /**
     * Same object as this, assigned in onCreate. The anonymous listeners and tasks use it to call
     * finish, downloadBook and the orientation helpers.
     */
    private MyDetailActivity myDetailActivity;
    private TextView txtBookProgress;
    private RelativeLayout mydetail;
    private RecyclerView userList;
    /**
     * Static list position taken from the "position" extra, which launch writes as a decimal
     * string; for example 3 becomes "3". doDownloadBook parses it back with Integer.parseInt, so
     * it has to hold a number.
     */
    static String bookPosition = "";
    /**
     * Null when the activity was started by the four-argument launch. "1" makes initUI read
     * OnlineRequired and MobileSupport as plain strings and can turn the download button into
     * Update Now. Whether it is null also picks which list Back refreshes.
     */
    private String isUpdate="";
    private String thumbnailImg = "", idClass = "";
    /**
     * localBook decides in initUI where the expiry comes from. When it is non-null, the row is
     * reloaded by getBookByID and the expiry is read from the book itself; when it is null, the
     * expiry comes from the first entry of Classes. isSample "true" hides the expiry and removal
     * controls.
     */
    String localBook = "", isSample = "";
    /**
     * When non-null, bookContents is a JSON object whose listed fields the Read button forwards
     * one by one to BookActivity.
     */
    String reviewDownload = "", bookContents = "";
    private TextView txtOnlineRequired;
    /**
     * Kept as the strings "true" or "false"; only an exact "true" in OnlineRequired shows
     * txtOnlineRequired.
     */
    private String OnlineRequired, MobileSupport;
    private Button btnReadBook;
    private CallBackAPI callBack;
    /**
     * Version chosen through onSpecificVersionDownload; empty means the current version. saveBook
     * and the UPDATE_BOOK success branch prefer it over the displayed version, and setCancel
     * clears it.
     */
    String bookSpecificVersion = "";
    private Button txtRemoveBook;
    private static String bookID = "";
    private long mLastClickTime = 0;
    /**
     * Attached only when createRevealAnimator builds the reverse (shrinking) reveal. When that
     * animation ends, the root is hidden so it does not flash back at full size, and then the
     * activity finishes.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_detail);
        mydetail = (RelativeLayout) findViewById(R.id.activity_my_detail);
        // The reveal is posted so it runs after layout, when the width and height read by
        // createRevealAnimator hold real sizes. The same runnable makes the root visible.
        if (mydetail.isAttachedToWindow()) {
            mydetail.post(new Runnable() {
                @Override
                public void run() {


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Reveal centre in root coordinates. Both extras default to 0, and neither
                        // launch method below sets them, so those launches reveal from the
                        // top-left corner.
                        int cx = getIntent().getIntExtra("x", 0);
                        int cy = getIntent().getIntExtra("y", 0);

                        // Circular reveal needs API 21, so older devices only get the visibility
                        // change below.
                        createRevealAnimator(false, cx, cy).start();

                    }
                    mydetail.setVisibility(View.VISIBLE);
                }
            });
        }
        // Phones are held in portrait while tablets can rotate, which is why onSaveInstanceState
        // keeps the button label across recreation.
        if (!PageWerkzApp.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        callBack = MyDetailActivity.this;
        myDetailActivity = MyDetailActivity.this;
        // Order matters: registerIDs binds the views that initUI writes into, and catchEvents
        // attaches listeners to those same views.
        registerIDs();
        initUI();
        catchEvents();
    }

    /**
     * Grows a circle centred at cx, cy, or shrinks it when reverse is set. The radius is the
     * diagonal from hypot, so the circle covers the whole view from any centre; for a 1080 by 1920
     * view it is about 2203 pixels. The animation runs for 800 ms with ease-in-out timing.
     */
    private Animator createRevealAnimator(boolean reverse, int cx, int cy) {

        float viewHeight = mydetail.getHeight();
        float viewWidth = mydetail.getWidth();

        float distance = (float) Math.hypot(viewWidth, viewHeight);
        float start, end;
        if (reverse) {
            start = distance;
            end = 0;
        } else {
            start = 0;
            end = distance;
        }
        Animator animator =
                ViewAnimationUtils.createCircularReveal(mydetail, cx, cy, start, end);
        animator.setDuration(800);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        if (reverse) animator.addListener(animatorListener);
        return animator;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The label encodes the download state, because doDownloadBook and the cancel handlers
        // branch on it.
        savedInstanceState.putString("btnDownload", btnDownload.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the label and picks a matching background. A label that fits none of the three
        // strings keeps the background that initUI chose during the new onCreate.
        String restoreText = savedInstanceState.getString("btnDownload");
        btnDownload.setText(restoreText);

        if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_download)))
            btnDownload.setBackgroundResource(R.drawable.download_selector);
        else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_redownload)))
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
        else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_update)))
            btnDownload.setBackgroundResource(R.drawable.update_selector);
    }

    /**
     * Fills the screen from the intent extras and the "BOOK JSON OBJECT" string. If a required key
     * is missing, JSONException is thrown and caught at the end. Every step after the failing one
     * is then skipped, including colours, cover and button state.
     */
    private void initUI() {
        if ((getIntent() != null)) {
            bookPosition = getIntent().getStringExtra("position");
            Timber.e("POSITION " + bookPosition);
            isUpdate = getIntent().getStringExtra("isUpdate");
            localBook = getIntent().getStringExtra("localBook");
            reviewDownload = getIntent().getStringExtra("reviewDownload");
            bookContents=getIntent().getStringExtra("bookContents");

        }

        String strBook = getIntent().getStringExtra("BOOK JSON OBJECT");
        Timber.d("amm: new adapter obj in detail %s", new Gson().toJson(strBook));
        try {
            myBook = new JSONObject(strBook);
            Timber.i("BOOK OBJ" + myBook.toString());
            txtBookName.setText(myBook.getString("Book"));
            txtVersion.setText(myBook.getString("Version"));
            txtBookDesc.loadMarkdown(myBook.getString("Description"));
            // Keeps only digits and dots, so a size such as "12.5 MB" displays as "12.5".
            txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
            txtPages.setText(myBook.getString("NumPages"));
            thumbnailImg = myBook.getString("Thumbnail");
            bookID = myBook.getString("idBook");
            // Folder name shared by readVersionfromBook, writeVersionToBookContent, the Read
            // button and the cleanup after a failed extraction.
            book_dir=PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url"));
            if(myBook.has("isSample")){
                isSample = myBook.getString("isSample");
            }

            // Update entries carry these flags as strings, and other sources carry them as JSON
            // booleans. getBoolean also accepts the strings "true" and "false", and String.valueOf
            // turns either form into "true" or "false".
            if(isUpdate!=null) {
                if(isUpdate.equals("1")) {
                    OnlineRequired = myBook.getString("OnlineRequired");
                    MobileSupport = myBook.getString("MobileSupport");
                } else {
                    OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                    MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));
                }

                if(!isUpdate.equals("1")) {
                    // A sample opened from anywhere but the update list cannot be downloaded or
                    // removed from this screen.
                    if (myBook.has("isSample") && isSample.equals("true")) {
                        btnDownload.setVisibility(View.GONE);
                        txtRemoveBook.setVisibility(View.GONE);
                    }

                }

            } else {
                OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));

            }
            Timber.i("LOCAL BOOKS"+localBook+myBook.getString("Size").replaceAll("[^\\d.]", ""));

            if (localBook != null) {
                // Reloads the stored row. The answer comes to onSuccess as GET_BOOK_BY_ID, which
                // overwrites myBook and the visible texts.
                PageWerkzApp.getBookByID(bookID, callBack);
                try {

                    if(!isSample.equals("true")) {
                        if (myBook.has("endDate")) {
                            // Converts the server's yyyy-MM-dd'T'HH:mm:ss form into the day, short
                            // month and year form of output. A value that does not match is
                            // logged, and the date stays blank.
                            Date date = sdf.parse(myBook.getString("endDate"));
                            String formattedDate = output.format(date);
                            txtExpDate.setText(formattedDate);
                            idClass = myBook.getString("idClass");

                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else {
                Timber.i("NOT NULLCONDITION");
                try {
                    String classes = myBook.getString("Classes");
                    JSONArray jsonArray = new JSONArray(classes);
                    // Only the first class's endDate is shown. An empty Classes array throws
                    // JSONException, which ends initUI at the outer catch.
                    String assignedDate = jsonArray.getJSONObject(0).getString("endDate");

                    Date date = sdf.parse(assignedDate);
                    String formattedDate = output.format(date);
                    Timber.i("END DATE"+formattedDate);

                    txtExpDate.setText(formattedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }


            String strColor = myBook.getString("Color");
            // Color holds a number that PageWerkzApp.getColorBottom maps to a colour string. The
            // same colour is used for the background and, from API 21, for the status bar.
            mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(strColor))));
            Window window = getWindow();
            // The window draws the system bar backgrounds with translucency cleared, which is what
            // lets setStatusBarColor take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(strColor))));
            }
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift.
            if (OnlineRequired.equals("true")) {
                txtOnlineRequired.setVisibility(View.VISIBLE);
            } else
                txtOnlineRequired.setVisibility(View.INVISIBLE);

            File cover = new File(PageWerkzApp.getDataDirectory() + thumbnailImg);
            Timber.d("amm: thumbnail directory %s",PageWerkzApp.getDataDirectory() + thumbnailImg);
            Timber.i("COVER EXIST" + cover.exists());
            // A cover already in the data directory is loaded from disk. Otherwise the same name
            // is fetched from URL_THUMBNAIL, with the placeholder shown meanwhile.
            if (cover.exists()) {
                Glide.with(MyDetailActivity.this).load(new File(PageWerkzApp.getDataDirectory() + thumbnailImg)).placeholder(R.drawable.cover_placeholder).into(imgBookCover);
            } else {
                Glide.with(MyDetailActivity.this).load(PageWerkzApp.URL_THUMBNAIL +
                        thumbnailImg).placeholder(R.drawable.cover_placeholder).into(imgBookCover);
            }

            bookSource=new File(PageWerkzApp.getContentsDir() +
                    PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url")));

            Timber.i("BOOK FOLDER EXIST" + bookSource.exists());
                Timber.e("isUpdate !!!!!!"+isUpdate);
                // Picks the starting button state. If the folder is present and the book is in the
                // database, Redownload and Read show, plus Remove and the expiry unless it is a
                // sample; with isUpdate "1" the label becomes Update Now. A database entry without
                // a folder shows only Remove. Otherwise the button keeps its layout label.
                if (bookSource.exists() && PageWerkzApp.isBookinDB(bookID)) {

                    btnDownload.setText(getResources().getString(R.string.str_redownload));
                    btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                    if(!isSample.equals("true")){
                        txtRemoveBook.setVisibility(View.VISIBLE);
                        txtExpDate.setVisibility(View.VISIBLE);
                        textExpire.setVisibility(View.VISIBLE);
                    }

                    btnReadBook.setVisibility(View.VISIBLE);

                    if (isUpdate != null && isUpdate.equalsIgnoreCase("1") && PageWerkzApp.isBookinDB(bookID)) {
                        Timber.e("isUpdate" +isUpdate);
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);
                    }
                } else if (!bookSource.exists() && PageWerkzApp.isBookinDB(bookID)) {
                    txtRemoveBook.setVisibility(View.VISIBLE);

                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view and applies the app's typefaces. It must run before initUI and catchEvents.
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
        txtExpDate.setTypeface(PageWerkzApp.roboRegular);
        textExpire = (TextView) findViewById(R.id.textExpire);
        textExpire.setTypeface(PageWerkzApp.roboRegular);
        txtPercent = (TextView) findViewById(R.id.txtPercent);
        txtPercent.setTypeface(PageWerkzApp.roboRegular);
        txtBookProgress = (TextView) findViewById(R.id.txtDownlaodProgress);
        txtBookProgress.setTypeface(PageWerkzApp.roboRegular);
        btnDownload = (AppCompatButton) findViewById(R.id.btnDownload);
        btnDownload.setTypeface(PageWerkzApp.roboBold);
        imgBookCover = (ImageView) findViewById(R.id.imgThumbnail);
        pDownload = (ProgressBar) findViewById(R.id.pDownloadBar);
        btnBack = (AppCompatButton) findViewById(R.id.btnbackBook);
        btnBack.setTypeface(PageWerkzApp.roboMedium);
        btnReadBook = (Button) findViewById(R.id.btnReadBook);
        btnReadBook.setTypeface(PageWerkzApp.roboBold);


        txtBookDesc = findViewById(R.id.txtBookDesc);
        // Uses a GitHub-style sheet with no body padding and 11px text for body and tables.
        // setEscapeHtml(false) makes HTML in the description render as markup instead of showing
        // as literal text.
        InternalStyleSheet css = new Github();
        css.addRule("body", "padding: 0px");
        css.addRule("body", "font-size:11px");
        css.addRule("table", "font-size:11px");
        txtBookDesc.addStyleSheet(css);
        txtBookDesc.setEscapeHtml(false);

        txtExtracting = (TextView) findViewById(R.id.txtExtracting);
        txtExtracting.setTypeface(PageWerkzApp.roboRegular);
        downloadPanel = (RelativeLayout) findViewById(R.id.downloadPanel);
        txtRemoveBook = (Button) findViewById(R.id.txtRemoveBook);
        txtExtractFail = (TextView) findViewById(R.id.txtExtractFail);

        txtOnlineRequired = (TextView) findViewById(R.id.txtOnlineRequired);
    }

    /**
     * Book folder name derived from the Url field in initUI. The same name is used under both the
     * contents and the sync directories.
     */
    private String book_dir;

    /**
     * Attaches all listeners. Each one reads labels, myBook and book_dir when it is clicked, not
     * when it is attached.
     */
    private void catchEvents() {
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty version string means the current version is downloaded.
                doDownloadBook("");
            }
        });
        btnDownload.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press lets the user pick a particular version in BookVersionPickerDialog.
                showBookVersionPickerDialog();
                return false;
            }
        });
        // Removal asks for confirmation first; RemoveTask then does the file and database work off
        // the UI thread.
        txtRemoveBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MyDetailActivity.this).setMessage(getString(R.string.str_comfirm_delete)).setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Timber.e("ID CLASSSSSSSS" + idClass);


                        new RemoveTask(myDetailActivity).execute();
                    }
                }).setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).show();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Back button's label doubles as its mode. Back closes the screen, refreshes
                // the book store list when isUpdate is null or the reading room otherwise, and
                // cancels requests if bytes are flowing. Cancel download only resets the transfer
                // through setCancel and stays on the screen.
                if (btnBack.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_back))) {
finish();
                    if(isUpdate==null)
                        BookStoreActivity.setAdapter();
                        else
                    ReadingRoomFragment.setAdapter();

                    if (downFlag) {
                        if (downloadclient != null)
                            downloadclient.cancelAllRequests(true);
                    }
                } else if (btnBack.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cancel_download))) {

                    setCancel();
                }
            }
        });

        btnReadBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Timber.e("CHECKING ZZZ "+bookContents);

                // Without bookContents, the whole book JSON goes to BookActivity. With it, the
                // listed fields from bookContents are sent instead, but only when the book folder
                // exists; otherwise the tap does nothing.
                if(bookContents==null) {
                    Intent intent = new Intent(MyDetailActivity.this, BookActivity.class);
                    intent.putExtra("book", myBook.toString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    myDetailActivity.finish();
                }
                else {
                    File bookFolder = new File(
                            PageWerkzApp.getContentsDir() + book_dir);
                    if (bookFolder.exists()) {
                        try {
                            // Every listed key must exist in bookContents; a missing one throws,
                            // and the reader is not opened.
                            JSONObject jsonObject = new JSONObject(bookContents);
                            Intent intent = new Intent(MyDetailActivity.this, BookActivity.class);
                            intent.putExtra("idSubmission", jsonObject.getString("idSubmission"));
                            intent.putExtra("idUser", jsonObject.getString("idUser"));
                            intent.putExtra("idBook", jsonObject.getString("idBook"));
                            intent.putExtra("book_dir", jsonObject.getString("book_dir"));
                            intent.putExtra("Activity", jsonObject.getString("Activity"));
                            intent.putExtra("isReview", jsonObject.getString("isReview"));
                            intent.putExtra("bookName", jsonObject.getString("bookName"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            myDetailActivity.finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });
    }

    /**
     * Set true by the first DOWNLOAD_BOOK progress report. It is cleared by setCancel, an
     * UPDATE_BOOK success, a matching version or a lost connection. While it is true, the system
     * back key is ignored.
     */
    private boolean downFlag = false;

    /**
     * Starts a download when the device is online. The button is disabled first and is enabled
     * again by setCancel, an UPDATE_BOOK success or a lost connection. The current label picks the
     * branch: Download, Redownload or Update Now. A non-empty version selects the versioned
     * downloadBook overload.
     */
    private void doDownloadBook(String version) {
        if (Utality.isNetworkAvailable()) {
            btnDownload.setEnabled(false);
            if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                Timber.i("DOWNLOAD CLICKED111");

                // Orientation is locked for the download so that rotation does not recreate the
                // activity mid-transfer. setCancel or an UPDATE_BOOK success unlocks it.
                OrientationUtils.lockOrientation(myDetailActivity);
                File bookFolder = new File(
                        PageWerkzApp.getContentsDir() + book_dir);

                // When Download shows but the folder is already on disk, the version in
                // version.txt is compared with the displayed one before anything is fetched.
                if (bookFolder.exists()) {
                    Timber.i("CURRENT" + txtVersion.getText().toString(), "RECENT" + readVersionfromBook());
                    String versionCurrent = txtVersion.getText().toString().trim();
                    // readVersionfromBook ends each line with a newline, so the trim is what lets
                    // "5\n" equal "5". A missing file gives "", which never matches a non-empty
                    // version.
                    String versionRecent = readVersionfromBook().trim();

                    int currentNumber = 0;
                    int recentNumber = 0;
                    // This integer comparison only logs. Non-numeric versions print a
                    // NumberFormatException, and the string comparison below still decides.
                    try {
                        currentNumber = Integer.parseInt(txtVersion.getText().toString());
                        recentNumber = Integer.parseInt(versionRecent.trim());

                        Timber.e("CURRENT" + currentNumber);
                        Timber.e("RECENT" + recentNumber);

                        if (currentNumber == recentNumber) {
                            System.out.println("The two strings are the same.");
                        } else {
                            System.out.println("The two strings are NOT the same.");
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Same version means no download. The installed-state controls are restored,
                    // and this activity's own onSuccess is called with "true", so the book goes
                    // through updateBookForDevice as if it had just been extracted.
                    if (versionCurrent.equals(versionRecent)) {
                        Timber.i("ENTER OR NOTCHECK 111");
                        btnReadBook.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.VISIBLE);
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                        btnBack.setText(getResources().getString(R.string.str_back));
                        txtRemoveBook.setVisibility(View.VISIBLE);
                        downFlag = false;
                        callBack.onSuccess("true", CallBackSource.DOWNLOAD_BOOK);
                    } else {
                        // Different version: the progress panel is shown and the archive fetched.
                        Timber.i("ENTER OR NOTCHECK 222");

                        downloadPanel.setVisibility(View.VISIBLE);
                        pDownload.setVisibility(View.VISIBLE);
                        txtPercent.setVisibility(View.VISIBLE);
                        txtBookProgress.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.INVISIBLE);
                        btnReadBook.setVisibility(View.GONE);

                        if (version.equalsIgnoreCase("")) {
                            // bookPosition must hold a number, or Integer.parseInt throws here.
                            myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                        } else {
                            myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), version, callBack);

                        }
                    }
                } else {
                    // No folder yet: the panel is shown and Back becomes Cancel download before
                    // the fetch.
                    downloadPanel.setVisibility(View.VISIBLE);
                    pDownload.setVisibility(View.VISIBLE);
                    txtPercent.setVisibility(View.VISIBLE);
                    txtBookProgress.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.INVISIBLE);
                    btnBack.setText(getResources().getString(R.string.str_cancel_download));
                    btnReadBook.setVisibility(View.GONE);

                    if (version.equalsIgnoreCase("")) {
                        myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                    } else {

                        myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), version, callBack);
                    }

                }
            } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_redownload))) {
                // Redownload keeps the existing files until the archive arrives, because
                // downloadBook deletes the old folder only just before extraction.
                Timber.i("RE-DOWNLOAD CLICKED222");
                OrientationUtils.lockOrientation(myDetailActivity);
                downloadPanel.setVisibility(View.VISIBLE);
                btnBack.setText(getResources().getString(R.string.str_cancel_download));
                btnReadBook.setVisibility(View.GONE);

                if (version.equalsIgnoreCase("")) {
                    myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                } else {
                    myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), version, callBack);
                }
            } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                // Update Now also refreshes idClass from the book JSON. A missing key is logged
                // and the update goes ahead.
                Timber.i("UPDATE NOW CLICKED333");
                OrientationUtils.lockOrientation(myDetailActivity);
                downloadPanel.setVisibility(View.VISIBLE);
                btnBack.setText(getResources().getString(R.string.str_cancel_download));
                btnReadBook.setVisibility(View.GONE);
                pDownload.setVisibility(View.VISIBLE);
                txtPercent.setVisibility(View.VISIBLE);
                txtBookProgress.setVisibility(View.VISIBLE);

                try {
                    idClass = myBook.getString("idClass");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (version.equalsIgnoreCase("")) {
                    myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), callBack);
                } else {
                    myDetailActivity.downloadBook(bookID, Integer.parseInt(bookPosition), version, callBack);
                }
            }
        } else {
            // Offline, the button stays enabled, and only a long snackbar with a fixed background
            // and white text reports the missing connection.
            Snackbar snackbar = Snackbar.make(mydetail, getString(R.string.str_connection), Snackbar.LENGTH_LONG);
            View snackBarView = snackbar.getView();
            snackBarView.setBackgroundColor(Color.parseColor("#f12923"));
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    private void showBookVersionPickerDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // Opens the version picker for this bookID; the "Hello" first argument is passed exactly
        // as given.
        BookVersionPickerDialog bookVersionPickerDialog = BookVersionPickerDialog.newInstance("Hello", bookID);
        bookVersionPickerDialog.show(fm, "book_version_picker_dialog");
    }

    /**
     * Stops the transfer and puts the panel back to its idle state. It requires downloadclient
     * from an earlier downloadBook call. cancelAllRequests(true) may interrupt a running request.
     * Cancelling an active request triggers its handler's onCancel, which restores the download
     * button's label and visibility.
     */
    private void setCancel() {
        downFlag = false;
        downloadclient.cancelAllRequests(true);
        btnDownload.setEnabled(true);
        OrientationUtils.unlockOrientation(myDetailActivity);
        Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
        downloadPanel.setVisibility(View.INVISIBLE);
        btnBack.setText(getResources().getString(R.string.str_back));
        txtExtractFail.setVisibility(View.INVISIBLE);
        txtPercent.setText("");
        txtBookProgress.setText("");
        pDownload.setProgress(0);
        bookSpecificVersion = "";
    }

    /**
     * Current book JSON. It is replaced by the GET_BOOK_BY_ID result and is read by saveBook, the
     * Read button and copyPreRenderData.
     */
    JSONObject myBook;

    /**
     * sdf parses the server's date-time form. output formats it as two-digit day, short month name
     * and four-digit year in the default locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Removes the book behind a blocking progress dialog. doInBackground runs checkforArchive off
     * the UI thread, then posts a reset of the download and read buttons and refreshes both book
     * lists. onPostExecute dismisses the dialog and finishes the activity.
     */
    private class RemoveTask extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog dialog;

        public RemoveTask(MyDetailActivity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Removing Book, Please wait...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Void success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (dialog != null)
                dialog = null;
            myDetailActivity.finish();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // File deletion and database reads happen here, on the background thread.
            checkforArchive(bookID);

            // View changes and list refreshes must run on the UI thread, so they are posted from
            // the background.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    btnDownload.setText(getString(R.string.str_cap_download));
                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                    btnReadBook.setVisibility(View.INVISIBLE);
                    ReadingRoomFragment.setAdapter();
                    BookStoreActivity.setAdapter();
                }
            });

            myDetailActivity.finish();

            return null;
        }
    }

    /**
     * Decides between deleting the book's files and only archiving the book. It counts the other
     * users' settings databases that still list the book in their books table. If any do, the
     * files stay and the book is only marked archived; otherwise the book directory is deleted
     * first. Example: the current user's db, B.db with the book and C.db without give delCount 1,
     * so nothing is deleted.
     */
    private void checkforArchive(String bookID) {
        int delCount = 0;
        String settings_dir = PageWerkzApp.getSyncDir() + "settings/";
        File settings = new File(settings_dir);
        // Only the .db files in the settings folder are of interest.
        FilenameFilter filter = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(".db");
            }
        };
        File[] files = settings.listFiles(filter);
        // Copied into a list so that the current user's own file can be taken out.
        java.util.List<File> dbFiles = new ArrayList<File>(files.length);
        dbFiles.addAll(Arrays.asList(files));

        for (int i = 0; i < dbFiles.size(); i++) {
            Timber.e("EQUALLLL" + dbFiles.get(i).getName(), "CURRENT" + PageWerkzApp.getUserID() + ".db");
            // The current user's database is matched by name, ignoring case, and left out of the
            // count.
            if (dbFiles.get(i).getName().equalsIgnoreCase(PageWerkzApp.getUserID() + ".db")) {
                dbFiles.remove(i);
            }
        }


        for (int i = 0; i < dbFiles.size(); i++) {
            String db_name = PageWerkzApp.getSyncDir() + "settings/" + dbFiles.get(i).getName();
            Timber.e("DB NAME %s", db_name);
            // Skip databases whose name contains _carrotz.db
            if (!db_name.contains("_carrotz.db")) {

                // NO_LOCALIZED_COLLATORS opens the file without setting up the Android locale
                // collator. The default read-write mode is used.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(db_name, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                Cursor cursor = null;
                try {
                    // The id is bound as a query parameter, so any characters in it are treated as
                    // data.
                    cursor = db.rawQuery("SELECT * FROM books WHERE idBook=?", new String[]{bookID});
                    Timber.e("CURSOR COUNT" + cursor.getCount());
                    // A database counts once, however many rows it holds for the book.
                    if (cursor.getCount() > 0) {
                        delCount += 1;
                    }
                    cursor.close();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    db.close();
                }
            } else {
                Timber.d("TEST Contain");
            }
        }
        Timber.e("DEL COUNT" + delCount);
        // Both paths mark the book archived; only the path with no other holder deletes its
        // directory first.
        if (delCount > 0) {
            PageWerkzApp.setAsArchieve(bookID);
        } else {
            Timber.e("DEL COUNT IN method" + delCount);

            PageWerkzApp.deleteBook(PageWerkzApp.getBookDir(bookID));
            PageWerkzApp.setAsArchieve(bookID);
        }
    }

    /**
     * Copies the Grading and userDB folders from the book's folder in the sync directory into that
     * folder's per-user subfolder. mkdir creates a single level, so the per-user folder must
     * already exist for the targets to be made. A copy error is logged for that folder, and the
     * loop moves on.
     */
    private void copyPreRenderData() {
        try {
            String[] filesList = {"Grading", "userDB"};
            File folderDir = new File(PageWerkzApp.getSyncDir() + PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url"))
                    + "/" + PageWerkzApp.getUserID());

            for (int i = 0; i < filesList.length; i++) {
                File destSubFolder = new File(folderDir + "/" + filesList[i]);
                if (!destSubFolder.exists()) {
                    destSubFolder.mkdir();
                }
                Timber.e("DEST ESXIST" + destSubFolder.exists());
                File sourceSubFolder = new File(PageWerkzApp.getSyncDir() + PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url")) + "/" + filesList[i]);

                try {
                    PageWerkzApp.copyFolder(sourceSubFolder, destSubFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress widgets as soon as the request starts, before any bytes arrive.
     */
    @Override
    public void onStart(String result, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.DOWNLOAD_BOOK) {
            Timber.e("DOWNLOAD BOOKON START");
            txtBookProgress.setVisibility(View.VISIBLE);
            txtPercent.setVisibility(View.VISIBLE);
            pDownload.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Receives every success result. DOWNLOAD_BOOK carries the extraction outcome as "true" or
     * "false". GET_BOOK_BY_ID carries the stored book JSON. UPDATE_BOOK ends the device update and
     * saves the book locally.
     */
    @Override
    public void onSuccess(String result, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.DOWNLOAD_BOOK) {
            Timber.e("GOT NEW OBJJJ" + result);
            if (result.equalsIgnoreCase("true")) {
                // A successful extraction hands the book to PageWerkzApp.updateBookForDevice, with
                // this activity as context.
                PageWerkzApp.updateBookForDevice(bookID, MyDetailActivity.this);
            }else{
                Timber.d("amm: after downloading 2 %s #",result);
                // A failed extraction removes the partly written folder, so later existence checks
                // do not take it for an installed book.
                PageWerkzApp.recursiveDelete(new File(PageWerkzApp.getContentsDir()+ "/" +book_dir));
                txtExtractFail.setVisibility(View.VISIBLE);
                btnReadBook.setVisibility(View.GONE);
                downloadPanel.setVisibility(View.INVISIBLE);
            }
        } else if (callBackSource == CallBackSource.GET_BOOK_BY_ID) {
            try {
                // Replaces myBook with the stored row and repeats initUI's text and colour steps.
                // bookID, the expiry and the button state stay as initUI set them.
                myBook= new JSONObject(result);
                txtBookName.setText(myBook.getString("Book"));
                txtVersion.setText(myBook.getString("Version"));
                txtBookDesc.loadMarkdown(myBook.getString("Description"));
                txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
                txtPages.setText(myBook.getString("NumPages"));
                thumbnailImg = myBook.getString("Thumbnail");

                String strColor = myBook.getString("Color");
                mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(strColor))));
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(strColor))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (callBackSource == CallBackSource.UPDATE_BOOK) {
            Timber.e("YAY U HAVE UPDATEDCHEERS");
            // Returns every control to the installed state: Redownload, Read, Remove and expiry
            // are visible, the panel is hidden and orientation is unlocked.
            btnDownload.setEnabled(true);
            txtBookProgress.setVisibility(View.INVISIBLE);
            txtPercent.setVisibility(View.INVISIBLE);
            pDownload.setVisibility(View.INVISIBLE);
            downloadPanel.setVisibility(View.INVISIBLE);
            btnReadBook.setVisibility(View.VISIBLE);
            btnDownload.setVisibility(View.VISIBLE);
            btnDownload.setText(getResources().getString(R.string.str_redownload));
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
            btnBack.setText(getResources().getString(R.string.str_back));
            btnBack.setVisibility(View.VISIBLE);
            txtExtracting.setVisibility(View.GONE);
            txtRemoveBook.setVisibility(View.VISIBLE);
            txtExpDate.setVisibility(View.VISIBLE);
            textExpire.setVisibility(View.VISIBLE);
            downFlag = false;

            OrientationUtils.unlockOrientation(myDetailActivity);
            // saveBook stores the rows first. The version file is then written with the picked
            // version, or the displayed one if none was picked; readVersionfromBook later compares
            // against that file.
            saveBook();
            if (bookSpecificVersion.equalsIgnoreCase("")) {
                writeVersionToBookContent(txtVersion.getText().toString(), book_dir);
            } else {
                writeVersionToBookContent(bookSpecificVersion, book_dir);
            }
            // The account's book count is refreshed unless ONE_TIME_LOGIN is set.
            if (!PageWerkzApp.ONE_TIME_LOGIN) {
                AccountFragment.setBookCount();
            }
        }
    }

    /**
     * Writes the version through openFileOutput into the app's private files directory, then moves
     * that file into the book folder. It relies on PageWerkzApp.getAppFilesDir naming the
     * directory that openFileOutput writes to. On a write error the move is skipped and only a log
     * line remains. The book_dir parameter shadows the field of the same name.
     */
    private void writeVersionToBookContent(String strVersion, String book_dir) {
        String FILENAME = "version.txt";
        FileOutputStream outputStream;
            try {

                outputStream = openFileOutput(FILENAME, Context.MODE_PRIVATE);
                Writer out = new OutputStreamWriter(outputStream);
                out.write(strVersion);
                out.close();



                File myInternalFile = new File(PageWerkzApp.getAppFilesDir() + "/" + FILENAME);

            Utality.moveFile(myInternalFile, new File(PageWerkzApp.getContentsDir() + book_dir + "/" +  FILENAME));


        } catch (IOException e) {
            Timber.e("Fail Unable to write to the " + FILENAME + " file.");
        }
    }

    /**
     * Turns a status string into a message in two steps: status to string resource, then resource
     * to snackbar. For example "404" becomes str_url_not_found, and 500, 502 and 504 share
     * str_bad_gateway. A status of "0", which the client gives when no HTTP response was received,
     * shows the timeout text. Unknown codes map to 0 and show nothing.
     */
    @Override
    public void onFailure(String errorCode, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.DOWNLOAD_BOOK) {
            int messageResId;
            Timber.d("STATUS " + errorCode);
            switch (errorCode) {
                case "401":
                    messageResId = R.string.str_unauthorzed;
                    break;
                case "400":
                    messageResId = R.string.str_bad_request;
                    break;
                case "404":
                    messageResId = R.string.str_url_not_found;
                    break;
                case "0":
                    messageResId = R.string.str_socket_timeout;
                    break;
                case "500":
                    messageResId = R.string.str_bad_gateway;
                    break;
                case "502":
                    messageResId = R.string.str_bad_gateway;
                    break;
                case "504":
                    messageResId = R.string.str_bad_gateway;
                    break;
                // "999" is not an HTTP status. downloadBook's onProgress sends it when
                // Utality.checkEnoughSpace rejects the total size.
                case "999":
                    messageResId = R.string.str_not_enough_space;
                    break;
                default:
                    messageResId = 0;
                    break;
            }
            switch (messageResId) {
                case R.string.str_socket_timeout:
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case R.string.str_bad_request:
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case R.string.str_unauthorzed:
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case R.string.str_url_not_found:
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case R.string.str_bad_gateway:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case R.string.str_not_enough_space:
                    showSnack(getString(R.string.str_not_enough_space));
                    break;
            }
            // The download has ended: the button is back, to try again, and Back leaves.
            setCancel();
            // setCancel resets the panel but not the button's visibility, so showing the button
            // again lets the user retry.
            btnDownload.setVisibility(View.VISIBLE);
        } else if (callBackSource == CallBackSource.DOWNLOAD_COVER) {
            // A failed cover download is requested again with the same callback and position.
            PageWerkzApp.downloadCover(thumbnailImg, Integer.parseInt(bookPosition), callBack);
        } else if (callBackSource == CallBackSource.UPDATE_BOOK) {
            // Update failures use the same mapping without the space code. They leave the screen
            // as it is, apart from the snackbar.
            int messageResId;
            switch (errorCode) {
                case "401":
                    messageResId = R.string.str_unauthorzed;
                    break;
                case "400":
                    messageResId = R.string.str_bad_request;
                    break;
                case "404":
                    messageResId = R.string.str_url_not_found;
                    break;
                case "0":
                    messageResId = R.string.str_socket_timeout;
                    break;
                case "500":
                    messageResId = R.string.str_bad_gateway;
                    break;
                case "502":
                    messageResId = R.string.str_bad_gateway;
                    break;
                case "504":
                    messageResId = R.string.str_bad_gateway;
                    break;
                default:
                    messageResId = 0;
                    break;
            }
            switch (messageResId) {
                case R.string.str_unauthorzed:
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case R.string.str_socket_timeout:
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case R.string.str_bad_request:
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case R.string.str_url_not_found:
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case R.string.str_bad_gateway:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }
        }
    }

    @Override
    public void onScroll(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }

    /**
     * Formats progress. With 3,145,728 of 10,485,760 bytes, percentage is 30 and kb is 3072.0
     * after whole-number division; that passes 2048, so the text reads "3.00 MB/10.00 MB". With
     * 1,048,576 bytes written it stays "1024.0 KB/10.00 MB". The progress bar works directly in
     * bytes.
     */
    @Override
    public void onProgress(long bytesWritten, long totalSize, String position, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.DOWNLOAD_BOOK) {
            String totaltxt;
            long percentage = ((bytesWritten) * 100 / (totalSize));
            float kb = bytesWritten / 1024;
            float totalMb = totalSize / (float) (1024 * 1024);
            totaltxt = kb + " KB" + "/" + String.format("%.2f", totalMb) + " MB";
            if (kb > 2048) {
                float mb = kb / 1024;
                totaltxt = String.format("%.2f", mb) + " MB" + "/" + String.format("%.2f", totalMb) + " MB";
            }
            btnDownload.setVisibility(View.INVISIBLE);
            btnReadBook.setVisibility(View.GONE);
            txtPercent.setVisibility(View.VISIBLE);
            txtPercent.setText(getResources().getString(R.string.str_downloading) + percentage + "%");
            // The first progress report is what marks a download as running for onBackPressed,
            // Back and playView.
            downFlag = true;
            txtBookProgress.setVisibility(View.VISIBLE);
            txtBookProgress.setText(totaltxt);
            Timber.i("PROGRESS " + totaltxt);
            pDownload.setVisibility(View.VISIBLE);
            pDownload.setMax((int) (totalSize));
            int downloaded = Integer.parseInt(bytesWritten + "");
            pDownload.setProgress(downloaded);
            // Remove stays hidden while bytes are flowing.
            txtRemoveBook.setVisibility(View.INVISIBLE);
        } else if (callBackSource == CallBackSource.UPDATE_BOOK) {
            // UPDATE_BOOK progress only hides Back and shows the extracting text, so Back cannot
            // leave the screen during the update.
            Timber.i("UPDATING PLZ PLZ");
            btnBack.setVisibility(View.INVISIBLE);
            txtExtracting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the contents of version.txt in the book folder with a newline after every line. It
     * returns "" when the file is missing or unreadable, and callers trim the result.
     */
    private String readVersionfromBook() {
        File bookFolder = new File(
                PageWerkzApp.getContentsDir() + book_dir);

        File versionFile = new File(bookFolder, "version.txt");
        // Read text from file
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(versionFile));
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
        Timber.i("CHECK L" + text.length());
        Timber.i("CHECK S" + text.toString().length());
        Timber.i("CHECK R" + text.toString().trim().length());
        return text.toString();
    }

    /**
     * Writes the book into the current user's settings database, one row per entry of the Classes
     * array, replacing any row that conflicts with a constraint of the books table. Example: two
     * classes give two rows that differ only in ClassName, idClass and possibly endDate. An empty
     * array writes nothing. A missing JSON key stops the loop, but rows already written stay. The
     * database is closed in finally, and the local caches are cleared afterwards either way.
     */
    private void saveBook() {
        SQLiteDatabase db = null;
        try {

            Timber.e("INIT BOOK SAVECHECKING");
            Timber.i("MY BOOK" + myBook.toString());
            String idBook = myBook.getString("idBook");
            String strBookName = myBook.getString("Book");
            String strVersion;
            // A picked version is recorded instead of the catalogue version.
            if (!bookSpecificVersion.equalsIgnoreCase(""))
                strVersion = bookSpecificVersion;
            else
                strVersion = myBook.getString("Version");
            String strUrl = myBook.getString("Url");
            String strColor = myBook.getString("Color");
            String strImg = myBook.getString("ImageUrl");
            String strThumbnail = myBook.getString("Thumbnail");
            String strNumPages = myBook.getString("NumPages");
            String strVisibality = myBook.getString("Visibality");
            String strMD5 = myBook.getString("MD5");
            // Fixed values are used for Width "150", UpdateAvailable "0", isUpdate "0" and
            // isSample "false". The saved row is therefore marked as no sample and no pending
            // update.
            String strWidth = "150";
            String strReleaseDate = myBook.getString("ReleaseDate");
            String updateAvailable = "0";
            String strSize = myBook.getString("Size");
            String strDesc = myBook.getString("Description");
            String strVersionReleaseDate = myBook.getString("VersionReleaseDate");
            String isUpdate = "0";
            String isSample = "false";

            String OnlineRequired = myBook.getString("OnlineRequired");
            String MobileSupport = myBook.getString("MobileSupport");
            int ReadingMode = myBook.getInt("ReadingMode");
            int FullscreenMode = myBook.getInt("FullscreenMode");
            String strClass = myBook.getString("Classes");
            String strShortCode = myBook.getString("ShortCode");


            String DB_PATH = PageWerkzApp.getSyncDir() + "settings/" + PageWerkzApp.getUserID() + ".db";
            Timber.e("TipTap");
            Timber.e("DB Path" + DB_PATH + "***");
            db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);


            JSONArray jsonArray = new JSONArray(strClass);
            for (int i = 0; i < jsonArray.length(); i++) {
                ContentValues contentValues = new ContentValues();

                contentValues.put("idBook", idBook);
                contentValues.put("Book", strBookName);
                contentValues.put("Version", strVersion);
                contentValues.put("Url", strUrl);
                contentValues.put("Color", strColor);
                contentValues.put("ImageUrl", strImg);
                contentValues.put("Thumbnail", strThumbnail);
                contentValues.put("NumPages", strNumPages);
                contentValues.put("Visibality", strVisibality);
                contentValues.put("MD5", strMD5);
                contentValues.put("Width", strWidth);
                contentValues.put("ReleaseDate", strReleaseDate);
                contentValues.put("UpdateAvailable", updateAvailable);
                contentValues.put("size", strSize);
                contentValues.put("Description", strDesc);
                contentValues.put("VersionReleaseDate", strVersionReleaseDate);
                contentValues.put("isUpdate", isUpdate);
                contentValues.put("isSample", isSample);
                contentValues.put("OnlineRequired", OnlineRequired);
                contentValues.put("MobileSupport", MobileSupport);
                contentValues.put("ReadingMode", String.valueOf(ReadingMode));
                contentValues.put("FullscreenMode", FullscreenMode);
                contentValues.put("ShortCode", strShortCode);
                String strClassName = jsonArray.getJSONObject(i).getString("name");
                String idClass = jsonArray.getJSONObject(i).getString("idClass");

                // An Expiry field on the book takes the place of each class's own endDate.
                if(myBook.has("Expiry")) {
                    contentValues.put("endDate", myBook.getString("Expiry"));
                }else
                    contentValues.put("endDate", jsonArray.getJSONObject(i).getString("endDate"));

                contentValues.put("ClassName", strClassName);
                contentValues.put("idClass", idClass);

                db.insertWithOnConflict("books", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                Timber.e("BOOK INSERTED");
            }
        } catch (JSONException e) {
            e.printStackTrace();

        } finally {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }
        // Runs even when saving failed.
        removeBookinLocalCache();
    }

    /**
     * Drops entries with this bookID from PageWerkzApp.newBooks and updateBooks, then notifies the
     * reading room's new-books adapter if it exists. updateBooks is scanned only when newBooks is
     * non-null. Any exception is logged, and the adapter is still notified.
     */
    private void removeBookinLocalCache() {
        try {
            if (PageWerkzApp.newBooks != null) {
                for (int i = 0; i < PageWerkzApp.newBooks.length(); i++) {
                    if (PageWerkzApp.newBooks.getJSONObject(i).getString("idBook").equalsIgnoreCase(bookID)) {
                        PageWerkzApp.newBooks.remove(i);
                    }
                }
                Timber.i("REMOVED BOOKS" + PageWerkzApp.newBooks.toString());
                for (int i = 0; i < PageWerkzApp.updateBooks.length(); i++) {
                    if (PageWerkzApp.updateBooks.getJSONObject(i).getString("idBook").equalsIgnoreCase(bookID)) {
                        PageWerkzApp.updateBooks.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(ReadingRoomFragment.newBooksAdapter!=null)
            ReadingRoomFragment.newBooksAdapter.notifyDataSetChanged();




    }

    /**
     * Fetches the current archive for bookId with a 60 second timeout. The request carries the
     * username, token and API key from PageWerkzApp as headers, plus the device user agent both as
     * a header and as the client's agent. The response body is written to a file, unpacked on a
     * background thread, and the result is reported to callBack on the UI thread.
     */
    public void downloadBook(String bookId, final int position, final CallBackAPI callBack) {
        String strUrl = PageWerkzApp.getUrlBook(bookId);

        downloadclient = new AsyncHttpClient();
        downloadclient.setTimeout(60 * 1000);
        final RequestParams params = new RequestParams();

        String username = PageWerkzApp.getUsername();
        String token = PageWerkzApp.getToken();
        String apiKey = PageWerkzApp.getApiKey();

        Timber.d("USERNAME " + username, strUrl);
        Header[] headers = new Header[]{new BasicHeader("USERNAME", username),
                new BasicHeader("PASSWORD", token),
                new BasicHeader("APIKEY", apiKey)
                , new BasicHeader("x-user-agent", DeviceInfo.getUserAgent())
        };

        downloadclient.setUserAgent(DeviceInfo.getUserAgent());

        try {
            downloadclient.get(this, strUrl, headers, params, new FileAsyncHttpResponseHandler(PageWerkzApp.getAppContext()) {

                @Override
                public void onStart() {
                    callBack.onStart("Start", CallBackSource.DOWNLOAD_BOOK);
                    Timber.i("Download BookStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Timber.i("Download BookSuccess");
                    String dirPath = PageWerkzApp.getAppFilesDir();

                    File dir = new File(dirPath);
                    Timber.i("DIR" + dir.toString());
                    // Extraction runs only when the app files directory exists, and it runs off
                    // the UI thread through AsyncTask.execute.
                    if (dir.exists()) AsyncTask.execute(() -> {
                        try {

                            String bookDir = PageWerkzApp.getContentsDir() + book_dir;
                            File bookFile = new File(bookDir);
                            // The old book folder is deleted only at this point, after the new
                            // archive has arrived, so a failed transfer leaves the installed copy
                            // untouched.
                            if (bookFile.exists()) {
                                PageWerkzApp.recursiveDelete(bookFile);
                            }

                            boolean success = Utality.extract(file, dir);
                            Timber.i("DownloadExtract Success");


                            // The downloaded archive file is removed once unpacking ends, whether
                            // or not extraction succeeded.
                            file.getCanonicalFile().delete();
                            Timber.i("DownloadDeleted cache file");
                            Timber.e("BBBBBB SUCCESSFUUULLL");

                            // When getCarrotZFlag returns the string "true", the download is also
                            // recorded through PageWerkzApp.insertBookDownload.
                            if (PageWerkzApp.getCarrotZFlag().equals("true"))
                                PageWerkzApp.insertBookDownload(bookId);

                            // Any exception in this block is reported as "false", which makes
                            // onSuccess delete the book folder.
                            runOnUiThread(() -> callBack.onSuccess(success + "", CallBackSource.DOWNLOAD_BOOK));
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> callBack.onSuccess("false", CallBackSource.DOWNLOAD_BOOK));
                        }
                    });

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    callBack.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_BOOK);
                }

                @Override
                public void onCancel() {
                    // Restores the label that showed when the download began. Any label other than
                    // Update Now or Download becomes Redownload. Read reappears in every case
                    // except Download.
                    if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);
                        btnReadBook.setVisibility(View.VISIBLE);
                    } else if(btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                        btnDownload.setText(getResources().getString(R.string.str_cap_download));
                        btnDownload.setBackgroundResource(R.drawable.download_selector);
                    }                            else {
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                        btnReadBook.setVisibility(View.VISIBLE);
                    }
                    btnDownload.setVisibility(View.VISIBLE);
                    if (bookSource.exists())
                    {Timber.d("TESTING SOURCE");
                        txtRemoveBook.setVisibility(View.VISIBLE);}
                    // Clears the picked version, so the next plain download uses the current one.
                    bookSpecificVersion = "";
                    super.onCancel();
                }

                @Override
                public void onRetry(int retryNo) {
                    super.onRetry(retryNo);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // The free-space check runs on every progress report. If it fails, the "999"
                    // code shows the out-of-space message and setCancel stops the transfer.
                    if (Utality.checkEnoughSpace(totalSize))
                        callBack.onProgress(bytesWritten, totalSize, Integer.toString(position), CallBackSource.DOWNLOAD_BOOK);
                    else  {
                        callBack.onFailure("999", CallBackSource.DOWNLOAD_BOOK);
                        setCancel();
                    }
                }

                @Override
                public void onFinish() {
                    Timber.i("Download BookFinish");
                }
            });
        } catch (Exception e) {

            Timber.i("Error" + e.getMessage());
        }
    }

    /**
     * Same flow as the overload above, except that the URL from getUrlBookWithVersion names the
     * requested version.
     */
    public void downloadBook(String bookId, final int position, String version, final CallBackAPI callBack) {
        String strUrl = PageWerkzApp.getUrlBookWithVersion(bookId, version);

        downloadclient = new AsyncHttpClient();
        downloadclient.setTimeout(60 * 1000);
        final RequestParams params = new RequestParams();

        String username = PageWerkzApp.getUsername();
        String token = PageWerkzApp.getToken();
        String apiKey = PageWerkzApp.getApiKey();

        Timber.d("USERNAME " + username, strUrl);
        Header[] headers = new Header[]{new BasicHeader("USERNAME", username),
                new BasicHeader("PASSWORD", token),
                new BasicHeader("APIKEY", apiKey)
                , new BasicHeader("x-user-agent", DeviceInfo.getUserAgent())
        };

        downloadclient.setUserAgent(DeviceInfo.getUserAgent());

        try {
            downloadclient.get(this, strUrl, headers, params, new FileAsyncHttpResponseHandler(PageWerkzApp.getAppContext()) {

                @Override
                public void onStart() {
                    callBack.onStart("Start", CallBackSource.DOWNLOAD_BOOK);
                    Timber.i("Download BookStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Timber.i("Download BookSuccess");
                    String dirPath = PageWerkzApp.getAppFilesDir();

                    File dir = new File(dirPath);
                    Timber.i("DIR" + dir.toString());
                    if (dir.exists()) AsyncTask.execute(() -> {
                        try {

                            String bookDir = PageWerkzApp.getContentsDir() + book_dir;
                            File bookFile = new File(bookDir);
                            if (bookFile.exists()) {
                                PageWerkzApp.recursiveDelete(bookFile);
                            }

                            // The archive is unpacked into the app files directory, and the flag
                            // reaches onSuccess as "true" or "false".
                            boolean success = Utality.extract(file, dir);
                            Timber.i("DownloadExtract Success");


                            file.getCanonicalFile().delete();
                            Timber.i("DownloadDeleted cache file");
                            Timber.e("BBBBBB SUCCESSFUUULLL");

                            if (PageWerkzApp.getCarrotZFlag().equals("true"))
                                PageWerkzApp.insertBookDownload(bookId);


                            runOnUiThread(() -> callBack.onSuccess(success + "", CallBackSource.DOWNLOAD_BOOK));
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(() -> callBack.onSuccess("false", CallBackSource.DOWNLOAD_BOOK));
                        }
                    });

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    callBack.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_BOOK);
                }

                @Override
                public void onCancel() {
                    if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);
                        btnReadBook.setVisibility(View.VISIBLE);
                    } else if(btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                        btnDownload.setText(getResources().getString(R.string.str_cap_download));
                        btnDownload.setBackgroundResource(R.drawable.download_selector);
                    }                             else {
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                        btnReadBook.setVisibility(View.VISIBLE);
                    }
                    btnDownload.setVisibility(View.VISIBLE);

                    if(bookSource.exists())
                    {Timber.d("TESTING SOURCE");
                    txtRemoveBook.setVisibility(View.VISIBLE);}
                    super.onCancel();
                }

                @Override
                public void onRetry(int retryNo) {
                    super.onRetry(retryNo);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Same free-space check as in the other overload.
                    if (Utality.checkEnoughSpace(totalSize))
                        callBack.onProgress(bytesWritten, totalSize, Integer.toString(position), CallBackSource.DOWNLOAD_BOOK);
                    else {
                        callBack.onFailure("999", CallBackSource.DOWNLOAD_BOOK);
                        setCancel();
                    }
                }

                @Override
                public void onFinish() {
                    Timber.i("Download BookFinish");
                }
            });
        } catch (Exception e) {

            Timber.i("Error" + e.getMessage());
        }
    }

    /**
     * The back key does nothing while downFlag is set, so a running download has to be cancelled
     * first. Otherwise the activity finishes and refreshes the book store list when isUpdate is
     * null, or the reading room list otherwise.
     */
    @Override
    public void onBackPressed() {
        Timber.e("DOWNLOAD FLAG" + downFlag);
        if (!downFlag) {
            finish();
            if (isUpdate == null)
                BookStoreActivity.setAdapter();
                else
            ReadingRoomFragment.setAdapter();
            super.onBackPressed();
        }
    }

    /**
     * Opens this screen with a shared-element transition from the tapped thumbnail. position is
     * sent as a decimal string. No isUpdate extra is added, so initUI reads the flags as booleans
     * and Back refreshes the book store.
     */
    public static void launch(Activity activity, int position, View bookThumbnail, String strBook) {
        Intent intent = new Intent(activity, MyDetailActivity.class);

        intent.putExtra("BOOK JSON OBJECT", strBook);
        intent.putExtra("position", position + "");
        activity.startActivity(
                intent, ActivityOptions.makeSceneTransitionAnimation(
                        activity, bookThumbnail, activity.getString(R.string.str_app_name)).toBundle());
    }

    /**
     * Same as the other launch, but it also sends isUpdate; passing "1" selects the update
     * handling in initUI.
     */
    public static void launch(Activity activity, int position, View bookThumbnail, String strBook, String isUpdate) {
        Intent intent = new Intent(activity, MyDetailActivity.class);

        intent.putExtra("BOOK JSON OBJECT", strBook);
        intent.putExtra("position", position + "");
        intent.putExtra("isUpdate",isUpdate);
        activity.startActivity(
                intent, ActivityOptions.makeSceneTransitionAnimation(
                        activity, bookThumbnail, activity.getString(R.string.str_app_name)).toBundle());
    }

    /**
     * Public entry point for a chosen version. The version is kept in bookSpecificVersion for
     * saveBook and the version file, and the normal download path then starts with it, which picks
     * the versioned overload. A short toast shows the version.
     */
    public void onSpecificVersionDownload(String version) {
        Toast.makeText(myDetailActivity, "VERSION >>> " + version, Toast.LENGTH_SHORT).show();
        bookSpecificVersion = version;
        doDownloadBook(version);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        playView(isConnected);
    }

    /**
     * A new receiver replaces this one in each onResume, and onPause unregisters whichever was
     * registered last, so the two calls must stay paired.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    @Override
    public void onResume() {
        super.onResume();
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Acts only while a download is running. Reconnecting keeps the panel up. Losing the
     * connection cancels all requests and restores the download button to its label's resting
     * state. It also clears the progress display and shows a download-unsuccessful snackbar.
     */
    private void playView(boolean connected) {
        if (downFlag) {
            if (connected) {
                downloadPanel.setVisibility(View.VISIBLE);
                btnDownload.setVisibility(View.INVISIBLE);
                btnBack.setText(getString(R.string.str_cancel));
                downFlag = true;
            } else {
                downFlag = false;
                downloadclient.cancelAllRequests(true);
                btnDownload.setEnabled(true);
                Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
                if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                    btnDownload.setText(getResources().getString(R.string.str_update_now));
                    btnDownload.setBackgroundResource(R.drawable.update_selector);
                    btnReadBook.setVisibility(View.VISIBLE);
                } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                    btnDownload.setText(getResources().getString(R.string.str_cap_download));
                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                } else {
                    btnDownload.setText(getResources().getString(R.string.str_redownload));
                    btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                    btnReadBook.setVisibility(View.VISIBLE);
                }

                btnDownload.setVisibility(View.VISIBLE);
                downloadPanel.setVisibility(View.INVISIBLE);
                btnBack.setText(getResources().getString(R.string.str_back));
                txtExtractFail.setVisibility(View.INVISIBLE);
                txtPercent.setText("");
                txtBookProgress.setText("");
                pDownload.setProgress(0);
                Snackbar snackbar = Snackbar.make(mydetail, getString(R.string.str_download_unsuccessful), Snackbar.LENGTH_LONG);
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(Color.parseColor("#f12923"));
                TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            }
        }
    }

    /**
     * Shows the message at the top, full width, on a fixed background. The cast to
     * FrameLayout.LayoutParams holds only while Snackbar attaches to a FrameLayout parent, such as
     * the window's content view, and not to a CoordinatorLayout.
     */
    public void showSnack(String message) {
        Snackbar mSnackbar = Snackbar.make(mydetail, message,
                Snackbar.LENGTH_LONG);

        View mView = mSnackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mView.setBackgroundColor(Color.parseColor("#fe003c"));
        mView.setLayoutParams(params);
        mSnackbar.show();
    }
}
