/*
 * Hosts a full-screen WebView or PDF viewer whose content is picked by SecondWebViewViewModel.
 * onCreate hands the intent's URL to the view model, and the pdfPathResult, urlResult and
 * showButtonGroup LiveData decide which view is visible and whether the button group shows. Page
 * JavaScript reaches the app through WVJB bridge handlers registered on wv_second. The open, close
 * and executeSql handlers form a small SQLite layer whose connections live in the companion-level
 * dbmap, keyed by name, so open must come before executeSql or close for the same name. Dragging
 * the button group slides the root layout sideways, and small offsets snap back.
 */
package com.galnovel.pagewerkz.ui.secondwebview

import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.snackbar.Snackbar
import com.gzsll.jsbridge.WVJBWebView
import com.galnovel.library.PageWerkzApp
import com.galnovel.library.WerkzWebView
import com.galnovel.pagewerkz.R
import com.galnovel.pagewerkz.activity.SubmissionActivity
import com.galnovel.pagewerkz.utils.Utality
import dagger.android.support.DaggerAppCompatActivity
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.URLDecoder
import java.util.Arrays
import java.util.HashMap
import kotlin.text.Charsets
import kotlinx.android.synthetic.main.activity_second_web_view.*
import org.apache.commons.text.StringEscapeUtils
import org.apache.cordova.engine.SystemWebChromeClient
import org.apache.cordova.engine.SystemWebViewEngine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class SecondWebViewActivity : DaggerAppCompatActivity(), View.OnTouchListener {
    /**
     * Loading dialog shown by PWWebChromeClient while progress is below 100, and dismissed by
     * closeWebView before finishing.
     */
    var prDialog: ProgressDialog? = null

    /**
     * Empty listener whose default callbacks all return false; it must be assigned before
     * prepareWebViewSetting builds the WebView's GestureDetector from it.
     */
    var cgDetector: GestureDetector.SimpleOnGestureListener? = null
    /**
     * Distance between the finger's raw position and the root layout's position, captured on
     * ACTION_DOWN so the layout keeps that offset while it is dragged.
     */
    private var _xDelta: Int = 0
    private var _yDelta: Int = 0

    private var startX: Int = 0
    private var startY: Int = 0
    /**
     * Drag floor in dp: a move that would put the root layout left of DptoPX(MinX) sets it to
     * DptoPX(0) instead.
     */
    private val MinX = 80
    private val MaxX = 400
    private val Threshold = 50
    private lateinit var vm: SecondWebViewViewModel
    /**
     * Reading mode passed under KEY_READING_MODE; onCreate reads it and logs it.
     */
    var readingMod: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Window features have to be requested before setContentView, so this call and the
        // fullscreen flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_second_web_view)
        vm = ViewModelProviders.of(this).get(SecondWebViewViewModel::class.java)
        prDialog = ProgressDialog(this, R.style.MyAlertDialogStyle)

        if (intent != null) {
            // The launching intent must carry extras; without them the !! throws and the activity
            // fails to start.
            val extras: Bundle = intent.extras!!
            val portalUrl: String? = extras.getString(KEY_URL)
            // Defaults to 0 when the extra is absent, and is passed unchanged to the view model
            // together with the URL.
            val showHide: Int = intent.getIntExtra(KEY_SHOW_HIDE, 0)

            readingMod = intent.extras!!.getString(KEY_READING_MODE)
            Timber.d("Reading Mode : %s", readingMod)

            cgDetector = GestureDetector.SimpleOnGestureListener()

            // Settings and the gesture detector are applied before the view model is asked to
            // load, so the first page already gets them.
            prepareWebViewSetting()

            if (portalUrl != null) {
                // The actual load happens in the observers below. LiveData delivers to an observer
                // only once the activity is started, which is after the bridge handlers have been
                // registered.
                vm.loadWebView(portalUrl, showHide)

            } else {
                Snackbar.make(
                    cl_root_layout, "Something went wrong to previous page",
                    Snackbar.LENGTH_LONG
                ).show()
            }
            catchEvent()
            attachJSBridge()
        }

        // Observe data
        vm.pdfPathResult.observe(this, Observer {
            showPdf(it)
        })

        vm.urlResult.observe(this, Observer {
            showWebView(it)
        })
        // True shows the button group; false takes it out of the layout with GONE.
        vm.showButtonGroup.observe(this, Observer {
            if (it) {
                rl_button_group.visibility = View.VISIBLE
            } else {
                rl_button_group.visibility = View.GONE
            }

        })
    }

    // Loads the url with its leading non-word characters replaced by the app files directory.
    private fun showTools(url: String?) {
        findViewById<PDFView>(R.id.pdfView).visibility = View.GONE
        wv_second.visibility = View.VISIBLE

        val newUrl = url!!.replace("^\\W+".toRegex(),"file://${PageWerkzApp.getAppFilesDir()}${File.separator}")
        Timber.d("new url is %s",newUrl)
        wv_second.loadUrl(newUrl)
    }

    private fun showWebView(url: String?) {

        // Each show method hides the other viewer, so after any call only one of the PDF view and
        // the WebView is visible.
        findViewById<PDFView>(R.id.pdfView).visibility = View.GONE
        wv_second.visibility = View.VISIBLE
        wv_second.loadUrl(url)
    }

    private fun showPdf(url: String) {

        wv_second.visibility = View.GONE
        findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE
        findViewById<PDFView>(R.id.pdfView).fromUri(Uri.parse(url))
            .onLoad(PdfLoadCompleteListener)
            .onError(PdfErrorListener)
            .load()
    }

    private fun prepareWebViewSetting() {
        wv_second.settings.setSupportZoom(true)
        wv_second.settings.builtInZoomControls = true
        wv_second.settings.displayZoomControls = false
        wv_second.settings.loadWithOverviewMode = true
        wv_second.settings.useWideViewPort = true
        wv_second.settings.domStorageEnabled = true
        wv_second.settings.databaseEnabled = true
        // A textZoom of 100 keeps page text at its authored size whatever the system font scale
        // is.
        wv_second.settings.textZoom = 100
        // JavaScript is enabled, but pages loaded from file URLs may not use it to read other
        // files or other origins.
        wv_second.settings.allowFileAccessFromFileURLs = false
        wv_second.settings.allowUniversalAccessFromFileURLs = false
        wv_second.settings.javaScriptEnabled = true

        wv_second.setGestureDetector(GestureDetector(this, cgDetector))
    }

    private fun attachJSBridge() {
        // Expects JSON {"dbPath": name}. The name goes to openDatabase, which replies through the
        // callback; a JSON error is only printed and the page gets no reply.
        wv_second.registerHandler("open", object : WVJBWebView.WVJBHandler {
            override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback) {
                Timber.d("HAH : %s", data.toString())
                var json: JSONObject

                try {
                    json = JSONObject(data.toString())
                    this@SecondWebViewActivity.openDatabase(json.getString("dbPath"), null, callback)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        )
        // Replies "Close Success" whether or not the database was open, because closeDatabase
        // ignores unknown names.
        wv_second.registerHandler("close", object : WVJBWebView.WVJBHandler {
            override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback) {
                Timber.d("HAH : %s", data.toString())

                var json: JSONObject
                try {
                    json = JSONObject(data.toString())
                    val dbName = json.getString("dbPath")
                    this@SecondWebViewActivity.closeDatabase(dbName)

                    callback.callback("Close Success")

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        // Expects JSON with dbPath and query. The query is cleaned up here and run by
        // executeSqlBatch, which replies with the result rows.
        wv_second.registerHandler("executeSql", object : WVJBWebView.WVJBHandler {
            override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback) {
                var json: JSONObject
                try {
                    json = JSONObject(data.toString())
                    Timber.d("HAH INPUT : %s", json.toString())

                    var newString = json.getString("query")

                    // Encode '+' so that URL decoding keeps it instead of turning it into a space.
                    newString = newString.trim({ it <= ' ' })
                    // Example: " a+b%20c " is trimmed to "a+b%20c", turned into "a%2Bb%20c" and
                    // decoded to "a+b c". unescapeJson then turns escapes such as \" into plain
                    // characters.
                    newString = newString.replace("\\+".toRegex(), "%2B")
                    newString = URLDecoder.decode(newString, "UTF-8")

                    Timber.d("HAH DECODED : %s", newString)

                    newString = StringEscapeUtils.unescapeJson(newString)
                    Timber.d("HAH UNESCAPED : %s", newString)

                    this@SecondWebViewActivity.executeSqlBatch(
                        json.getString("dbPath"),
                        newString,
                        callback
                    )

                } catch (e: Exception) {
                    // Any failure here, including a decode error, is only printed, and the page
                    // receives no reply.
                    e.printStackTrace()
                }
            }
        })
        wv_second.registerHandler("getDeviceID", GetDeviceIdHandler)
        wv_second.registerHandler("getUserID", GetUserIdHandler)
        wv_second.registerHandler("getUsername", GetUsernameHandler)
        wv_second.registerHandler("getToken", GetTokenHandler)
        wv_second.registerHandler("getKey", GetApiKeyHandler)
        wv_second.registerHandler("isEnableSoundingBoard", GetSoundingFlagHandler)
        wv_second.registerHandler("getServerTime", GetTimeDifferenceHandler)
        wv_second.registerHandler("getBookID", GetSelectedBookIdHandler)
        wv_second.registerHandler("getDirection", GetDirectionHandler)
        wv_second.registerHandler("getSelectedPageID", GetSelectedPageIdHandler)
        wv_second.registerHandler("getPreviousPageID", GetPreviousPageIdHandler)
        wv_second.registerHandler("getSelectedUserID", GetSelectedUserIdHandler)
        wv_second.registerHandler("getSelectedActivity", GetSelectedActivityHandler)
        wv_second.registerHandler("getDocumentDirectory", GetDataDirectoryHandler)
        wv_second.registerHandler("getSyncDirectory", GetSyncDirHandler)
        wv_second.registerHandler("getContentsDirectory", GetContentsDirHandler)
        wv_second.registerHandler("getApiBaseUrl", GetApiBaseUrlHandler)
        wv_second.registerHandler("getAppVersion", GetAppVersionHandler)
        // Data is "bookId,activityId", and both parts are read, so input without a comma throws at
        // parseData[1]. When online, SubmissionActivity opens with Book and ActivityID extras;
        // when offline, a toast appears instead. In both cases the page gets an empty reply.
        wv_second.registerHandler("submitActivity", object : WVJBWebView.WVJBHandler {
            override fun request(data: Any, callback: WVJBWebView.WVJBResponseCallback) {
                if (Utality.isNetworkAvailable()) {
                    Timber.i("Checking DATA" + data)
                    val parseData = data.toString().split(",")

                    val intent = Intent(
                        this@SecondWebViewActivity,
                        SubmissionActivity::class.java
                    )
                    Timber.e("BookID in Plugin %s", parseData.get(0))
                    Timber.e("ActivityID in Plugin %s", parseData.get(1))
                    intent.putExtra("Book", parseData.get(0))
                    intent.putExtra("ActivityID", parseData.get(1))
                    startActivity(intent)
                } else {
                    val parseData = data.toString().split(",")
                    val bookID = parseData.get(0)
                    val activityId = parseData.get(1)
                    val answerFileName = PageWerkzApp.getSyncDir() + bookID + File.separator + PageWerkzApp.getUserID() + File.separator + "userDB" + File.separator + "Answers_" + activityId + ".db"

                    Toast.makeText(
                        PageWerkzApp.getAppContext(),
                        "Please check your internet connection",
                        Toast.LENGTH_LONG
                    ).show()
                }
                callback.callback("");
            }

        })
        wv_second.registerHandler("openExternalBrowser", OpenExternalLinkHandler)
        wv_second.registerHandler("clearBookData", ResetBookDataHandler)
        // Finishes like closeWebView, but does not dismiss the loading dialog and does not reply
        // to the page.
        wv_second.registerHandler("closeBrowser", object : WVJBWebView.WVJBHandler {
            override fun request(data: Any?, callback: WVJBWebView.WVJBResponseCallback?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition()
                } else {
                    finish()

                }
            }
        })
        wv_second.registerHandler("reloadBrowser", RefreshPageHandler)
        wv_second.registerHandler("showDictionary", ShowDictionaryHandler(this))
        wv_second.registerHandler("getUserType", GetUserTypeHandler)
        wv_second.registerHandler("selectPage", SetSelectedPageHandler)
        wv_second.registerHandler("writeBasemark", CalculateBaseMarkHandler)
        wv_second.registerHandler("writeScoremark", CalculateScoreMarkHandler)
        wv_second.registerHandler("getClassID", GetClassIdHandler)
        wv_second.registerHandler("liveBookUserID", GetLiveBookUserIdHandler)
        wv_second.registerHandler("isLiveBookView", IsLiveBookViewHandler)
        wv_second.registerHandler("checkOnline", GetOnlineStatusHandler)
        wv_second.registerHandler("fullscreencloseButton", CloseBookHandler)
        wv_second.registerHandler("navigationButton", ShowTableOfContentHandler)
        wv_second.registerHandler("openSoundingBoard", OpenSoundingBoardHandler)
        wv_second.registerHandler("closeSoundingBoard", CloseSoundingBoardHandler)
        wv_second.registerHandler("getSearchKeywords", GetSearchKeywordsHandler)
        wv_second.registerHandler("isAssignOpening", CheckAssignOpeningHandler)
        wv_second.registerHandler("isHighLight", GetPrefHighLightHandler)

    }

    private fun catchEvent() {
        btn_close_wv.setOnClickListener {
            closeWebView()
        }
        // The listener is attached to the button group, but onTouch moves cl_root_layout.
        rl_button_group.setOnTouchListener(this)
    }

    private fun closeWebView() {
        Timber.e("CALLING FINISH")
        // Dismissing first keeps the dialog window from outliving the activity.
        if (prDialog!!.isShowing) prDialog!!.dismiss()
        // finishAfterTransition exists from API 21; older devices fall back to finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            finishAfterTransition()
        } else {


            finish()
        }

    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (view == rl_button_group) {
            // Only horizontal moves are applied, although y offsets are recorded. Example: with
            // the root at x 0, a press at raw x 300 stores _xDelta 300. Moving to raw x 600 gives
            // moveX 300, which is applied if DptoPX(80) is at most 300. Moving to raw x 350 gives
            // 50, which sends the layout to DptoPX(0) whenever 50 is below DptoPX(80).
            val X = event.rawX.toInt()
            val Y = event.rawY.toInt()
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {


                    _xDelta = (X - cl_root_layout.x).toInt()
                    _yDelta = (Y - cl_root_layout.y).toInt()
                    startX = event.rawX.toInt()
                    startY = event.rawY.toInt()
                }
                MotionEvent.ACTION_UP -> {
                    // reset any pointers
                    startX = 0
                    startY = 0

                }
                MotionEvent.ACTION_MOVE -> {
                    val moveX = (X - _xDelta)
                    Timber.e("X AXIS MOVE" + moveX)
                    Timber.e("MIn X" + MinX)
                    Timber.e("REVERSE MOVE" + (_xDelta - X))
                    val wWidth = Utality.getDeviceWidth()
                    val XDirection = wWidth / 2
                    if (moveX >= Utality.DptoPX(MinX)) {
                        cl_root_layout.x = moveX.toFloat()
                    } else {
                        cl_root_layout.x = (Utality.DptoPX(0)).toFloat()
                    }
                }
            }
            cl_root_layout.invalidate()
        }

        // Returning false leaves the event unconsumed, so the button group's own touch handling
        // still receives it.
        return false
    }

    override fun onRestart() {
        Timber.i("Restart")
        super.onRestart()
    }

    /**
     * Open a native sqlite database in the app files directory and register it under its name.
     *
     * @param db              database name, without the ".db" extension
     * @param key             unused
     * @param callbackContext receives the open result
     */
    private fun openDatabase(
        db: String,
        key: String?,
        callbackContext: WVJBWebView.WVJBResponseCallback
    ) { // open database *and* create it if necessary
        // If database is already open, close it first:
        //Check if we already have this database open (based on the incoming db Name)
        if (this.getDatabase(db) != null) {
            // Opening a name again closes the old connection first, so dbmap holds one connection
            // per name.
            this.closeDatabase(db);
        }

        // use the internal files directory path for the database file
        var file: File? = null
        var newDBPath = ""
        try {
            val dataPath = this.filesDir
            val basePath = dataPath.getCanonicalPath()
            // Example: db "book1" resolves to <files dir>/book1.db. The name is not escaped, so
            // separators inside it point into subfolders.
            newDBPath = basePath + "/" + db + ".db"
            Timber.d("HAH DB : %s", newDBPath)

            // The database file has to stay inside the internal files directory
            if (!File(newDBPath).getCanonicalPath().startsWith(basePath + File.separator)) {
                // Example: db "../shared" canonicalises to the files directory's parent, fails the
                // prefix check, and gets "DB ../shared Error" before any file is created.
                callbackContext.callback(String.format("DB %s Error", db))
                return
            }

        } catch (err: IOException) {
            err.printStackTrace()
            val message = String.format("DB %s Error", db)
            callbackContext.callback(message)
            return
        }
        file = File(newDBPath)
        if (!file.exists()) {
            // Creates the subfolders that a name like "books/b1" needs, so that
            // openOrCreateDatabase can create the file there.
            file.getParentFile().mkdirs()
        }
        Timber.v("infoOpen sqlite db: " + file.getAbsolutePath())

        //Create a new db connection obj and associate with this db name
        val mydb = try {
            SQLiteDatabase.openOrCreateDatabase(file, null)
        } catch (err: SQLiteException) {
            callbackContext.callback(String.format("DB %s Error", db))
            return
        }
        // Stored under the bare name, without the .db suffix; that is the key executeSqlBatch and
        // closeDatabase look up.
        dbmap.put(db, mydb)
        Timber.d("HAH : CHECK DB %s", dbmap.get(db))
        Timber.d("HAH : CHECK DB SIZE %s", dbmap.size)

        // Report success to the caller
        callbackContext.callback("Open success")
    }

    private fun getDatabase(dbName: String): SQLiteDatabase? {
        return dbmap.get(dbName)
    }

    /**
     * Close a database and remove it from the open databases.
     */
    private fun closeDatabase(dbName: String) {
        Timber.d("HAH : CALL DB Close")
        // Unknown names are ignored. A closed connection is removed, so later executeSql calls for
        // it return without a reply.
        val mydb = this.getDatabase(dbName)
        if (mydb != null) {
            mydb!!.close()
            dbmap.remove(dbName)
        }
    }

    /**
     * Executes a query and sends the resulting rows through the callback.
     *
     * @param dbName   The name of the database.
     * @param query Query string
     * @param cbc      Callback
     */
    private fun executeSqlBatch(
        dbName: String,
        query: String,
        cbc: WVJBWebView.WVJBResponseCallback
    ) {
        Timber.d("HAH : CHECK %s", dbName)

        // If no connection is open under this name, the method returns without ever invoking the
        // callback.
        val mydb = this.getDatabase(dbName)
        Timber.d("HAH : CHECK 2" + mydb)

        if (mydb == null) return

        var query_result: JSONObject? = null
        var rowsarr = JSONArray()
        var needRawQuery = true

        try {
            Timber.d("HAH : EXCUTE 1 %s", query)

            // update and delete go through a compiled statement so that the affected row count is
            // available; executeUpdateDelete needs API 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // update/delete
                if (query.toLowerCase().startsWith("update") || query.toLowerCase().startsWith(
                        "delete"
                    )
                ) {
                    Timber.d("HAH : EXCUTE 2")
                    needRawQuery = false

                    val myStatement = mydb!!.compileStatement(query)

                    Timber.d("HAH : Statement %s", myStatement.toString())

                    var rowsAffected = -1 // (assuming update/delete failure when -1)

                    // execute myStatement:
                    try {
                        rowsAffected = myStatement.executeUpdateDelete()
                        Timber.d("HAH : EXCUTE 3")

                    } catch (ex: SQLiteException) {
                        ex.printStackTrace()
                        Timber.v(
                            "executeSqlBatchSQLiteStatement.executeUpdateDelete(): Error=" + (if (ex.message == null) "Error on :executeSqlBatch" else ex.message)
                        )
                    } catch (ex: Exception) {
                        // Errors other than SQLiteException leave needRawQuery true, so the
                        // statement is run once more through rawQuery below.
                        needRawQuery = true
                    }

                    // Indicate valid results:
                    if (rowsAffected != -1) {

                        query_result = JSONObject()

                        query_result.put("rowsAffected", rowsAffected)
                    }
                }
            }


            // INSERT:
            Timber.d("BEFORE INSERT %s", query.toLowerCase())
            // The prefix checks are independent, but no two prefixes overlap, so at most one
            // branch handles a statement; anything else falls through to rawQuery.
            if (query.toLowerCase().startsWith("insert")) {
                Timber.d("HAH INSERT %s", query)
                Timber.d("PW INSERT QUERY : %s", query)


                // executeInsert returns the new rowid, or -1 when the insert fails, so -1 also
                // serves as the failure marker here.
                var insertId = -1L // (invalid)

                val myStatement = mydb!!.compileStatement(query)

                try {
                    insertId = myStatement.executeInsert()
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v(
                        "executeSqlBatchSQLiteDatabase.executeInsert(): Error=" + (if (ex.message == null) "" else ex.message)
                    )
                }

                // statement has finished with no constraint violation:
                if (insertId != -1L) {
                    query_result = JSONObject()
                    query_result.put("insertId", insertId)
                    query_result.put("rowsAffected", 1)
                }

                needRawQuery = false
            }

            Timber.d("BEFORE BEGIN")

            // BEGIN:
            if (query.toLowerCase().startsWith("begin")) {
                try {
                    // The transaction lives on the shared connection, so a BEGIN from one bridge
                    // call stays open across later executeSql calls until COMMIT or ROLLBACK
                    // arrives.
                    mydb!!.beginTransaction()

                    query_result = JSONObject()
                    query_result.put("rowsAffected", 0)
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v("executeSqlBatchSQLiteDatabase.beginTransaction(): Error=" + (if (ex.message == null) "" else ex.message))
                }

                needRawQuery = false
            }

            Timber.d("BEFORE COMMIT")

            // COMMIT:
            if (query.toLowerCase().startsWith("commit")) {
                try {
                    mydb!!.setTransactionSuccessful()
                    // endTransaction after setTransactionSuccessful commits the changes; ROLLBACK
                    // below calls endTransaction alone, which discards them.
                    mydb.endTransaction()

                    query_result = JSONObject()
                    query_result.put("rowsAffected", 0)
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v("executeSqlBatchSQLiteDatabase.setTransactionSuccessful/endTransaction(): Error=" + (if (ex.message == null) "" else ex.message))
                }

                needRawQuery = false
            }

            Timber.d("BEFORE ROLLBACK")

            // ROLLBACK:
            if (query.toLowerCase().startsWith("rollback")) {
                try {
                    mydb!!.endTransaction()

                    query_result = JSONObject()
                    query_result.put("rowsAffected", 0)
                } catch (ex: SQLiteException) {
                    ex.printStackTrace()
                    Timber.v("executeSqlBatchSQLiteDatabase.endTransaction(): Error=" + (if (ex.message == null) "" else ex.message))
                }

                needRawQuery = false
            }

            Timber.d("BEFORE RAW QUERY")


            // raw query for other statements:
            if (needRawQuery) {
                // The query runs without bind arguments, so any values must already be written
                // into the SQL text.
                val params = arrayOf<String>()
                Timber.d("Param Arr %s", Arrays.toString(params))
                val cur = mydb!!.rawQuery(query, params)

                query_result = this.getRowsResultFromQuery(cur)

                cur.close()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.v("executeSqlBatchSQLitePlugin.executeSql[Batch](): Error=" + (if (ex.message == null) "" else ex.message))
        }

        // Only the "rows" array is sent. A SELECT that returns rows sends [{...}, ...]. An INSERT,
        // UPDATE, DELETE, BEGIN, COMMIT, ROLLBACK or empty SELECT has no "rows" key, so
        // getJSONArray throws, the catch logs it and [] is sent. A statement that left
        // query_result null sends [[]].
        try {
            if (query_result != null) {
                rowsarr = query_result!!.getJSONArray("rows")
            } else {
                rowsarr.put(JSONArray())
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.v("executeSqlBatchSQLitePlugin.executeSql[Batch](): Error=" + ex.message)
        }
        Timber.d("EXE SQL SUCCESS : %s", rowsarr.toString())

        cbc.callback(rowsarr)
    }

    /**
     * Example: columns id INTEGER 3 and name TEXT 'a' give {"rows":[{"id":3,"name":"a"}]}, while
     * an empty cursor gives {} with no rows key. The caller closes the cursor.
     */
    private fun getRowsResultFromQuery(cur: Cursor): JSONObject {
        val rowsResult = JSONObject()

        var key = ""
        var colCount = 0

        Timber.d("ROWS COUNT %d", cur.count)

        // If query result has rows
        if (cur.moveToFirst()) {
            var row: JSONObject
            var colType: Int
            val rowsArrayResult = JSONArray()

            // for each row in Cursor object, construct a JSONObject
            colCount = cur.columnCount
            do {
                // Loop through columns of query result and store column name and column value in JSONObject
                row = JSONObject()
                try {
                    for (i in 0 until colCount) {
                        key = cur.getColumnName(i)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            try {
                                colType = cur.getType(i)

                                // Values keep their SQLite storage type and blobs become Base64
                                // text. Unknown types, and any failure of getType, fall back to
                                // getString.
                                when (colType) {
                                    Cursor.FIELD_TYPE_NULL -> row.put(key, JSONObject.NULL)
                                    Cursor.FIELD_TYPE_INTEGER -> row.put(key, cur.getLong(i))
                                    Cursor.FIELD_TYPE_FLOAT -> row.put(key, cur.getDouble(i))
                                    Cursor.FIELD_TYPE_STRING -> row.put(key, cur.getString(i))
                                    Cursor.FIELD_TYPE_BLOB -> row.put(
                                        key,
                                        String(Base64.encode(cur.getBlob(i), Base64.DEFAULT), Charsets.UTF_8)
                                    )
                                    else -> row.put(key, cur.getString(i))
                                }
                            } catch (ex: Exception) {
                                row.put(key, cur.getString(i))
                            }

                        } else {
                            row.put(key, cur.getString(i))
                        }
                    }
                    rowsArrayResult.put(row)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            } while (cur.moveToNext())

            try {
                rowsResult.put("rows", rowsArrayResult)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        Timber.d("ROWS %s", rowsResult.toString())

        return rowsResult
    }

    /**
     * Shows a loading dialog while a page is loading.
     */

    private inner class PWWebChromeClient(parentEngine: SystemWebViewEngine) : SystemWebChromeClient(parentEngine) {


        /**
         * Shows the dialog on each progress update below 100 unless the activity is finishing, and
         * dismisses it when progress reaches 100.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress);
            Timber.i("zzzz " + newProgress);


            if (newProgress < 100) {
                if (!this@SecondWebViewActivity.isFinishing) {
                    prDialog!!.setMessage(getString(R.string.str_loading));
                    prDialog!!.show();
                }

            } else {
                prDialog!!.dismiss();
            }

        }

    }


    companion object {

        /**
         * Intent extra keys that onCreate reads.
         */
        const val KEY_URL = "key_url"
        const val KEY_SHOW_HIDE = "key_show_hide"
        const val KEY_READING_MODE = "key_reading_mode"
        /**
         * Shared by every instance of the activity and kept after an instance finishes. Keys are
         * database names without .db, and values are open connections.
         */
        var dbmap = HashMap<String, SQLiteDatabase>()


        /**
         * Writes content to filename, replacing whatever the file held before; an IOException is
         * only printed.
         */
        fun usingFileWriter(content: String, filename: String) {
            try
            {
                val writer = FileWriter(filename)
                writer.write(content)
                writer.close()
            }
            catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }
}
