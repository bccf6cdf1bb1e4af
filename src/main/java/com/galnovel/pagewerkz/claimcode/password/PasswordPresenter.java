/*
 * Registers the claim with the server and, for a guest, stores the reply as account data.
 * registerUser locks Continue and calls PageWerkzApp.registerPassword with the constructor's claim
 * code, type and email plus the entered password and name. The callback then saves the session
 * fields, prepares per-user database files and shows the success dialog; saving must come first
 * because the file names use the stored user ID.
 */
package com.galnovel.pagewerkz.claimcode.password;

import com.crashlytics.android.Crashlytics;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.fragment.AccountFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PasswordPresenter implements PasswordContract.myPresenter {
    private PasswordContract.myView view;
    private String claimCode;
    private String type, preferEmail;
    /**
     * Formats the login date as two-digit day, short month name and two-digit year in the default
     * locale.
     */
    SimpleDateFormat formatter;

    PasswordPresenter(PasswordContract.myView view, String claimCode, String type, String preferEmail) {
        this.view = view;
        this.claimCode = claimCode;
        this.type = type;
        this.preferEmail = preferEmail;
        formatter = new SimpleDateFormat("dd MMM yy");
    }

    @Override
    public void registerUser(String preferPassword, String perferName) {
        view.disableContinue();
        Timber.d("calimCode %s,type %s,preferEmail %s,perferName %s", claimCode, type, preferEmail, perferName);
        PageWerkzApp.registerPassword(claimCode, type, preferEmail, preferPassword, perferName, new CallBackAPI() {
            @Override
            public void onStart(String result, CallBackSource source) {

            }

            @Override
            public void onSuccess(String result, CallBackSource source) {
                // Only a guest reply is processed; for a non-guest the reply is ignored and only
                // Continue is re-enabled.
                if (PageWerkzApp.getIsGuest()) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        saveDataToSharePref(jsonObject);
                        prepareDatabases();
                        // The guest flag is cleared only after saving and file setup finish; a
                        // JSONException before it leaves the flag set and skips the dialog, while
                        // fields already saved stay saved.
                        PageWerkzApp.setIsGuest(false);
                        // The reply must also carry a count field, shown in the success dialog.
                        String numCount = jsonObject.getString("count");
                        view.showSuccessDialog(numCount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after the reply is handled, including after a caught JSONException;
                // onFailure re-enables Continue whatever the status.
                view.enableContinue();

            }

            @Override
            public void onFailure(String result, CallBackSource source) {
                view.enableContinue();

            }

            @Override
            public void onProgress(long bytesRead, long contentLength, String message, CallBackSource source) {

            }

            @Override
            public void onScroll(CallBackSource source) {

            }

            @Override
            public void onScrollTop(CallBackSource source) {

            }

            @Override
            public void onScrollBottom(CallBackSource source) {

            }
        });

    }

    /**
     * Token, TokenExpiryDate, idUser, Key, ServerTime, UserType, ApiKey and Settings are required,
     * while Username is written only when present. Fields are written one by one, so a missing key
     * throws after the earlier ones are set; the catch prints and rethrows to the caller.
     */
    private void saveDataToSharePref(JSONObject jsonObject) throws JSONException {
        try {
            PageWerkzApp.setToken(jsonObject.getString("Token"));
            if (jsonObject.has("Username")) {
                PageWerkzApp.setUsername(jsonObject.getString("Username"));
            }
            PageWerkzApp.setTokenExpiryDate(jsonObject.getString("TokenExpiryDate"));
            PageWerkzApp.setLastUpdateTime("");//lastUpdatedTime
            PageWerkzApp.setUserID(jsonObject.getString("idUser"));
            PageWerkzApp.setKey(jsonObject.getString("Key"));
            String serverTime = jsonObject.getString("ServerTime");
            // Stores device clock minus server clock in seconds: a device time of 1000 and
            // ServerTime "990" store "10". A non-numeric ServerTime throws NumberFormatException,
            // which the catch below does not handle.
            long currentTime = System.currentTimeMillis() / 1000;
            long diffTime = currentTime - Long.parseLong(serverTime);
            PageWerkzApp.setServerTime(Long.toString(diffTime));
            PageWerkzApp.setUserType(jsonObject.getString("UserType"));
            PageWerkzApp.setApiKey(jsonObject.getString("ApiKey"));
            Date date = Calendar.getInstance().getTime();
            PageWerkzApp.setLoginDate(formatter.format(date));
            // Settings holds a JSON object encoded as a string, so it is parsed a second time;
            // each flag is read with getBoolean and stored as "true" or "false".
            JSONObject jsonSettings = new JSONObject(jsonObject.getString("Settings"));
            PageWerkzApp.setEgazetteFlag(String.valueOf(jsonSettings.getBoolean("eGazette")));
            PageWerkzApp.setCarrotZFlag(String.valueOf(jsonSettings.getBoolean("carrotz")));
            PageWerkzApp.setCarrotProfileFlag(String.valueOf(jsonSettings.getBoolean("carrotzProfile")));

            PageWerkzApp.setSoundingFlag(String.valueOf(jsonSettings.getBoolean("soundingBoard")));
            PageWerkzApp.setReviewFlag(String.valueOf(jsonSettings.getBoolean("review")));
            PageWerkzApp.setLiveBookFlag(String.valueOf(jsonSettings.getBoolean("liveBook")));

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sets up per-user database files in the settings folder of the sync directory, using the user
     * ID just stored.
     */
    private void prepareDatabases() {
        AccountFragment.setBookCount();
        Crashlytics.setUserEmail(PageWerkzApp.getUsername());
        Crashlytics.setUserName(PageWerkzApp.getUserID());

        // setting.db is copied from assets only when absent, then renamed to the user ID plus .db
        // unless that file exists; user ID 42 gives settings/42.db, and if 42.db already exists
        // setting.db is left in place.
        File oldFile = new File(PageWerkzApp.getSyncDir() + "settings/setting.db");
        if (!oldFile.exists()) {
            PageWerkzApp.copyFileFromAssets("setting.db", oldFile);
        }

        // Replace setting.db with UserID.db
        File dir = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (dir.exists()) {
            // Rename filename to userID.db
            File from = new File(dir, "setting.db");
            File to = new File(dir, PageWerkzApp.getUserID() + ".db");
            if (!to.exists() && from.exists()) {
                from.renameTo(to);
            }
        }

        PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);
        // CarrotZ database
        File oldFileCarrotZ = new File(PageWerkzApp.getSyncDir() + "settings/setting_carrotz.db");
        // Copy setting_carrotz from assets (if not exists)
        if (!oldFileCarrotZ.exists()) {
            PageWerkzApp.copyFileFromAssets("setting_carrotz.db", oldFileCarrotZ);
        }

        // Replace setting_carrotz.db with UserID_carrotz.db
        File dirCarrotZ = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (dirCarrotZ.exists()) {
            // Rename filename to userID_carrotz.db
            File from = new File(dirCarrotZ, "setting_carrotz.db");
            File to = new File(dirCarrotZ, PageWerkzApp.getUserID() + "_carrotz.db");
            if (!to.exists() && from.exists()) {
                from.renameTo(to);
            }
        }
    }


}
