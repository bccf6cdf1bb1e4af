package com.galnovel.library;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.TocActivity;
import com.galnovel.pagewerkz.di.DaggerAppComponent;
import com.galnovel.pagewerkz.fragment.ReviewFragment;
import com.galnovel.pagewerkz.review.Review;
import com.galnovel.pagewerkz.review.Student;
import com.galnovel.pagewerkz.utils.Utality;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.okta.oidc.OIDCConfig;
import com.okta.oidc.Okta;
import com.okta.oidc.clients.web.WebAuthClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;
import timber.log.Timber;

/**
 * The application. Holds the app's settings, folders, running screens and reader state, and
 * makes the server requests; everything is reached statically.
 */
public class PageWerkzApp extends DaggerApplication {

    /**
     * Build switch: true = one guest login from the onboarding and the Books tab only; false = the
     * normal login through the Account tab.
     */
    public static boolean ONE_TIME_LOGIN = false;
    public static final String DATABASE_VERSION = "1";
    /**
     * Tab titles: books (reading room), account, live book, review.
     */
    public static final String[] tabs = {"Reading Room", "Account", "Live Books", "Review"};
    /**
     * The API key used when a registration answer brings none.
     */
    public static final String pageWerkzAPIKey = "pagewerkz-app";
    /**
     * 1 shows the guest login on the Account tab.
     */
    public static int showRegister = 1;
    /**
     * Username rule on registration: 1 = an email address, 0 = no spaces, other = none.
     */
    public static int checkEmail = 0;
    /**
     * True shows only the Okta sign-in on the Account tab, with the other tabs off.
     */
    public static boolean isOauthLogin = false;
    public static boolean autoDownlaod = false;
    public static int totalSync = 0;

    public static Typeface roboRegular;
    public static Typeface roboLight;
    public static Typeface roboMedium;
    public static Typeface roboBold;

    /**
     * Stays "" until setApiBaseUrl runs; downloadCover builds its address from it.
     */
    public static String URL_THUMBNAIL = "";
    public static String libURL = "";
    public static String md5 = "";
    public static JSONArray libraries;
    /**
     * saveChannels replaces myBooks and sortNewBooks replaces newBooks and updateBooks with new
     * arrays, so a reference kept across those calls goes stale.
     */
    public static JSONArray myBooks = new JSONArray();
    public static JSONArray newBooks = new JSONArray();
    public static JSONArray updateBooks = new JSONArray();
    public static JSONObject contentObj = new JSONObject();
    public static ProgressDialog progressDialog;
    public static WebAuthClient oktaAuthClient;

    /**
     * Null until onCreate runs; every preference, folder and database helper below reads it.
     */
    private static Context appContext;
    private static String apiBaseUrl = "";

    @Override
    protected AndroidInjector<? extends DaggerApplication> applicationInjector() {
        return DaggerAppComponent.factory().create(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A release build (one that is not debuggable) reports warnings and errors.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            Timber.plant(new ProductionTree());
        }
        // Must be set before the Okta client is built, which takes this context.
        appContext = getApplicationContext();
        // Must run before the Okta config, whose discovery address is built from apiBaseUrl;
        // server_url has to end in "/".
        setApiBaseUrl(getString(R.string.server_url));

        roboRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        roboLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        roboMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        roboBold = Typeface.create("sans-serif", Typeface.BOLD);

        OIDCConfig oktaConfig = new OIDCConfig.Builder()
                .clientId(getString(R.string.okta_client_id))
                .redirectUri(getString(R.string.okta_redirect_uri))
                .endSessionRedirectUri(getString(R.string.okta_end_session_redirect_uri))
                .scopes("openid", "profile", "offline_access")
                .discoveryUri(apiBaseUrl + "oauth2/default")
                .create();
        oktaAuthClient = new Okta.WebAuthBuilder()
                .withConfig(oktaConfig)
                .withContext(appContext)
                .create();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isTablet() {
        // A smallest width of 600 dp or more counts as a tablet; deviceParams reports the device
        // type from it.
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * The server's base address, ending in "/"; the thumbnail address is below it. Read from
     * R.string.server_url at start; tests point it at their own server.
     */
    public static void setApiBaseUrl(String url) {
        apiBaseUrl = url;
        // A base of <base>/ gives <base>/thumbnails/; the base needs its trailing "/" or the two
        // run together.
        URL_THUMBNAIL = url + "thumbnails/";
    }

    /**
     * These key texts are what installed copies have stored; changing one loses its saved value on
     * every device.
     */
    private static final String PREFS_NAME = "PageWerkzPrefs";
    private static final String KEY_TOKEN = "Token";
    private static final String KEY_USERNAME = "Username";
    private static final String KEY_USER_ID = "idUser";
    private static final String KEY_USER_TYPE = "UserType";
    private static final String KEY_API_KEY = "ApiKey";
    private static final String KEY_KEY = "Key";
    private static final String KEY_TOKEN_EXPIRY_DATE = "TokenExpiryDate";
    private static final String KEY_LAST_UPDATE_TIME = "LastUpdateTime";
    private static final String KEY_TIME_DIFFERENCE = "TimeDifference";
    private static final String KEY_LOGIN_DATE = "LoginDate";
    private static final String KEY_IS_GUEST = "IsGuest";
    private static final String KEY_PREF_IS_LOGIN = "PrefIsLogin";
    private static final String KEY_PREF_TOKEN = "PrefToken";
    private static final String KEY_PREF_TOKEN_TYPE = "PrefTokenType";
    private static final String KEY_EGAZETTE_FLAG = "EgazetteFlag";
    private static final String KEY_CARROTZ_FLAG = "CarrotZFlag";
    private static final String KEY_CARROT_PROFILE_FLAG = "CarrotProfileFlag";
    private static final String KEY_SOUNDING_FLAG = "SoundingFlag";
    private static final String KEY_REVIEW_FLAG = "ReviewFlag";
    private static final String KEY_LIVE_BOOK_FLAG = "LiveBookFlag";
    private static final String KEY_HIGHLIGHT = "HighLight";
    private static final String KEY_DEVICE_ID = "DeviceID";
    private static final String KEY_FIRST_TIME_LAUNCH = "FirstTimeLunch";
    private static final String KEY_APP_VERSION = "AppVersion";
    private static final String KEY_DB_VERSION = "DBVersion";
    private static final String KEY_UPDATE_TYPE = "UpdateType";
    private static final String KEY_LATEST_VERSION = "LatestVersion";
    private static final String KEY_PLAY_STORE_URL = "PlayStoreUrl";
    private static final String KEY_CHANGE_LOG = "ChangeLog";
    private static final String KEY_MINIMUM_VERSION = "MinimumVersion";
    private static final String KEY_NEW_BOOKS_SAVE_TIME = "NewBooksSaveTime";
    private static final String KEY_READ_BOOKS_SAVE_TIME = "ReadBooksSaveTime";
    private static final String KEY_LIB_BOOKS_COUNT = "LibBooksCount";
    private static final String KEY_LAST_API_CALL = "LastAPICall";
    private static final String KEY_SUBMISSION_SAVE_TIME = "SubmissionSaveTime";
    /**
     * Used as a prefix: the book's id is appended, one key per book.
     */
    private static final String KEY_CURRENT_PAGE = "CurrentPage_";
    private static final String KEY_CLASS = "Class_";

    /**
     * Every getter and setter below reads this one private preferences file.
     */
    private static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getPref(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    private static void setPref(String key, String value) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // get straight after sees the new value.
        getPrefs().edit().putString(key, value).apply();
    }

    // session

    public static String getToken() {
        // An empty token means no session is stored.
        return getPref(KEY_TOKEN, "");
    }

    public static void setToken(String token) {
        setPref(KEY_TOKEN, token);
    }

    public static String getUsername() {
        return getPref(KEY_USERNAME, "");
    }

    public static void setUsername(String username) {
        setPref(KEY_USERNAME, username);
    }

    public static String getUserID() {
        return getPref(KEY_USER_ID, "");
    }

    public static void setUserID(String userID) {
        setPref(KEY_USER_ID, userID);
    }

    public static String getUserType() {
        return getPref(KEY_USER_TYPE, "");
    }

    public static void setUserType(String userType) {
        setPref(KEY_USER_TYPE, userType);
    }

    public static String getApiKey() {
        return getPref(KEY_API_KEY, "");
    }

    public static void setApiKey(String apiKey) {
        setPref(KEY_API_KEY, apiKey);
    }

    public static void setKey(String key) {
        setPref(KEY_KEY, key);
    }

    /**
     * Format yyyy-MM-dd'T'HH:mm:ss, as the server sends it.
     */
    public static String getTokenExpiryDate() {
        return getPref(KEY_TOKEN_EXPIRY_DATE, "");
    }

    public static void setTokenExpiryDate(String date) {
        setPref(KEY_TOKEN_EXPIRY_DATE, date);
    }

    public static String getLastUpdateTime() {
        return getPref(KEY_LAST_UPDATE_TIME, "");
    }

    public static void setLastUpdateTime(String time) {
        setPref(KEY_LAST_UPDATE_TIME, time);
    }

    /**
     * Stores the device clock minus the server clock, in seconds; read back by getTimeDifference.
     */
    public static void setServerTime(String difference) {
        setPref(KEY_TIME_DIFFERENCE, difference);
    }

    public static String getTimeDifference() {
        // "0" means no clock correction before the first login stores one.
        return getPref(KEY_TIME_DIFFERENCE, "0");
    }

    public static String getLoginDate() {
        return getPref(KEY_LOGIN_DATE, "");
    }

    public static void setLoginDate(String date) {
        setPref(KEY_LOGIN_DATE, date);
    }

    public static boolean getIsGuest() {
        // This key holds a boolean; storing a string under it would make getBoolean throw
        // ClassCastException.
        return getPrefs().getBoolean(KEY_IS_GUEST, false);
    }

    public static void setIsGuest(boolean isGuest) {
        getPrefs().edit().putBoolean(KEY_IS_GUEST, isGuest).apply();
    }

    public static void setPrefIsLogin(String isLogin) {
        setPref(KEY_PREF_IS_LOGIN, isLogin);
    }

    public static String getPrefToken() {
        return getPref(KEY_PREF_TOKEN, "");
    }

    public static void setPrefToken(String token) {
        setPref(KEY_PREF_TOKEN, token);
    }

    public static void setPrefTokenType(String tokenType) {
        setPref(KEY_PREF_TOKEN_TYPE, tokenType);
    }

    // feature flags from the login's Settings, "true" or "false"

    public static void setEgazetteFlag(String flag) {
        setPref(KEY_EGAZETTE_FLAG, flag);
    }

    public static String getCarrotZFlag() {
        return getPref(KEY_CARROTZ_FLAG, "false");
    }

    public static void setCarrotZFlag(String flag) {
        setPref(KEY_CARROTZ_FLAG, flag);
    }

    public static void setCarrotProfileFlag(String flag) {
        setPref(KEY_CARROT_PROFILE_FLAG, flag);
    }

    public static String getSoundingFlag() {
        return getPref(KEY_SOUNDING_FLAG, "false");
    }

    public static void setSoundingFlag(String flag) {
        setPref(KEY_SOUNDING_FLAG, flag);
    }

    public static String getReviewFlag() {
        return getPref(KEY_REVIEW_FLAG, "false");
    }

    public static void setReviewFlag(String flag) {
        setPref(KEY_REVIEW_FLAG, flag);
    }

    public static String getLiveBookFlag() {
        return getPref(KEY_LIVE_BOOK_FLAG, "false");
    }

    public static void setLiveBookFlag(String flag) {
        setPref(KEY_LIVE_BOOK_FLAG, flag);
    }

    public static String getPrefHighLight() {
        return getPref(KEY_HIGHLIGHT, "false");
    }

    public static void setPrefHighLight(String flag) {
        setPref(KEY_HIGHLIGHT, flag);
    }

    // device and app

    public static void setUUID(String uuid) {
        setPref(KEY_DEVICE_ID, uuid);
    }

    public static String getDeviceID() {
        return getPref(KEY_DEVICE_ID, "");
    }

    public static String getFirstTimeLunch() {
        return getPref(KEY_FIRST_TIME_LAUNCH, "");
    }

    public static void setFirstTimeLunch(String done) {
        setPref(KEY_FIRST_TIME_LAUNCH, done);
    }

    public static String getAppVersion() {
        return getPref(KEY_APP_VERSION, "");
    }

    public static void setAppVersion(String version) {
        setPref(KEY_APP_VERSION, version);
    }

    public static void setDBVersion(String version) {
        setPref(KEY_DB_VERSION, version);
    }

    // client update: -1 = not checked yet, 2 = optional, 3 = forced

    public static int getUpdateType() {
        // This key holds an int; -1 means the update check has not answered yet.
        return getPrefs().getInt(KEY_UPDATE_TYPE, -1);
    }

    public static void setUpdateType(int updateType) {
        getPrefs().edit().putInt(KEY_UPDATE_TYPE, updateType).apply();
    }

    public static String getLatestVersion() {
        return getPref(KEY_LATEST_VERSION, "");
    }

    public static void setLatestVersion(String version) {
        setPref(KEY_LATEST_VERSION, version);
    }

    public static String getPlayStoreUrl() {
        return getPref(KEY_PLAY_STORE_URL, "");
    }

    public static void setPlayStoreUrl(String url) {
        setPref(KEY_PLAY_STORE_URL, url);
    }

    public static String getChangeLog() {
        return getPref(KEY_CHANGE_LOG, "");
    }

    public static void setChangeLog(String changeLog) {
        setPref(KEY_CHANGE_LOG, changeLog);
    }

    public static void setMinimumVersion(String version) {
        setPref(KEY_MINIMUM_VERSION, version);
    }

    // lists and counts

    public static void setNewBooksSaveTime(String time) {
        setPref(KEY_NEW_BOOKS_SAVE_TIME, time);
    }

    public static void setReadBooksSaveTime(String time) {
        setPref(KEY_READ_BOOKS_SAVE_TIME, time);
    }

    public static void setLibBooksCount(String count) {
        setPref(KEY_LIB_BOOKS_COUNT, count);
    }

    public static String getBookCount() {
        return getPref(KEY_LIB_BOOKS_COUNT, "0");
    }

    public static String getLastAPICall() {
        return getPref(KEY_LAST_API_CALL, "");
    }

    public static String getSubmissionSaveTime() {
        return getPref(KEY_SUBMISSION_SAVE_TIME, "");
    }

    /**
     * Ends the session: everything a login stored is removed, so the app shows the signed-out
     * state.
     */
    public static void logout() {
        // Device ID, first-launch mark, app and update info, per-book current pages and classes,
        // save times and LastAPICall are not removed, so they carry over to the next user on this
        // device.
        getPrefs().edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USERNAME)
                .remove(KEY_USER_ID)
                .remove(KEY_USER_TYPE)
                .remove(KEY_API_KEY)
                .remove(KEY_KEY)
                .remove(KEY_TOKEN_EXPIRY_DATE)
                .remove(KEY_LAST_UPDATE_TIME)
                .remove(KEY_TIME_DIFFERENCE)
                .remove(KEY_LOGIN_DATE)
                .remove(KEY_IS_GUEST)
                .remove(KEY_PREF_IS_LOGIN)
                .remove(KEY_PREF_TOKEN)
                .remove(KEY_PREF_TOKEN_TYPE)
                .remove(KEY_EGAZETTE_FLAG)
                .remove(KEY_CARROTZ_FLAG)
                .remove(KEY_CARROT_PROFILE_FLAG)
                .remove(KEY_SOUNDING_FLAG)
                .remove(KEY_REVIEW_FLAG)
                .remove(KEY_LIVE_BOOK_FLAG)
                .remove(KEY_HIGHLIGHT)
                .apply();
    }

    /**
     * The app's files folder, without a trailing "/". All other folders lie below it.
     */
    public static String getAppFilesDir() {
        // No trailing "/", so each folder below adds its own "/" before its name.
        return appContext.getFilesDir().getPath();
    }

    public static String getLibraryDir() {
        return getAppFilesDir() + "/library/";
    }

    public static String getSyncDir() {
        return getAppFilesDir() + "/sync/";
    }

    /**
     * Extracted books, one folder each; a book zip unpacks into the files folder as
     * contents/&lt;book folder&gt;/.
     */
    public static String getContentsDir() {
        return getAppFilesDir() + "/contents/";
    }

    public static String getDataDirectory() {
        return getAppFilesDir() + "/data/";
    }

    /**
     * Creates the app's folders; also after they were wiped.
     */
    public static void initApp() {
        // mkdirs returns false for a folder that already exists; the result is ignored, so calling
        // this again is harmless.
        new File(getLibraryDir()).mkdirs();
        new File(getSyncDir()).mkdirs();
        new File(getContentsDir()).mkdirs();
        new File(getDataDirectory()).mkdirs();
    }

    public static void copyFileFromAssets(String assetName, File dest) {
        File parent = dest.getParentFile();
        // A file at the top of the path has no parent; then only the file is written.
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = appContext.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
        } catch (IOException e) {
            Timber.e(e, "Copying asset %s failed", assetName);
        }
    }

    public static void recursiveDelete(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so the loop is skipped
        // and only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        // A folder can only be deleted once it is empty, hence children first; a failed delete is
        // ignored.
        file.delete();
    }

    public static void copyFolder(File src, File dest) throws IOException {
        // Files already in dest that src lacks are kept; files of the same name are overwritten.
        if (src.isDirectory()) {
            dest.mkdirs();
            String[] children = src.list();
            if (children != null) {
                for (String child : children) {
                    copyFolder(new File(src, child), new File(dest, child));
                }
            }
        } else {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {
                copyStream(in, out);
            }
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB blocks until read returns -1 at end of stream; only the bytes read are
        // written.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The last path segment without its extension: ".../books/physics.zip" gives "physics".
     */
    public static String getFileNameWithoutExt(String url) {
        // Without "/", lastIndexOf gives -1 and the whole string is the name.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole: ".cache" stays ".cache",
        // "a.b.zip" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The name up to its "@": "ann@school.org" gives "ann".
     */
    public static String getFileNameWithoutAtSign(String name) {
        int at = name.indexOf('@');
        // A name without "@" is returned whole; "@x" gives "".
        return at >= 0 ? name.substring(0, at) : name;
    }

    private static final String[] COLORS_BOTTOM = {
            "#d32f2f", "#1976d2", "#388e3c", "#e64a19", "#7b1fa2", "#00796b", "#c2185b", "#303f9f",
            "#5d4037", "#0097a7", "#512da8", "#689f38", "#f57c00", "#455a64", "#0288d1", "#616161"};
    private static final String[] COLORS_TOP = {
            "#ef5350", "#42a5f5", "#66bb6a", "#ff7043", "#ab47bc", "#26a69a", "#ec407a", "#5c6bc0",
            "#8d6e63", "#26c6da", "#7e57c2", "#9ccc65", "#ffa726", "#78909c", "#29b6f6", "#bdbdbd"};
    private static final String[] COLORS_RIGHT = {
            "#b71c1c", "#0d47a1", "#1b5e20", "#bf360c", "#4a148c", "#004d40", "#880e4f", "#1a237e",
            "#3e2723", "#006064", "#311b92", "#33691e", "#e65100", "#263238", "#01579b", "#212121"};

    /**
     * index must be 0 to 15; each of the three arrays has 16 entries, and the same index picks
     * matching shades.
     */
    public static String getColorBottom(int index) {
        return COLORS_BOTTOM[index];
    }

    public static String getColorTop(int index) {
        return COLORS_TOP[index];
    }

    public static String getColorRight(int index) {
        return COLORS_RIGHT[index];
    }

    /**
     * These hold the running screens set by the screens themselves; each is null until its setter
     * has been called.
     */
    private static MainActivity mainActivity;
    private static BookActivity bookActivity;
    private static TocActivity tocActivity;
    private static boolean tocActivityRunning;
    private static String selectedBookID = "";
    private static String selectedPageID = "";
    private static String previousPageID = "";
    private static String direction = "";
    private static String selectedUserID = "";
    private static String selectedActivity = "";
    private static String searchKeywords = "";

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public static BookActivity getBookActivity() {
        return bookActivity;
    }

    public static void setBookActivity(BookActivity activity) {
        bookActivity = activity;
    }

    public static TocActivity getTocActivity() {
        return tocActivity;
    }

    public static void setTocActivity(TocActivity activity) {
        tocActivity = activity;
    }

    public static boolean getTocActivityRunning() {
        return tocActivityRunning;
    }

    public static void setTocActivityRunning(boolean running) {
        tocActivityRunning = running;
    }

    public static String getSelectedBookID() {
        return selectedBookID;
    }

    public static void setSelectedBookID(String bookID) {
        selectedBookID = bookID;
    }

    public static String getSelectedPageID() {
        return selectedPageID;
    }

    public static void setSelectedPageID(String pageID) {
        selectedPageID = pageID;
    }

    public static String getPreviousPageID() {
        return previousPageID;
    }

    public static void setPreviousPageID(String pageID) {
        previousPageID = pageID;
    }

    public static String getDirection() {
        return direction;
    }

    public static void setDirection(String pageDirection) {
        direction = pageDirection;
    }

    public static String getSelectedUserID() {
        return selectedUserID;
    }

    public static void setSelectedUserID(String userID) {
        selectedUserID = userID;
    }

    public static String getSelectedActivity() {
        return selectedActivity;
    }

    public static void setSelectedActivity(String activityID) {
        selectedActivity = activityID;
    }

    public static String getSearchKeywords() {
        return searchKeywords;
    }

    public static void setSearchKeywords(String keywords) {
        searchKeywords = keywords;
    }

    /**
     * The book's current page: its row in the table of contents, "0" until one is stored.
     */
    public static void getCurrentPage(String bookID, BookActivity.PageNumCallBack callBack) {
        // The callback runs at once, on the caller's thread, before this method returns.
        callBack.pageNumSuccess(getPref(KEY_CURRENT_PAGE + bookID, "0"));
    }

    public static void setCurrentPage(String bookID, String page) {
        setPref(KEY_CURRENT_PAGE + bookID, page);
    }

    /**
     * A client for one request, with the headers every request carries: the user's name, the
     * password or session token, and the API key.
     */
    private static AsyncHttpClient newClient(String username, String password, String apiKey) {
        // A new client per request, so headers set on one request never leak into another.
        AsyncHttpClient client = new AsyncHttpClient();
        // The agent goes both as the standard User-Agent and as x-user-agent.
        client.setUserAgent(DeviceInfo.getUserAgent());
        client.addHeader("USERNAME", username);
        client.addHeader("PASSWORD", password);
        client.addHeader("APIKEY", apiKey);
        client.addHeader("x-user-agent", DeviceInfo.getUserAgent());
        return client;
    }

    /**
     * Hands a reply to the callback on the main thread: the body on success, the HTTP status as
     * text on failure ("0" when the server cannot be reached).
     */
    private static class ServerResponse extends AsyncHttpResponseHandler {
        final CallBackSource source;
        final CallBackAPI callBackAPI;

        ServerResponse(CallBackSource source, CallBackAPI callBackAPI) {
            // The main looper makes every callback run on the UI thread, whichever thread started
            // the request.
            super(Looper.getMainLooper());
            this.source = source;
            this.callBackAPI = callBackAPI;
        }

        @Override
        public void onStart() {
            callBackAPI.onStart(String.valueOf(getRequestURI()), source);
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            callBackAPI.onProgress(bytesWritten, totalSize, "", source);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Every success through this class, and through subclasses that call super, stamps
            // LastAPICall in a 12-hour format with AM/PM, in the default locale and time zone.
            setPref(KEY_LAST_API_CALL, new SimpleDateFormat("dd MMM yy hh:mm aa").format(new Date()));
            // A reply without a body reaches the callback as "".
            callBackAPI.onSuccess(responseBody == null ? "" : new String(responseBody), source);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Timber.w("%s failed: %d %s", source, statusCode, error);
            // Only the status code is handed on; the reply body is dropped.
            callBackAPI.onFailure(String.valueOf(statusCode), source);
        }
    }

    /**
     * This device as the server counts it against the account's device limit.
     */
    private static RequestParams deviceParams() {
        RequestParams params = new RequestParams();
        params.put("idDevice", getDeviceID());
        params.put("name", Build.MODEL);
        // The server tells phones from tablets by this value, from isTablet's 600 dp rule.
        params.put("os", isTablet() ? "Android_Tablet" : "Android_Phone");
        return params;
    }

    /**
     * LOGIN: a login object, or an array of them with one per organisation.
     */
    public static void login(String email, String password, CallBackAPI callBackAPI) {
        // The password travels as a header on login; later requests put the session token in the
        // same header.
        newClient(email, password, pageWerkzAPIKey)
                .post(apiBaseUrl + "login", deviceParams(), new ServerResponse(CallBackSource.LOGIN, callBackAPI));
    }

    public static void loginAsGuest(CallBackAPI callBackAPI) {
        newClient("", "", pageWerkzAPIKey)
                .post(apiBaseUrl + "login/guest", deviceParams(), new ServerResponse(CallBackSource.LOGIN, callBackAPI));
    }

    /**
     * Signs in with the sign-in service's token. A login reply comes as LOGIN; any other reply is
     * the priority to ask again with, as FIRST_PRIORITY_TOKEN.
     */
    public static void oauthLogin(String authorization, CallBackAPI callBackAPI, String isFirstPriority) {
        AsyncHttpClient client = newClient("", "", pageWerkzAPIKey);
        client.addHeader("Authorization", authorization);
        RequestParams params = deviceParams();
        params.put("isFirstPriority", isFirstPriority);
        client.post(apiBaseUrl + "login/oauth", params, new ServerResponse(CallBackSource.LOGIN, callBackAPI) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // super.onSuccess is not called, so this reply does not stamp LastAPICall.
                String reply = new String(responseBody);
                // Only the first character decides: a reply starting with whitespace before "{"
                // goes out as FIRST_PRIORITY_TOKEN.
                callBackAPI.onSuccess(reply, reply.startsWith("{") || reply.startsWith("[")
                        ? CallBackSource.LOGIN : CallBackSource.FIRST_PRIORITY_TOKEN);
            }
        });
    }

    /**
     * FORGET_PASSWORD: asks the server to send the account's owner a link to reset the password.
     */
    public static void forgetPassword(String email, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        newClient("", "", pageWerkzAPIKey)
                .post(apiBaseUrl + "password/forgot", params, new ServerResponse(CallBackSource.FORGET_PASSWORD, callBackAPI));
    }

    /**
     * DEVICES: the account's devices, asked with the token of a login that is waiting for a
     * device place (Utality.tmpToken and tmpAPI_key).
     */
    public static void getAllDevices(CallBackAPI callBackAPI) {
        // The username comes from the preferences, "" while none is stored.
        newClient(getUsername(), Utality.tmpToken, Utality.tmpAPI_key)
                .get(apiBaseUrl + "devices", new ServerResponse(CallBackSource.DEVICES, callBackAPI));
    }

    public static void setInactiveDevice(CallBackAPI callBackAPI, String idDevice) {
        RequestParams params = new RequestParams();
        params.put("idDevice", idDevice);
        newClient(getUsername(), Utality.tmpToken, Utality.tmpAPI_key)
                .post(apiBaseUrl + "devices/inactive", params, new ServerResponse(CallBackSource.INACTIVE, callBackAPI));
    }

    /**
     * LIBRARIES: the reader library, [{"UrlAndroid", "MD5Android"}].
     */
    public static void readLibraries(CallBackAPI callBackAPI) {
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "libraries", new ServerResponse(CallBackSource.LIBRARIES, callBackAPI));
    }

    /**
     * CHANNELS: the user's class books ("Books", each with its "Classes") and the organisation's
     * catalogue ("Catalogue"). The books are kept in myBooks and sorted by sortNewBooks. The
     * library count is that of both lists.
     */
    public static void callChannels(CallBackAPI callBackAPI) {
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "channels", new ServerResponse(CallBackSource.CHANNELS, callBackAPI) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Saved before super so the caller's onSuccess already sees the new
                        // myBooks, newBooks and library count.
                        saveChannels(new String(responseBody));
                        super.onSuccess(statusCode, headers, responseBody);
                    }
                });
    }

    private static void saveChannels(String channels) {
        try {
            JSONObject reply = new JSONObject(channels);
            // A reply without "Books" leaves myBooks as it was; one without "Catalogue" has
            // already replaced and sorted myBooks but saves no count.
            myBooks = reply.getJSONArray("Books");
            sortNewBooks();
            // 3 class books and 5 catalogue books store "8".
            setLibBooksCount(String.valueOf(myBooks.length() + reply.getJSONArray("Catalogue").length()));
        } catch (JSONException e) {
            Timber.e(e, "Unreadable channels");
        }
    }

    /**
     * The user's books (myBooks) not on this device go to newBooks, those on it in another version
     * to updateBooks and newBooks, marked isUpdate in the database.
     */
    public static void sortNewBooks() {
        try {
            // Both lists start empty each time, so sorting twice never lists a book twice.
            newBooks = new JSONArray();
            updateBooks = new JSONArray();
            for (int i = 0; i < myBooks.length(); i++) {
                JSONObject book = myBooks.getJSONObject(i);
                // Without a user database every book comes back with no rows and counts as new.
                JSONArray local = queryUserDB("SELECT Version FROM books WHERE idBook=?", book.getString("idBook"));
                if (local.length() == 0) {
                    newBooks.put(book);
                } else if (!local.getJSONObject(0).optString("Version").equals(book.getString("Version"))) {
                    ContentValues update = new ContentValues();
                    update.put("isUpdate", "1");
                    // Only reached when the query found a row, so the database file exists.
                    SQLiteDatabase db = openUserDB();
                    db.update("books", update, "idBook=?", new String[]{book.getString("idBook")});
                    db.close();
                    updateBooks.put(book);
                    // An updated book is also in newBooks, so newBooks is everything to download.
                    newBooks.put(book);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "Unreadable books");
        }
    }

    /**
     * ALL_BOOKS: {"Your Library": [book...]}, every book the user sees.
     */
    public static void getAllBooks(CallBackAPI callBackAPI) {
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "books", new ServerResponse(CallBackSource.ALL_BOOKS, callBackAPI));
    }

    /**
     * TAGS: ["tag", ...].
     */
    public static void getTagList(CallBackAPI callBackAPI) {
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "books/tags", new ServerResponse(CallBackSource.TAGS, callBackAPI));
    }

    /**
     * ADVANCE_SEARCH_BOOKS: {"section": [book...]}; the tags are separated by commas.
     */
    public static void advancedSearchBooks(String query, String tags, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("query", query);
        params.put("tags", tags);
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "books/search", params, new ServerResponse(CallBackSource.ADVANCE_SEARCH_BOOKS, callBackAPI));
    }

    /**
     * GET_BOOK_BY_ID: the book.
     */
    public static void getBookByID(String idBook, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "books/book", params, new ServerResponse(CallBackSource.GET_BOOK_BY_ID, callBackAPI));
    }

    /**
     * BOOK_VERSIONS: ["version", ...], oldest first.
     */
    public static void getUrlBookVersion(String idBook, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "books/versions", params, new ServerResponse(CallBackSource.BOOK_VERSIONS, callBackAPI));
    }

    /**
     * The book's zip in its latest version; it holds contents/&lt;book folder&gt;/.
     */
    public static String getUrlBook(String idBook) {
        // idBook is put in the address as it is, unencoded.
        return apiBaseUrl + "zips/" + idBook + ".zip";
    }

    public static String getUrlBookWithVersion(String idBook, String version) {
        // The version is encoded: "1.2 beta" becomes "1.2%20beta".
        return getUrlBook(idBook) + "?version=" + Uri.encode(version);
    }

    /**
     * UPDATE_BOOK: tells the server the book is on this device.
     */
    public static void updateBookForDevice(String idBook, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        params.put("idDevice", getDeviceID());
        newClient(getUsername(), getToken(), getApiKey())
                .post(apiBaseUrl + "books/device", params, new ServerResponse(CallBackSource.UPDATE_BOOK, callBackAPI));
    }

    /**
     * DOWNLOAD_COVER: stores the cover in the data folder; success gives the position.
     */
    public static void downloadCover(String thumbnail, int position, CallBackAPI callBackAPI) {
        // A plain client: the thumbnail request carries no user, token or API key headers; the
        // file is saved under the same name in the data folder.
        new AsyncHttpClient().get(URL_THUMBNAIL + thumbnail, new FileAsyncHttpResponseHandler(new File(getDataDirectory() + thumbnail)) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // The position is echoed back so the caller can tell which item's cover arrived.
                callBackAPI.onSuccess(String.valueOf(position), CallBackSource.DOWNLOAD_COVER);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                callBackAPI.onFailure(String.valueOf(statusCode), CallBackSource.DOWNLOAD_COVER);
            }
        });
    }

    /**
     * ASSIGNMENT: the assignments of the activity in the book for the user's classes, an array of
     * {_id, idClass, classname, dueDate, gracePeriod, reSubmission, submitted}. A failure comes as
     * CLASSES, the source SubmissionActivity reports failures of.
     */
    public static void getAssignment(String activityID, String idBook, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("activity", activityID);
        params.put("idBook", idBook);
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "assignments", params, new ServerResponse(CallBackSource.ASSIGNMENT, callBackAPI) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        callBackAPI.onFailure(String.valueOf(statusCode), CallBackSource.CLASSES);
                    }
                });
    }

    /**
     * SUBMISSION: hands the activity's answers database in to the assignment of the class.
     */
    public static void submitActivity(String idBook, String activityID, CallBackAPI callBackAPI, String idClass, String idAssignment) {
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        params.put("activity", activityID);
        params.put("idClass", idClass);
        params.put("idAssignment", idAssignment);
        try {
            // This path takes idBook and the activity id as given, while gradingFile takes the
            // book folder and upper-cases the id.
            params.put("answers", new File(getSyncDir() + idBook + File.separator + getUserID() + File.separator
                    + "userDB" + File.separator + "Answers_" + activityID + ".db"));
        } catch (FileNotFoundException e) {
            // A missing file is logged and the submission is still posted, without "answers".
            Timber.w("No answers for %s", activityID);
        }
        newClient(getUsername(), getToken(), getApiKey())
                .post(apiBaseUrl + "submissions", params, new ServerResponse(CallBackSource.SUBMISSION, callBackAPI));
    }

    /**
     * Takes a photo as the multipart field "file"; the reply is {url} where the photo is served.
     */
    public static String getUrlPhotoTaking() {
        return apiBaseUrl + "photos";
    }

    public static void getGamificationValue() {
    }

    public static void getGamificationValueV2() {
    }

    /**
     * READ_SUBMISSIONS: the teacher's assignments, [{idAssignment, idClass, classname, color,
     * idActivity, activityName, dueDate, closeDate (null while open), idBook, zip, bookname,
     * submissions}], each submission a student's latest: {idUser, studentname, submittedDate
     * (epoch seconds), idSubmission, base, score, feedback, url}. The time of the check is kept
     * for getSubmissionSaveTime.
     */
    public static void readSubmissions(CallBackAPI callBackAPI) {
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "reviews/submissions", new ServerResponse(CallBackSource.READ_SUBMISSIONS, callBackAPI) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Stamped before super so a caller reading getSubmissionSaveTime in
                        // onSuccess gets this check's time; this format has seconds and a
                        // four-digit year, unlike LastAPICall's.
                        setPref(KEY_SUBMISSION_SAVE_TIME, new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa").format(new Date()));
                        super.onSuccess(statusCode, headers, responseBody);
                    }
                });
    }

    /**
     * AWAITING: "200" once the teacher's assignments, each with the students who have handed in
     * nothing yet ([{idAssignment, ..., students: [{idUser, studentname}]}]), are in the review
     * store.
     */
    public static void getAwaitingStudents(CallBackAPI callBackAPI) {
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "reviews/awaiting", new ServerResponse(CallBackSource.AWAITING, callBackAPI) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The reply is stored, and the caller gets the status code, not the body;
                        // LastAPICall is not stamped.
                        saveAwaiting(new String(responseBody));
                        callBackAPI.onSuccess(String.valueOf(statusCode), CallBackSource.AWAITING);
                    }
                });
    }

    /**
     * The student's answers to the activity as the teacher grades them, where the reader's review
     * mode reads them: sync/&lt;book folder&gt;/&lt;teacher&gt;/Grading/&lt;student&gt;/Answers_&lt;ACTIVITY&gt;.db.
     */
    public static File gradingFile(String bookDir, String idUser, String idActivity) {
        // getUserID is the signed-in teacher; with book folder "physics", student "u7" and
        // activity "a1" this gives sync/physics/<teacher>/Grading/u7/Answers_A1.db.
        return new File(getSyncDir() + bookDir + File.separator + getUserID() + File.separator + "Grading"
                + File.separator + idUser + File.separator + "Answers_" + idActivity.toUpperCase() + ".db");
    }

    /**
     * DOWNLOAD_SUBMISSION: the submission's answers database to its grading file, and the
     * submission into the review store; success gives the index.
     */
    public static void downloadSubmission(JSONObject submission, CallBackAPI callBackAPI, int index) {
        // The submission's "zip" serves as the book folder.
        File answers = gradingFile(submission.optString("zip"), submission.optString("idUser"), submission.optString("idActivity"));
        // The url is used as given, with the session headers added.
        newClient(getUsername(), getToken(), getApiKey())
                .get(submission.optString("url"), new FileAsyncHttpResponseHandler(answers) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        // Stored only after the file is written, so the review store does not list
                        // a downloaded submission without its grading file.
                        saveSubmission(submission);
                        callBackAPI.onSuccess(String.valueOf(index), CallBackSource.DOWNLOAD_SUBMISSION);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        Timber.w("Submission %s: %d %s", submission.optString("idSubmission"), statusCode, throwable);
                        callBackAPI.onFailure(String.valueOf(statusCode), CallBackSource.DOWNLOAD_SUBMISSION);
                    }
                });
    }

    /**
     * UPLOAD_FEEDBACK: returns the graded work to its student, with its marks and the grading file;
     * success marks it returned in the review store and gives the assignment, to the caller and to
     * the review tab, which lists it again.
     */
    public static void uploadFeedback(String idUser, String bookDir, String idActivity, String idSubmission, String idAssignment, CallBackAPI callBackAPI) {
        // base and score come from the review store, as updateBaseScore left them.
        JSONObject marks = queryReviewDB("SELECT base, score FROM submissions WHERE idSubmission=?", idSubmission).optJSONObject(0);
        RequestParams params = new RequestParams();
        params.put("idSubmission", idSubmission);
        params.put("base", marks.optString("base"));
        params.put("score", marks.optString("score"));
        try {
            params.put("answers", gradingFile(bookDir, idUser, idActivity));
        } catch (FileNotFoundException e) {
            Timber.w("No grading file for %s", idSubmission);
        }
        newClient(getUsername(), getToken(), getApiKey())
                .post(apiBaseUrl + "reviews/feedback", params, new ServerResponse(CallBackSource.UPLOAD_FEEDBACK, callBackAPI) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The store is updated before the callbacks, so both listeners already
                        // read the work as returned.
                        updateReviewDB("submissions", "Returned", "1", "idSubmission=?", idSubmission);
                        updateReviewDB("submissions", "feedback", "true", "idSubmission=?", idSubmission);
                        callBackAPI.onSuccess(idAssignment, CallBackSource.UPLOAD_FEEDBACK);
                        // The review tab is told as well as the caller.
                        ReviewFragment.callback.onSuccess(idAssignment, CallBackSource.UPLOAD_FEEDBACK);
                    }
                });
    }

    /**
     * SUBMIT_COUNT: "&lt;count&gt;,&lt;idAssignment&gt;", how many students have handed in to the
     * assignment.
     */
    public static void readSubmissionsCount(String idAssignment, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("idAssignment", idAssignment);
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "reviews/count", params, new ServerResponse(CallBackSource.SUBMIT_COUNT, callBackAPI) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Count 12 for "as1" gives "12,as1". A reply without a readable count
                            // is only logged: the caller gets neither success nor failure.
                            callBackAPI.onSuccess(new JSONObject(new String(responseBody)).getInt("count") + "," + idAssignment, CallBackSource.SUBMIT_COUNT);
                        } catch (JSONException e) {
                            Timber.e(e, "Unreadable count");
                        }
                    }
                });
    }

    /**
     * CLOSE_ASSIGNMENT: ends the assignment, students can no longer hand in; success gives the
     * assignment.
     */
    public static void closeAssignment(CallBackAPI callBackAPI, String idAssignment) {
        RequestParams params = new RequestParams();
        params.put("idAssignment", idAssignment);
        newClient(getUsername(), getToken(), getApiKey())
                .post(apiBaseUrl + "reviews/close", params, new ServerResponse(CallBackSource.CLOSE_ASSIGNMENT, callBackAPI) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The caller gets the assignment id, not the reply; the review store is
                        // not changed here, setAssignmentClose does that.
                        callBackAPI.onSuccess(idAssignment, CallBackSource.CLOSE_ASSIGNMENT);
                    }
                });
    }

    /**
     * SEND_REMINDER: the message, as a notification to those of the students (their idUsers) who
     * have not handed in to the assignment yet.
     */
    public static void sendReminder(String idAssignment, String[] students, String message, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("idAssignment", idAssignment);
        // {"u1", "u2"} is sent as "u1,u2".
        params.put("students", TextUtils.join(",", students));
        params.put("message", message);
        newClient(getUsername(), getToken(), getApiKey())
                .post(apiBaseUrl + "reviews/remind", params, new ServerResponse(CallBackSource.SEND_REMINDER, callBackAPI));
    }

    /**
     * LIVE_BOOKS: the classes the teacher teaches with their live books, [{_id, name, books}];
     * each book as the detail reads it, with the class's idClass and endDate.
     */
    public static void getLiveBooks(CallBackAPI callBackAPI) {
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "livebooks", new ServerResponse(CallBackSource.LIVE_BOOKS, callBackAPI));
    }

    /**
     * STUDENTS: the students of the class, [{id, username, displayname, avatar}], the avatar an
     * address.
     */
    public static void getLiveBooksStudents(String idClass, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("idClass", idClass);
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "livebooks/students", params, new ServerResponse(CallBackSource.STUDENTS, callBackAPI));
    }

    /**
     * Hands a failure on with the server's message, split by its callers at the commas:
     * "code,status,message" (the HTTP status, its status line's text, or the error when there was
     * no reply, and the message) when withStatus, else "code,message".
     */
    private static class MessageResponse extends ServerResponse {
        private final boolean withStatus;

        MessageResponse(CallBackSource source, CallBackAPI callBackAPI, boolean withStatus) {
            super(source, callBackAPI);
            this.withStatus = withStatus;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Timber.w("%s failed: %d %s", source, statusCode, error);
            String message = "";
            // Without a body, or with a body that is not JSON, the message part stays "";
            // optString also gives "" for a missing "message".
            if (responseBody != null) {
                try {
                    message = new JSONObject(new String(responseBody)).optString("message");
                } catch (JSONException e) {
                    Timber.w("%s: no message in %s", source, new String(responseBody));
                }
            }
            // For an HTTP error this is its status text, such as "Not Found"; without a reply it
            // is the exception's class name, such as "SocketTimeoutException".
            String status = error instanceof cz.msebera.android.httpclient.client.HttpResponseException
                    ? error.getMessage() : error.getClass().getSimpleName();
            // 404 with status "Not Found" and message "Invalid code" gives "404,Not Found,Invalid
            // code"; a comma inside the message gives the callers one more part.
            callBackAPI.onFailure(statusCode + "," + (withStatus ? status + "," : "") + message, source);
        }
    }

    /**
     * CHECK_CLAIM_CODE: {type, classname} of a valid code.
     */
    public static void checkClaimCode(String claimCode, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("claimCode", claimCode);
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "claimcodes/check", params, new MessageResponse(CallBackSource.CHECK_CLAIM_CODE, callBackAPI, true));
    }

    /**
     * PUT_CLAIM_CODE: the signed-in user joins the code's class; {count}, its books they had not.
     */
    public static void checkClaimCodeforClass(String claimCode, String type, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("claimCode", claimCode);
        params.put("type", type);
        newClient(getUsername(), getToken(), getApiKey())
                .post(apiBaseUrl + "claimcodes/redeem", params, new MessageResponse(CallBackSource.PUT_CLAIM_CODE, callBackAPI, true));
    }

    /**
     * EMAIL_REGISTER: "200" when an account uses the email; else a failure, "400" when none does,
     * "-1" when the server cannot be reached.
     */
    public static void registerEmail(String email, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        newClient("", "", pageWerkzAPIKey)
                .get(apiBaseUrl + "register/email", params, new ServerResponse(CallBackSource.EMAIL_REGISTER, callBackAPI) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The caller gets the status code, not the body.
                        callBackAPI.onSuccess(String.valueOf(statusCode), CallBackSource.EMAIL_REGISTER);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // No reply (status 0) is reported as "-1", any other failure as its status
                        // code.
                        callBackAPI.onFailure(statusCode == 0 ? "-1" : String.valueOf(statusCode), CallBackSource.EMAIL_REGISTER);
                    }
                });
    }

    /**
     * REGISTER: a new account, by its email, in the claim code's class; a login object (signed in
     * on this device) with "count", the books of the class.
     */
    public static void registerPassword(String claimCode, String type, String email, String password, String name, CallBackAPI callBackAPI) {
        // Starts from deviceParams so the new account is signed in on this device.
        RequestParams params = deviceParams();
        params.put("claimCode", claimCode);
        params.put("type", type);
        params.put("email", email);
        params.put("password", password);
        params.put("displayName", name);
        // The fixed app key and no user headers, as there is no session yet.
        newClient("", "", pageWerkzAPIKey)
                .post(apiBaseUrl + "register/claim", params, new MessageResponse(CallBackSource.REGISTER, callBackAPI, false));
    }

    /**
     * REGISTER: a new account, in the claim code's class when there is one; a login object (signed
     * in on this device).
     */
    public static void register(String displayName, String userName, String password, String claimCode, CallBackAPI callBackAPI) {
        RequestParams params = deviceParams();
        params.put("displayName", displayName);
        params.put("username", userName);
        params.put("password", password);
        params.put("claimCode", claimCode);
        newClient("", "", pageWerkzAPIKey)
                .post(apiBaseUrl + "register", params, new MessageResponse(CallBackSource.REGISTER, callBackAPI, false));
    }

    /**
     * CLIENT_UPDATE: {updateType, version, url, changelog, minimum} for the given app version;
     * updateType is 0 when it is current, 2 when a newer one is out, 3 when it is below the
     * minimum. Asked without a session, as the daily job asks it signed in or not.
     */
    public static void checkClientUpdate(String currentVersion, CallBackAPI callBackAPI) {
        RequestParams params = new RequestParams();
        params.put("version", currentVersion);
        // No session headers, so it answers signed in or not.
        newClient("", "", pageWerkzAPIKey)
                .get(apiBaseUrl + "client/update", params, new ServerResponse(CallBackSource.CLIENT_UPDATE, callBackAPI));
    }

    /**
     * NOTI: the signed-in user's notifications, an array of {type, _id, message, date, idUser,
     * idOrganization, details}.
     */
    public static void getNOTI(CallBackAPI callBackAPI) {
        newClient(getUsername(), getToken(), getApiKey())
                .get(apiBaseUrl + "notifications", new ServerResponse(CallBackSource.NOTI, callBackAPI));
    }

    private static File userDBFile() {
        // One database per user, in sync/settings/, named by the user id.
        return new File(getSyncDir() + "settings/" + getUserID() + ".db");
    }

    private static SQLiteDatabase openUserDB() {
        // Opened read-write without the create flag, so the file must exist; only queryUserDB
        // checks that first.
        return SQLiteDatabase.openDatabase(userDBFile().getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * The rows of a query on the user's database, each a JSON object of its non-null columns; none
     * while the user has no database.
     */
    private static JSONArray queryUserDB(String sql, String... args) {
        JSONArray rows = new JSONArray();
        // No database file yields no rows instead of an open error.
        if (!userDBFile().exists()) {
            return rows;
        }
        SQLiteDatabase db = openUserDB();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString turns numbers into text; a null column is put as null, which
                    // leaves the key out of the row.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            Timber.e(e, "Unreadable row");
        } finally {
            db.close();
        }
        return rows;
    }

    /**
     * The user's database holds the books on this device: a download records them.
     */
    public static boolean isBookinDB(String idBook) {
        return queryUserDB("SELECT idBook FROM books WHERE idBook=?", idBook).length() > 0;
    }

    public static List<String> getAllLocalBooksID() {
        List<String> ids = new ArrayList<>();
        // A book can have a row in each of several classes, hence DISTINCT.
        JSONArray rows = queryUserDB("SELECT DISTINCT idBook FROM books");
        for (int i = 0; i < rows.length(); i++) {
            ids.add(rows.optJSONObject(i).optString("idBook"));
        }
        return ids;
    }

    /**
     * Books on this device: the distinct books in the user's database.
     */
    public static String getAllBooksCount() {
        JSONArray rows = queryUserDB("SELECT COUNT(DISTINCT idBook) AS count FROM books");
        // COUNT always returns one row; the length check covers a missing database.
        return rows.length() == 0 ? "0" : rows.optJSONObject(0).optString("count");
    }

    /**
     * The classes of the user's books, [{"ClassName", "idClass"}], by name: the catalogue's "zzzz"
     * comes last.
     */
    public static String getClassList() {
        return queryUserDB("SELECT DISTINCT ClassName, idClass FROM books ORDER BY ClassName").toString();
    }

    /**
     * The class's books, one JSON object per row with the book's keys ("Size" for the column size).
     */
    public static String getBooksByClassID(String idClass) {
        return queryUserDB("SELECT *, size AS Size FROM books WHERE idClass=?", idClass).toString();
    }

    /**
     * The book's folder in the contents folder (the file name of its Url without extension); ""
     * when the user has no such book.
     */
    public static String getBookDir(String idBook) {
        JSONArray rows = queryUserDB("SELECT Url FROM books WHERE idBook=?", idBook);
        // Only the first row's Url is read; all rows of a book are taken to share it.
        return rows.length() == 0 ? "" : getFileNameWithoutExt(rows.optJSONObject(0).optString("Url"));
    }

    /**
     * Takes the book off the user's shelf: its rows leave the user's database.
     */
    public static void setAsArchieve(String idBook) {
        SQLiteDatabase db = openUserDB();
        // Removes the book's rows in every class.
        db.delete("books", "idBook=?", new String[]{idBook});
        db.close();
    }

    /**
     * Deletes the book's folder from the contents folder.
     */
    public static void deleteBook(String bookDir) {
        // An empty folder name would point at the contents folder itself and delete every book.
        if (!bookDir.isEmpty()) {
            recursiveDelete(new File(getContentsDir() + bookDir));
        }
    }

    /**
     * Records the download in the user's CarrotZ database.
     */
    public static void insertBookDownload(String idBook) {
        ContentValues download = new ContentValues();
        download.put("idBook", idBook);
        // Default locale and time zone, without zone, in the same layout as the token expiry date.
        download.put("downloadDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        // The CarrotZ database file must already exist; openDatabase is not asked to create it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getSyncDir() + "settings/" + getUserID() + "_carrotz.db", null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // A row that clashes with a unique key in downloads replaces the old one.
        db.insertWithOnConflict("downloads", null, download, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * The book's row in the user's database as JSON text, as the reading room hands a book to the
     * reader; "{}" when the user has no such book.
     */
    public static String getLocalBook(String idBook) {
        JSONArray rows = queryUserDB("SELECT * FROM books WHERE idBook=?", idBook);
        return rows.length() == 0 ? "{}" : rows.optJSONObject(0).toString();
    }

    /**
     * Adds a class the user submitted the book's work to; getClass lists them.
     */
    public static void setClass(String idBook, String idClass) {
        List<String> classes = getClass(idBook);
        // A class already listed is not added again, so the list keeps the order of first
        // submission.
        if (!classes.contains(idClass)) {
            classes.add(idClass);
            setPref(KEY_CLASS + idBook, new JSONArray(classes).toString());
        }
    }

    /**
     * The classes the user submitted the book's work to (setClass).
     */
    public static List<String> getClass(String idBook) {
        List<String> classes = new ArrayList<>();
        try {
            // No stored list reads as an empty one.
            JSONArray stored = new JSONArray(getPref(KEY_CLASS + idBook, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                classes.add(stored.getString(i));
            }
        } catch (JSONException e) {
            Timber.e(e, "Unreadable classes of %s", idBook);
        }
        return classes;
    }

    /**
     * The topics (activity ids) of a page that the assignment (its idAssignment) is open for, not
     * ended, from the review store: a JSON array of them, "null" when there is none.
     */
    public static String checkAssignOpening(String[] topics, String assignment) {
        // isClose is the text 'false' or 'true'; idAssignment is the key, so there is at most one
        // row.
        JSONObject open = queryReviewDB("SELECT idActivity FROM assignments WHERE idAssignment=? AND isClose='false'", assignment)
                .optJSONObject(0);
        // The result is the text "null" when nothing matches, or a one-element array such as
        // ["a1"].
        return open != null && Arrays.asList(topics).contains(open.optString("idActivity"))
                ? new JSONArray().put(open.optString("idActivity")).toString() : "null";
    }

    /**
     * Removes the reader library's files, so the library download that follows installs it afresh.
     */
    public static void ResetSetting() {
        // Only the "main" folder goes; anything else in the library folder is kept.
        recursiveDelete(new File(getLibraryDir() + "main"));
    }

    /**
     * Clears the signed-in user's answers in every book: their folders sync/&lt;idBook&gt;/&lt;idUser&gt;/.
     */
    public static void ResetUserData() {
        // Every entry in sync is taken as a book folder, settings included.
        File[] books = new File(getSyncDir()).listFiles();
        if (books != null) {
            for (File book : books) {
                recursiveDelete(new File(book, getUserID()));
            }
        }
    }

    /**
     * Clears the user's answers in the book: its userDB folder is emptied.
     */
    public static void ResetBookData(String idBook) {
        File userDB = new File(getSyncDir() + idBook + "/" + getUserID() + "/userDB");
        recursiveDelete(userDB);
        // The folder is made again, empty, so later writes of answers find it.
        userDB.mkdirs();
    }

    /**
     * The rows of a query on the book's contents.db, each a map of its columns.
     */
    private static List<Map<String, String>> queryContents(String bookDir, String sql, String... args) {
        List<Map<String, String>> rows = new ArrayList<>();
        // Read-only; the book's contents.db must exist in its folder.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getContentsDir() + bookDir + "/contents.db", null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /**
     * The book's pages in reading order: PID, Title, SubTitle, Type, ColorHex, PageNumDisplay.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String>[] getTableOfContents(String bookDir) {
        // rowid order is reading order; an index into this array is the row that
        // getSelectedPageForTOC and the current page use.
        return queryContents(bookDir, "SELECT * FROM Pages ORDER BY rowid").toArray(new Map[0]);
    }

    /**
     * The row in the table of contents of the page with that PID (or that displayed page number);
     * "-1" when the book has none.
     */
    public static String getSelectedPageForTOC(String page, String bookDir) {
        List<Map<String, String>> rows = queryContents(bookDir, "SELECT PID, PageNumDisplay FROM Pages ORDER BY rowid");
        for (int i = 0; i < rows.size(); i++) {
            // The first row whose PID or displayed number equals page wins; the index counts in
            // the same rowid order as getTableOfContents.
            if (page.equals(rows.get(i).get("PID")) || page.equals(rows.get(i).get("PageNumDisplay"))) {
                return String.valueOf(i);
            }
        }
        return "-1";
    }

    /**
     * The displayed number of the book's last page for the user type: teachers ("4") also have
     * the teacher's guide pages ("TG").
     */
    public static String getLastRowPageNum(String bookDir, String userType) {
        List<Map<String, String>> rows = queryContents(bookDir,
                "SELECT PageNumDisplay FROM Pages WHERE ?='4' OR PageNumDisplay<>'TG' ORDER BY rowid DESC LIMIT 1", userType);
        return rows.isEmpty() ? "" : rows.get(0).get("PageNumDisplay");
    }

    public static String getPageNumber(String bookDir, String pid) {
        List<Map<String, String>> rows = queryContents(bookDir, "SELECT PageNumDisplay FROM Pages WHERE PID=?", pid);
        return rows.isEmpty() ? "" : rows.get(0).get("PageNumDisplay");
    }

    /**
     * The word's meaning in the book's dictionary; null when it has none.
     */
    public static String getDefinition(String bookDir, String word) {
        // NOCASE folds only ASCII letters, so "Apple" finds "apple" but letters with accents must
        // match exactly; the first match is used.
        List<Map<String, String>> rows = queryContents(bookDir, "SELECT Definition FROM Dictionary WHERE Word=? COLLATE NOCASE", word);
        return rows.isEmpty() ? null : rows.get(0).get("Definition");
    }

    /**
     * The user's database with the review store's tables: the teacher's assignments (isClose
     * "true" once ended here), the downloaded submissions, a row per student with the latest one
     * (TotalSubmit: how often they handed in; Finished "1" once graded, Returned "1" once given
     * back) and the students awaited.
     */
    private static SQLiteDatabase openReviewDB() {
        SQLiteDatabase db = openUserDB();
        // IF NOT EXISTS makes every open of the store create its tables on first use and leave
        // them alone after.
        db.execSQL("CREATE TABLE IF NOT EXISTS assignments (idAssignment TEXT PRIMARY KEY, idClass TEXT, classname TEXT, color TEXT,"
                + " idActivity TEXT, activityName TEXT, dueDate TEXT, closeDate TEXT, idBook TEXT, zip TEXT, bookname TEXT, isClose TEXT DEFAULT 'false')");
        db.execSQL("CREATE TABLE IF NOT EXISTS submissions (idSubmission TEXT PRIMARY KEY, idAssignment TEXT, idActivity TEXT, zip TEXT,"
                + " idUser TEXT, studentname TEXT, submittedDate TEXT, base TEXT, score TEXT, feedback TEXT, Finished TEXT, Downloaded TEXT,"
                + " Returned TEXT, TotalSubmit TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS awaiting (idAssignment TEXT, idUser TEXT, studentname TEXT)");
        return db;
    }

    private static JSONArray queryReviewDB(String sql, String... args) {
        // Opening the store creates its tables, so queryUserDB then finds them; the user database
        // file must exist, as openUserDB does not create it.
        openReviewDB().close();
        return queryUserDB(sql, args);
    }

    private static void updateReviewDB(String table, String column, String value, String where, String... args) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        SQLiteDatabase db = openReviewDB();
        db.update(table, values, where, args);
        db.close();
    }

    private static final String[] ASSIGNMENT_KEYS = {"idAssignment", "idClass", "classname", "color", "idActivity", "activityName",
            "dueDate", "closeDate", "idBook", "zip", "bookname"};

    /**
     * Keeps the AWAITING reply: each assignment (an ended one stays ended) and, instead of those
     * kept before, its awaited students.
     */
    private static void saveAwaiting(String reply) {
        SQLiteDatabase db = openReviewDB();
        try {
            JSONArray assignments = new JSONArray(reply);
            // The reply is parsed before anything is deleted, so unreadable JSON keeps the old
            // rows; an item missing a key stops the loop part way.
            db.delete("awaiting", null, null);
            for (int i = 0; i < assignments.length(); i++) {
                JSONObject assignment = assignments.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (String key : ASSIGNMENT_KEYS) {
                    // getString throws for a missing key; a JSON null comes out as the text
                    // "null", as with the closeDate of an open assignment.
                    values.put(key, assignment.getString(key));
                }
                // Insert-if-missing, then update, keeps isClose, which is not among
                // ASSIGNMENT_KEYS; a replace would reset it to its default 'false'.
                db.insertWithOnConflict("assignments", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                db.update("assignments", values, "idAssignment=?", new String[]{assignment.getString("idAssignment")});
                JSONArray students = assignment.getJSONArray("students");
                for (int j = 0; j < students.length(); j++) {
                    ContentValues student = new ContentValues();
                    student.put("idAssignment", assignment.getString("idAssignment"));
                    student.put("idUser", students.getJSONObject(j).getString("idUser"));
                    student.put("studentname", students.getJSONObject(j).getString("studentname"));
                    // awaiting has no key, so a student listed twice in the reply gets two rows.
                    db.insert("awaiting", null, student);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "Unreadable awaiting students");
        } finally {
            db.close();
        }
    }

    /**
     * Keeps a downloaded submission (a flattened READ_SUBMISSIONS item) as its student's row, not
     * graded yet; a newer one replaces the student's earlier one and counts one more time handed in.
     */
    private static void saveSubmission(JSONObject item) {
        String idAssignment = item.optString("idAssignment");
        String idUser = item.optString("idUser");
        String idSubmission = item.optString("idSubmission");
        JSONObject earlier = queryReviewDB("SELECT idSubmission, TotalSubmit FROM submissions WHERE idAssignment=? AND idUser=?",
                idAssignment, idUser).optJSONObject(0);
        // First submission 1; the same submission fetched again keeps the count; a new one with
        // TotalSubmit "2" gives 3.
        int total = earlier == null ? 1 : Integer.parseInt(earlier.optString("TotalSubmit"))
                + (earlier.optString("idSubmission").equals(idSubmission) ? 0 : 1);
        ContentValues values = new ContentValues();
        for (String key : new String[]{"idSubmission", "idAssignment", "idActivity", "zip", "idUser", "studentname", "submittedDate",
                "base", "score", "feedback"}) {
            values.put(key, item.optString(key));
        }
        // Fetching a submission again, even the same one, resets Finished and Returned to "0".
        values.put("Finished", "0");
        values.put("Downloaded", "1");
        values.put("Returned", "0");
        values.put("TotalSubmit", String.valueOf(total));
        SQLiteDatabase db = openReviewDB();
        // Delete then insert keeps one row per student and assignment.
        db.delete("submissions", "idAssignment=? AND idUser=?", new String[]{idAssignment, idUser});
        db.insert("submissions", null, values);
        db.close();
    }

    /**
     * The assignments of the review store, the latest due first, each with its students: those who
     * handed in (type 3), then those awaited (type 4).
     */
    public static ArrayList<Review> readSubmissionsOffline() {
        ArrayList<Review> reviews = new ArrayList<>();
        // dueDate is ordered as text, which matches date order only for a format that sorts like
        // the dates.
        JSONArray assignments = queryReviewDB("SELECT * FROM assignments ORDER BY dueDate DESC");
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject assignment = assignments.optJSONObject(i);
            String idAssignment = assignment.optString("idAssignment");
            List<Student> students = new ArrayList<>();
            JSONArray submitted = queryReviewDB("SELECT * FROM submissions WHERE idAssignment=? ORDER BY studentname", idAssignment);
            for (int j = 0; j < submitted.length(); j++) {
                JSONObject row = submitted.optJSONObject(j);
                students.add(new Student(3, row.optString("base"), row.optString("idSubmission"), row.optString("idUser"),
                        row.optString("score"), row.optString("studentname"), row.optString("submittedDate"), row.optString("Finished"),
                        row.optString("Downloaded"), row.optString("Returned"), row.optString("TotalSubmit"), row.optString("feedback")));
            }
            // NOT IN skips awaited students who have handed in since the list was saved.
            JSONArray awaited = queryReviewDB("SELECT * FROM awaiting WHERE idAssignment=? AND idUser NOT IN"
                    + " (SELECT idUser FROM submissions WHERE idAssignment=?) ORDER BY studentname", idAssignment, idAssignment);
            for (int j = 0; j < awaited.length(); j++) {
                students.add(new Student(4, awaited.optJSONObject(j).optString("studentname"), awaited.optJSONObject(j).optString("idUser")));
            }
            reviews.add(new Review(idAssignment, assignment.optString("idBook"), assignment.optString("bookname"),
                    assignment.optString("zip"), assignment.optString("idActivity"), assignment.optString("activityName"),
                    assignment.optString("classname"), assignment.optString("dueDate"), assignment.optString("color"),
                    assignment.optString("isClose"), assignment.optString("closeDate"), students));
        }
        return reviews;
    }

    private static String countReviewDB(String where, String idAssignment) {
        // where is inserted as it is; callers pass fixed clauses only. COUNT always gives one row,
        // so the optJSONObject(0) call finds one.
        return queryReviewDB("SELECT COUNT(*) AS n FROM submissions WHERE idAssignment=? AND " + where, idAssignment)
                .optJSONObject(0).optString("n");
    }

    /**
     * Handed-in work not graded yet.
     */
    public static String getAllUnGradedCount(String idAssignment) {
        // feedback is compared as the text 'false'.
        return countReviewDB("Finished='0' AND feedback='false'", idAssignment);
    }

    /**
     * Handed-in work graded here, or returned.
     */
    public static String getAllGradedCount(String idAssignment) {
        // The brackets keep the OR inside the assignment filter; without them, graded work of
        // every assignment would count.
        return countReviewDB("(Finished<>'0' OR feedback='true')", idAssignment);
    }

    /**
     * Graded work not returned yet: [{idSubmission, idUser, BookDir, idActivity, idAssignment}].
     */
    public static String getAllMarkedSubmission(String idAssignment) {
        return queryReviewDB("SELECT idSubmission, idUser, zip AS BookDir, idActivity, idAssignment FROM submissions"
                + " WHERE idAssignment=? AND Finished='1' AND Returned='0' AND feedback='false'", idAssignment).toString();
    }

    /**
     * The students whose work to the assignment is in the review store.
     */
    public static int getSubmissionCount(String idAssignment) {
        // "1" is always true, so every row of the assignment is counted.
        return Integer.parseInt(countReviewDB("1", idAssignment));
    }

    public static void setAssignmentClose(String idAssignment) {
        updateReviewDB("assignments", "isClose", "true", "idAssignment=?", idAssignment);
    }

    public static int isSubmitinDB(String idSubmission, String idActivity) {
        // idSubmission is the key, so this is 0 or 1.
        return queryReviewDB("SELECT idSubmission FROM submissions WHERE idSubmission=? AND idActivity=?", idSubmission, idActivity).length();
    }

    /**
     * "true" once the work was returned; "false" also when it is not in the review store.
     */
    public static String getFeedbackFlag(String idSubmission, String idActivity) {
        JSONArray rows = queryReviewDB("SELECT feedback FROM submissions WHERE idSubmission=? AND idActivity=?", idSubmission, idActivity);
        return rows.length() == 0 ? "false" : rows.optJSONObject(0).optString("feedback");
    }

    /**
     * The submission's marks; it counts as graded.
     */
    public static void updateBaseScore(String idSubmission, String base, String score) {
        ContentValues values = new ContentValues();
        values.put("base", base);
        values.put("score", score);
        // Grading here sets Finished to "1"; uploadFeedback later marks it returned.
        values.put("Finished", "1");
        SQLiteDatabase db = openReviewDB();
        db.update("submissions", values, "idSubmission=?", new String[]{idSubmission});
        db.close();
    }

    public static void updateCloseDate(String idAssignment, String closeDate) {
        updateReviewDB("assignments", "closeDate", closeDate, "idAssignment=?", idAssignment);
    }

    /**
     * The due dates of the assignments of the flattened READ_SUBMISSIONS items.
     */
    public static void updateDueDate(JSONArray submissions) {
        for (int i = 0; i < submissions.length(); i++) {
            JSONObject item = submissions.optJSONObject(i);
            // Items of assignments not in the store change nothing.
            updateReviewDB("assignments", "dueDate", item.optString("dueDate"), "idAssignment=?", item.optString("idAssignment"));
        }
    }
}
