/*
 * Shows a book's table of contents in a WerkzWebView loaded from the BOOK_DIR extra, sets screen
 * orientation from the READING_MODE extra, and registers named bridge handlers that the page's
 * script calls. Most handlers read a value from PageWerkzApp and pass it back through the
 * callback, or "err" when it is empty. Others forward commands to the book activity that
 * PageWerkzApp holds. PageWerkzApp also keeps a reference to this activity and a running flag,
 * which onStart and onStop update. The selectPage handler reads that flag to finish this screen
 * before handing the chosen page to the book activity.
 */
package com.galnovel.pagewerkz.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.WerkzWebView;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.utils.Utality;

import java.util.List;

import timber.log.Timber;

/**
 * Back is disabled, so the close button is the only way this screen finishes itself; a selectPage
 * call can also finish it.
 */
public class TocActivity extends AppCompatActivity {

    /**
     * Holds the fling listener that is handed to the web view's GestureDetector in onCreate.
     */
    GestureDetector.OnGestureListener sgDetector;
    /**
     * Static so that code outside this activity can reach the contents view; it is replaced each
     * time onCreate runs.
     */
    public static WerkzWebView tocWebView;
    private String url;
    /**
     * Starts empty, but onCreate overwrites it with the READING_MODE extra before comparing it.
     */
    String readingTaypeVALUE="";
    private Button btnClose;
    private String bookName;
    /**
     * Static like tocWebView; it shows the BOOK_NAME extra as the page title.
     */
    public static TextView txtPageTitle;
    /**
     * True between onStart and onStop; it is copied into PageWerkzApp each time it changes.
     */
    static boolean isActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);
        tocWebView=findViewById(R.id.tocWebView);
        btnClose=findViewById(R.id.ibClose);
        txtPageTitle=findViewById(R.id.pageTitle);
        // Registered before the handlers, so PageWerkzApp.getTocActivity returns this instance
        // when selectPage runs.
        PageWerkzApp.setTocActivity(this);
        sgDetector = new TocActivity.CustomeGestureDetector();
        // The web view gets a detector built on CustomeGestureDetector, whose onFling never
        // consumes the event.
        tocWebView.setGestureDetector(new GestureDetector(sgDetector));
        Intent intent=getIntent();
        url=intent.getStringExtra("BOOK_DIR");
        bookName=intent.getStringExtra("BOOK_NAME");
        // READING_MODE must be present, because the comparisons below call equals on it: "1" locks
        // portrait, "2" locks landscape, and any other value follows the sensor.
        readingTaypeVALUE = intent.getStringExtra("READING_MODE");

        Timber.e("Book Url %s", url);
        if (readingTaypeVALUE.equals("1")) { //Portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (readingTaypeVALUE.equals("2")) { //Landscape
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else { //Auto Rotate
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Zoom is enabled with pinch gestures, but the on-screen zoom buttons are hidden.
        tocWebView.getSettings().setSupportZoom(true);
        tocWebView.getSettings().setBuiltInZoomControls(true);
        tocWebView.getSettings().setDisplayZoomControls(false);
        // Wide viewport plus overview mode makes a page wider than the screen load zoomed out to
        // fit its width.
        tocWebView.getSettings().setLoadWithOverviewMode(true);
        tocWebView.getSettings().setUseWideViewPort(true);
        // DOM storage, the database and JavaScript are enabled because the contents page talks to
        // the app through the handlers registered below.
        tocWebView.getSettings().setDomStorageEnabled(true);
        tocWebView.getSettings().setDatabaseEnabled(true);
        tocWebView.getSettings().setJavaScriptEnabled(true);

        // Script in a file page may not read other file URLs or reach any other origin.
        tocWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        tocWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //Setting the text zoom of the page
        tocWebView.getSettings().setTextZoom(100);
        //Enable plugins
        tocWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        tocWebView.loadUrl(url);
        Timber.e("Book Name"+bookName);
        txtPageTitle.setText(bookName);
        // Closing only finishes this activity; the book activity underneath keeps its state.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();


            }
        });
        // The page sends a page key. If this screen is still marked running it is finished first.
        // The key and the selected book's directory are then resolved to a row id, which is given
        // to the book activity.
        tocWebView.registerHandler("selectPage", (data, function) -> {
            Timber.d("SELECT Page %s", data.toString());
            TocActivity tocActivity=PageWerkzApp.getTocActivity();
            boolean tocActivityRunning=PageWerkzApp.getTocActivityRunning();
            if(tocActivityRunning){
                Timber.e("Running or not %s",tocActivityRunning);
                tocActivity.finish();
            }
            String page=data.toString().trim();
            Timber.i("Page"+page);
            String selectedPagefromTOC = PageWerkzApp.getSelectedPageForTOC(page,PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID()));
            Timber.i("ROW ID IS"+selectedPagefromTOC);
            PageWerkzApp.getBookActivity().setSelectedPage(selectedPagefromTOC);
        });
        // Each getter below follows one pattern: a non-empty value goes back unchanged and an
        // empty value becomes "err". An empty string never reaches the page through these
        // handlers.
        tocWebView.registerHandler("getDeviceID", (data, function) -> {
            String response =PageWerkzApp.getDeviceID();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getUserID", (data, function) -> {
            String response =PageWerkzApp.getUserID();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                // Unlike the others, an empty user id is reported with its own message instead of
                // "err".
                function.callback("UserID Error");
            }
        });
        tocWebView.registerHandler("getUsername", (data, function) -> {
            String response =PageWerkzApp.getUsername();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getToken", (data, function) -> {
            String response =PageWerkzApp.getToken();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        // The API key goes back unchecked, so an empty key reaches the page as an empty string.
        tocWebView.registerHandler("getKey", (data, function) -> {
            String response =PageWerkzApp.getApiKey();
            function.callback(response);
        });
        // The stored flag becomes "1" only when it equals "true" exactly; any other value, such as
        // "TRUE", gives "0".
        tocWebView.registerHandler("isEnableSoundingBoard", (data, function) -> {
            String soundFlag=PageWerkzApp.getSoundingFlag();
            String flag;
            if(soundFlag.equals("true")){
                flag="1";
            }else {
                flag="0";
            }
            if(!flag.isEmpty()){
                function.callback(flag);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getServerTime", (data, function) -> {
            String response =PageWerkzApp.getTimeDifference();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });

        tocWebView.registerHandler("getBookID", (data, function) -> {
            String response =PageWerkzApp.getSelectedBookID();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });

        tocWebView.registerHandler("getDirection", (data, function) -> {
            String response =PageWerkzApp.getDirection();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getSelectedPageID", (data, function) -> {
            Timber.d("getSelectedPageID : %s", data.toString());
            String response =PageWerkzApp.getSelectedPageID();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getPreviousPageID", (data, function) -> {
            String response =PageWerkzApp.getPreviousPageID();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        // Only null is mapped to "err" here, so an empty selected user id is passed back as an
        // empty string.
        tocWebView.registerHandler("getSelectedUserID", (data, function) -> {
            String response =PageWerkzApp.getSelectedUserID();
            if(response!=null){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getSelectedActivity", (data, function) -> {
            String response =PageWerkzApp.getSelectedActivity();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getDocumentDirectory", (data, function) -> {
            String response =PageWerkzApp.getDataDirectory();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getSyncDirectory", (data, function) -> {
            String response =PageWerkzApp.getSyncDir();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getContentsDirectory", (data, function) -> {
            String response =PageWerkzApp.getContentsDir();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getApiBaseUrl", (data, function) -> {
            String response =PageWerkzApp.getApiBaseUrl();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        tocWebView.registerHandler("getAppVersion", (data, function) -> {
            String response =PageWerkzApp.getAppVersion();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        // The trimmed message tells PageWerkzApp which book data to reset; nothing is sent back.
        tocWebView.registerHandler("clearBookData", (data, function) -> {
            PageWerkzApp.ResetBookData(data.toString().trim());
        });
        tocWebView.registerHandler("closeBrowser", (data, function) -> {
            PageWerkzApp.getBookActivity().closeSecondWebview();
        });
        // The raw message, untrimmed, is passed to the book activity's page refresh.
        tocWebView.registerHandler("reloadBrowser", (data, function) -> {
            PageWerkzApp.getBookActivity().refreshPage(data.toString());

        });
        tocWebView.registerHandler("getUserType", (data, function) -> {
            String response =PageWerkzApp.getUserType();
            if(!response.isEmpty()){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        // Same steps as the earlier selectPage handler: finish this screen if running, resolve the
        // page key to a row id, then select that page in the book activity.
        tocWebView.registerHandler("selectPage", (data, function) -> {
            Timber.d("SELECT Page %s", data.toString());
            TocActivity tocActivity=PageWerkzApp.getTocActivity();
            boolean tocActivityRunning=PageWerkzApp.getTocActivityRunning();
            if(tocActivityRunning){
                Timber.e("Running or not %s",tocActivityRunning);
                tocActivity.finish();
            }
            String page=data.toString().trim();
            Timber.i("Page"+page);
            String selectedPagefromTOC = PageWerkzApp.getSelectedPageForTOC(page,PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID()));
            Timber.i("ROW ID IS"+selectedPagefromTOC);
            PageWerkzApp.getBookActivity().setSelectedPage(selectedPagefromTOC);
        });
        // Both mark handlers ignore the message and only ask the book activity to compute its
        // marks.
        tocWebView.registerHandler("writeBasemark", (data, function) -> {
            PageWerkzApp.getBookActivity().calculateBaseMark();
        });
        tocWebView.registerHandler("writeScoremark", (data, function) -> {
            PageWerkzApp.getBookActivity().calculateScoreMark();
        });
        tocWebView.registerHandler("getClassID", (data, function) -> {
            // ISCLASSARRAY 0 means a single class from BookActivity.idClass. Any other value
            // builds the list of class ids for the selected book. For example, two ids give an
            // array of length two, and Utality.getCSV joins them into one string. An empty list
            // gives "err".
            if (BookActivity.ISCLASSARRAY == 0)
            {
                String getClass =BookActivity.idClass;
                if (getClass != null)
                {
                    Timber.d("SINGLE CLASS " + getClass);
                    function.callback(getClass);
                }
                else
                {
                    function.callback("err");
                }
            }
            else
            {
                List<String> getMyClass =PageWerkzApp.getClass(PageWerkzApp.getSelectedBookID());
                // The list is copied into an array because Utality.getCSV takes a String array.
                String[] CLASSIDS = getMyClass.toArray(new String[getMyClass.size()]);
                if (CLASSIDS.length > 0)
                {
                    Timber.d("MULTIPLE CLASS " + Utality.getCSV(CLASSIDS));
                    function.callback(Utality.getCSV(CLASSIDS));
                }
                else
                {
                    function.callback("err");
                }
            }
        });
        // Returns the selected user id only for a live book, when isLiveBook is exactly "true" and
        // the user type is "4". In every other case the page gets an empty string, not "err".
        tocWebView.registerHandler("liveBookUserID", (data, function) -> {
            if (BookActivity.isLiveBook != null)
            {
                if (BookActivity.isLiveBook.equals("true") && PageWerkzApp.getUserType().equals("4"))
                {
                    String userid =PageWerkzApp.getSelectedUserID();
                    if(!userid.isEmpty()) {
                        function.callback(userid);
                    } else {
                        function.callback("");
                    }
                }
                else
                {
                    function.callback("");
                }
            }
            else
            {
                function.callback("");
            }
        });
        // Uses the same test as liveBookUserID, and answers with the text "true" or "false".
        tocWebView.registerHandler("isLiveBookView", (data, function) -> {
            if (BookActivity.isLiveBook != null)
            {
                if (BookActivity.isLiveBook.equals("true") && PageWerkzApp.getUserType().equals("4"))
                {
                    function.callback("true");
                }
                else
                {
                    function.callback("false");
                }
            }
            else
            {
                function.callback("false");
            }
        });
        tocWebView.registerHandler("checkOnline", (data, function) -> {
            // Passes the book activity's stored online status through as is. Only a null status is
            // reported as an error.
            if (BookActivity.checkOnline != null)
            {
                String onlineStatus= BookActivity.checkOnline;
                function.callback(onlineStatus);
            }
            else
            {
                function.callback("checkOnline Error");
            }
        });
        // These handlers ignore their message and callback; each forwards a single UI command to
        // the book activity.
        tocWebView.registerHandler("fullscreencloseButton", (data, function) -> {
            Timber.d("fullscreencloseButton %s", data.toString());
            PageWerkzApp.getBookActivity().closeBook();
        });
        tocWebView.registerHandler("navigationButton", (data, function) -> {
            PageWerkzApp.getBookActivity().showTableOfContent();
        });
        tocWebView.registerHandler("openSoundingBoard", (data, function) -> {
            PageWerkzApp.getBookActivity().openSoundingBoard();
        });
        tocWebView.registerHandler("closeSoundingBoard", (data, function) -> {
            PageWerkzApp.getBookActivity().closeSoundingBoard();
        });
        tocWebView.registerHandler("getSearchKeywords", (data, function) -> {
            String response =PageWerkzApp.getSearchKeywords();
            if(!response.isEmpty()) {
                Timber.i("Search Word " + response);
                function.callback(response);
            } else{
                function.callback("err");
            }
        });

        // The message must hold at least one comma, because keys[1] is read. Text before the first
        // comma is split on colons into page ids; text after it is the second argument. For
        // example, "p1:p2,x" gives pages ["p1","p2"] and "x".
        tocWebView.registerHandler("isAssignOpening", (data, function) -> {
            Timber.d("HAH : isAssignOpening %s", data.toString());
            String PARSER = ",";
            String SECPARSER = ":";
            String MESSAGE = data.toString();
            String keys[] = MESSAGE.split(PARSER);
            Timber.i("HAH " + keys[0] + "XXXX " + keys[1]);
            String pages[] = keys[0].split(SECPARSER);
            Timber.i("HAH " + pages.length);
            String response=PageWerkzApp.checkAssignOpening(pages,keys[1]);
            Timber.i("HAH " + response);
            // A reply equal to the text "null", in any letter case, is sent to the page as "err".
            if(!response.equalsIgnoreCase("null")){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });

        tocWebView.registerHandler("isHighLight", (data, function) -> {
            String response = PageWerkzApp.getPrefHighLight();
            // Only null becomes "err"; an empty highlight preference is passed back unchanged.
            if(response!=null){
                function.callback(response);
            }else {
                function.callback("err");
            }
        });
        // The contents page calls this once loaded, and the book activity then makes its web view
        // visible.
        tocWebView.registerHandler("finishLoading", (data, function) -> {

            PageWerkzApp.getBookActivity().visibleWebView();

        });
    }
    /**
     * Marks the screen as running, so a selectPage call knows it must finish this activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The activity is about to become visible.
        isActive = true;
        PageWerkzApp.setTocActivityRunning(isActive);
    }
    /**
     * Clears the running flag once the screen is no longer visible. After that, selectPage skips
     * finish and only changes the page.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The activity is no longer visible (it is now "stopped")
        isActive = false;
        PageWerkzApp.setTocActivityRunning(isActive);
    }

    /**
     * Touches that reach the activity itself are forwarded to the contents web view, and its
     * result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return tocWebView.onTouchEvent(event);
    }

    /**
     * Only onFling is overridden. Returning false leaves every fling unconsumed, including a fling
     * that starts with one finger and ends with several.
     */
    public class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v1) {

            if (e1 != null && e2 != null && e1.getPointerCount() <= 1 && e2.getPointerCount() > 1) {
                // multi-finger fling is not handled
            }
            return false;
        }

    }
    /**
     * Overriding without calling super makes the back key do nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // Back button is disabled here
    }

}
