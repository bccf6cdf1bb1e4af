/*
 * Sends a registration request through PageWerkzApp and turns the reply into stored session state
 * or an error dialog. doRegister shows loading and hides the keyboard, then hands the form values
 * to PageWerkzApp.register with this object as the callback, so the result comes back here through
 * onSuccess or onFailure tagged REGISTER. On success the JSON reply fills PageWerkzApp's token,
 * user, key, feature flags and per-user settings databases before the view moves on to the reading
 * room. On failure the HTTP code picks a message for the view. Callbacks for any other source are
 * ignored.
 */
package com.galnovel.pagewerkz.register.presenter;

import com.crashlytics.android.Crashlytics;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.register.contract.RegisterContract;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RegisterPresenter implements RegisterContract.Presenter, CallBackAPI{

    private RegisterContract.View myView;
    private CallBackAPI callBackAPI;
    /**
     * Formats the stored login date as day, abbreviated month and two-digit year in the device's
     * default locale.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");

    public RegisterPresenter(RegisterContract.View myView) {
        this.myView = myView;
        // The presenter registers itself as the API callback, so register results arrive in this
        // object's own onSuccess and onFailure.
        callBackAPI = this;
    }

    @Override
    public void doRegister(String displayName, String userName, String password, String confirmPassword, String schoolCode) {
        myView.showLoading();
        myView.hideKeyboard();
        // confirmPassword is not forwarded; only display name, user name, password and school code
        // reach the request.
        PageWerkzApp.register(displayName, userName, password, schoolCode, callBackAPI);

    }


    /**
     * Start, progress and scroll events carry nothing this screen uses, so these callbacks are
     * empty.
     */
    @Override
    public void onStart(String url, CallBackSource source) {

    }

    @Override
    public void onProgress(long progress, long maxVal, String message, CallBackSource source) {

    }

    @Override
    public void onSuccess(String response, CallBackSource source) {

        if (source == CallBackSource.REGISTER) {
            // Loading is hidden before parsing, so it ends even when a field is missing and the
            // JSONException path is taken.
            myView.hideLoading();
            try {
                // Each getString below throws JSONException when its key is absent. Values already
                // stored before that point stay stored, and gotoReadingRoom is not called.
                JSONObject registerObj = new JSONObject(response);
                PageWerkzApp.setToken(registerObj.getString("Token"));
                Timber.e("TOken" + PageWerkzApp.getToken());
                String tokenDate = registerObj.getString("TokenExpiryDate");
                Timber.i("Login Token Date" + tokenDate);

                PageWerkzApp.setTokenExpiryDate(tokenDate);
                // Resets the last update time to empty for the newly registered account.
                PageWerkzApp.setLastUpdateTime("");
                PageWerkzApp.setUserID(registerObj.getString("idUser"));
                PageWerkzApp.setKey(registerObj.getString("Key"));
                String serverTime = registerObj.getString("ServerTime");
                // Stores the offset between the device clock in epoch seconds and ServerTime, not
                // the server time itself: a device at 1000 with ServerTime 990 stores "10". A
                // non-numeric ServerTime throws NumberFormatException, which the JSONException
                // handler below does not catch.
                long currentTime = System.currentTimeMillis() / 1000;
                long tme = Long.parseLong(serverTime);
                PageWerkzApp.setServerTime(Long.toString(currentTime - tme));
                PageWerkzApp.setUserType(registerObj.getString("UserType"));

                // The raw text is checked for ApiKey before the field is read. A missing or empty
                // ApiKey falls back to the built-in pageWerkzAPIKey, and any other value is stored
                // as given.
                if (response.contains("ApiKey")) {
                    if (registerObj.getString("ApiKey") == null
                            || registerObj.getString("ApiKey").equals("")) {
                        PageWerkzApp.setApiKey(PageWerkzApp.pageWerkzAPIKey);
                    } else {
                        PageWerkzApp.setApiKey(registerObj
                                .getString("ApiKey"));
                    }
                } else {
                    PageWerkzApp.setApiKey(PageWerkzApp.pageWerkzAPIKey);
                }

                Date date = Calendar.getInstance().getTime();
                PageWerkzApp.setLoginDate(formatter.format(date));
                // Settings is read as text and reparsed as its own JSON object. Each of the six
                // flags must be a boolean and is stored as the string "true" or "false".
                JSONObject settings = new JSONObject(registerObj.getString("Settings"));
                PageWerkzApp.setEgazetteFlag(String.valueOf(settings.getBoolean("eGazette")));
                PageWerkzApp.setCarrotZFlag(String.valueOf(settings.getBoolean("carrotz")));
                PageWerkzApp.setCarrotProfileFlag(String.valueOf(settings.getBoolean("carrotzProfile")));
                PageWerkzApp.setSoundingFlag(String.valueOf(settings.getBoolean("soundingBoard")));
                PageWerkzApp.setReviewFlag(String.valueOf(settings.getBoolean("review")));
                PageWerkzApp.setLiveBookFlag(String.valueOf(settings.getBoolean("liveBook")));
                // Crash reports are tagged with the stored user name in the email slot and the
                // user id in the name slot.
                Crashlytics.setUserEmail(PageWerkzApp.getUsername());
                Crashlytics.setUserName(PageWerkzApp.getUserID());
                // getSyncDir() is joined by plain concatenation, so it must end with a path
                // separator for "settings/" to land inside it.
                File file = new File(PageWerkzApp.getSyncDir() + "settings/setting.db");
                if (!file.exists()) {//if the setting.db is not found, copy the default one from assets
                    PageWerkzApp.copyFileFromAssets("setting.db", file);
                }

                // The default copy must exist before this step. The shared setting.db is renamed
                // to <userID>.db (for example 42.db for user 42) only when that user has no file
                // yet, so an existing user's settings are never overwritten and the shared file
                // stays in place.
                File dir = new File(PageWerkzApp.getSyncDir() + "settings/");
                if (dir.exists()) {
                    File from = new File(dir, "setting.db");
                    File to = new File(dir, PageWerkzApp.getUserID() + ".db");
                    if (!to.exists() && from.exists()) {
                        from.renameTo(to);
                    }
                }
                // Records the current database version alongside the freshly prepared settings
                // files.
                PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);
                // Repeats the same copy-then-rename sequence for the carrotz settings, ending with
                // <userID>_carrotz.db.
                File carrotzFile = new File(PageWerkzApp.getSyncDir() + "settings/setting_carrotz.db");
                if (!carrotzFile.exists()) {//if the setting_carrotz.db is not found, copy the default one from assets
                    PageWerkzApp.copyFileFromAssets("setting_carrotz.db", carrotzFile);
                }

                File settingsDir = new File(PageWerkzApp.getSyncDir() + "settings/");
                if (settingsDir.exists()) {
                    File from = new File(settingsDir, "setting_carrotz.db");
                    File to = new File(settingsDir, PageWerkzApp.getUserID() + "_carrotz.db");
                    if (!to.exists() && from.exists()) {
                        from.renameTo(to);
                    }
                }
                Timber.e("USER TYPECHECK PHONE" + PageWerkzApp.getUserType() + "--" + PageWerkzApp.getUsername());
                // Navigation happens only after every field has parsed and both databases have
                // been prepared.
                myView.gotoReadingRoom();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onFailure(String error, CallBackSource source) {

        if (source == CallBackSource.REGISTER) {
            myView.hideLoading();
            Timber.e("AAA" + error);
            // Splitting on every comma leaves errorParsed[1] with only the text before the
            // message's own first comma: "400,Name taken, try again" shows "Name taken".
            String[] errorParsed = error.split(",");         // error format HTTP_CODE + ","+ ERROR_MESSAGE

            // Codes not listed keep -1, so the view only hides loading and shows no dialog.
            Integer switchValue = -1;

            switch (errorParsed[0]) {
                case "0":                 //time out
                    switchValue = 0;
                    break;
                case "400":               // for validation errors
                    switchValue = 1;
                    break;
                case "401":               // not authorised user
                    switchValue = 2;
                    break;
                case "404":               // url or page not found
                    switchValue = 3;
                    break;
                case "500":               // internal server error
                    switchValue = 4;
                    break;
                case "502":               // bad gateway
                    switchValue = 5;
                    break;
                case "504":               // gateway timeout
                    switchValue = 6;
                    break;
            }

            // Each code maps to a string resource, except 400, whose server message is shown as
            // sent. Codes 500, 502 and 504 all show the same bad-gateway text.
            switch (switchValue) {
                case 0:                  // time out error
                    myView.showDialog(PageWerkzApp.getAppContext().getString(R.string.str_socket_timeout));
                    break;
                case 1:                   // validation errors
                    // A 400 with no comma has no errorParsed[1]; the index exception is caught and
                    // no dialog appears.
                    try {
                        myView.showDialog(errorParsed[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:                   //  not authorised
                    myView.showDialog(PageWerkzApp.getAppContext().getString(R.string.str_unauthorzed));

                    break;
                case 3:                   //  page not found
                    myView.showDialog(PageWerkzApp.getAppContext().getString(R.string.str_url_not_found));
                    break;
                case 4:                   //  bad gateway
                    myView.showDialog(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;
                case 5:                   //  bad gateway
                    myView.showDialog(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;
                case 6:                   //  bad gateway
                    myView.showDialog(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;
            }
        }
    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }
}
