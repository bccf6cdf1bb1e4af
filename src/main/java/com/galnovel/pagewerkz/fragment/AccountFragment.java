/*
 * Runs the account tab: signs a user in by email and password, as a guest, or through an Okta OIDC
 * browser flow, then stores the session, prepares per-user settings databases and restarts
 * MainActivity. Requests go through PageWerkzApp and come back via onSuccess, onFailure and
 * onProgress, which branch on CallBackSource to carry each flow on: login, then organisation
 * choice or device release, then saving. Views and the current instance sit in static fields so
 * static helpers such as ShowHideControl, setBookCount and Logout can redraw the screen; these
 * assume onCreateView has run inside MainActivity. It also compares the reading library's MD5 with
 * the server's and downloads updates.
 */
package com.galnovel.pagewerkz.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.okta.oidc.AuthorizationStatus;
import com.okta.oidc.ResultCallback;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.util.AuthorizationException;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.ForgetPasswordActivity;
import com.galnovel.pagewerkz.activity.LegacyActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.PagerActivity;
import com.galnovel.pagewerkz.activity.SettingActivity;
import com.galnovel.pagewerkz.adapter.DeviceAdapter;
import com.galnovel.pagewerkz.adapter.OrganizationRVAdapter;
import com.galnovel.pagewerkz.claimcode.QRCodeCaptureActivity;
import com.galnovel.pagewerkz.oauth.OAuthWebViewActivity;
import com.galnovel.pagewerkz.register.RegisterActivity;
import com.galnovel.pagewerkz.ui.account.AccountViewModel;
import com.galnovel.pagewerkz.utils.UpdateCheckerFragment;
import com.galnovel.pagewerkz.utils.Utality;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements ConnectivityReceiverListener so that playView reacts to network changes while the
 * fragment is resumed.
 */
public class AccountFragment extends Fragment implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * True from the first download progress callback until that download's success or failure
     * callback; playView reads it to cancel the running download and close its dialog when
     * connectivity changes.
     */
    public static boolean libFlag = false;
    /**
     * Static view references are assigned in initIDs, so they point at the views of the most
     * recently created fragment, which is what the static methods below work on.
     */
    public static RelativeLayout loginLayout;
    private static LinearLayout originalAccLayout;
    private static RelativeLayout oauthAccLayout;
    public static RelativeLayout infoLayout;
    private static LinearLayout box;
    private static EditText et_username, et_password;
    private static TextView appVersionTextView,appVersionOauthTextView;
    public static RelativeLayout toolbarAccount;
    public static RelativeLayout orLayout;
    /**
     * Most recent instance, set first thing in onCreateView; static methods and network callbacks
     * use it as the CallBackAPI target and to reach the hosting activity.
     */
    private static AccountFragment accFragment;
    private static ImageView orgLogo, orgBanner;
    private static Button btnSettings, btn_Legacy, btnClaim,guestButton,btnOAuthGuest,oauthLogInButton;
    private static Button btnForgotPwd, btnChangePwd, btn_login;
    /**
     * Formats the login date saved in saveDataToSharePref as day, short month name and two-digit
     * year.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");
    /**
     * Progress bar inside the library dialog, looked up after a download is started; onProgress
     * writes to it.
     */
    public static ProgressBar libBar;
    /**
     * Holds the client of the most recent downloadLibrary call; playView cancels its requests.
     */
    public static AsyncHttpClient libclient;
    CallBackAPI callBackAPI;
    /**
     * dialog is reused: initIDs creates a plain one for library download progress, and the device
     * and organisation screens replace it with full-screen dialogs, so a later library download
     * draws into whichever one is current. openDialog holds the quick guide.
     */
    Dialog dialog,openDialog;
    DeviceAdapter deviceAdapter;
    public static TextView numLibBooks, numLocalBooks, txtLocalBooks;
    private boolean isFirstTime;
    private ProgressDialog pdLogin;
    private ImageButton updatePluginImageButton;
    private ImageButton updateClientImageButton;
    private TextView txtAppVersion, txtLastCheck, txtAccName, txtForgetPwd, txtAuthorizedTo, txtAPIVersion,
            txtAuthorizeDate, txtDetails, txtBookCount,txtForgetPasswordOauth,oAuthOrTextView;
    private TextView tilPassword, tilUserName;
    private View rootView;
    /**
     * Request code for OAuthWebViewActivity; onActivityResult matches it to continue the login.
     */
    private static final int REQ_OAUTH = 123;
    private ImageButton btnQuickGuide;
    /**
     * Index of the chosen organisation in a multi-organisation login response; -1 means none
     * chosen. It is kept until a device release finishes, so the INACTIVE branch saves the same
     * entry.
     */
    int organizationIndex = -1;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Raw body of the last LOGIN success, kept so it can be saved once a device has been released.
     */
    private String loginResponse = "";
    /**
     * Id and name of the device tapped in the release dialog; the name fills the confirmation text
     * and the id is sent to deactivate it.
     */
    String deviceID = "";
    String deviceName = "";
    /**
     * True while the quick guide dialog is open, so onConfigurationChanged knows to rebuild it.
     */
    private boolean qGShowing = false;
    private TextView txtLogo;
    private ProgressBar progress;
    ProgressDialog progressDialog;
    /**
     * Set when the LIBRARIES response carries a hash that differs from the local one; playView
     * reads it to show the update button again after connectivity returns.
     */
    public boolean updatePluginAvailable=false;
    private AccountViewModel vm;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is published before anything else because the Okta callback, initIDs and
        // the static helpers all read accFragment.
        accFragment = this;
        callBackAPI = this;

        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        // The Okta result handler is registered before any button on this screen can start a
        // sign-in, so that sign-in has a receiver.
        attacheOktaCallback();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The listener removes itself on its first call, so it fires for a single layout pass.
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v,
                                           int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }

        // Phones are held in portrait; tablets may rotate.
        if (!PageWerkzApp.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // initIDs must run before catchEvents, because catchEvents attaches listeners to views
        // that initIDs looks up.
        initIDs();

        catchEvents();

        Timber.d("Device name %s", PageWerkzApp.isTablet());

        // An empty token means nobody is signed in: the login form is shown, and the guest buttons
        // and the second "or" text appear only when showRegister is 1.
        if (PageWerkzApp.getToken().equals("")) {
            loginLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            toolbarAccount.setVisibility(View.GONE);
            orLayout.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            txtForgetPwd.setVisibility(View.VISIBLE);
            if (PageWerkzApp.showRegister == 1) {
                orLayout.setVisibility(View.VISIBLE);
                guestButton.setVisibility(View.VISIBLE);
                btnOAuthGuest.setVisibility(View.VISIBLE);
                oAuthOrTextView.setVisibility(View.VISIBLE);
            } else {
                orLayout.setVisibility(View.GONE);
                guestButton.setVisibility(View.GONE);
                btnOAuthGuest.setVisibility(View.GONE);
                oAuthOrTextView.setVisibility(View.GONE);
            }
        } else {
            // Signed in: the login button takes its change-user label, which its click handler
            // reads to choose sign-out, and when online the library list is requested so the
            // installed library can be compared; the reply comes back through this fragment's
            // callbacks.
            btn_login.setText(getResources().getString(R.string.str_chagne_user));
            loginLayout.setVisibility(View.GONE);
            originalAccLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            originalAccLayout.setVisibility(View.VISIBLE);
            toolbarAccount.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            orLayout.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            txtForgetPwd.setVisibility(View.GONE);

            if(Utality.isNetworkAvailable()) {
                PageWerkzApp.readLibraries(this);
            }
        }

        // Runs last, so its visibility choices, including the Okta-only layout, override the ones
        // set above.
        ShowHideControl();

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Obtains the AccountViewModel scoped to this fragment.
        vm = ViewModelProviders.of(this).get(AccountViewModel.class);

    }

    // set Book count
    public static void setBookCount() {
        // Does nothing unless the most recent instance is attached to an activity.
        if(accFragment.isAdded()) {
            numLibBooks.setText(PageWerkzApp.getBookCount());

            // Signed-out users always see 0 local books.
            if (!PageWerkzApp.getToken().equals("")) {
                String count = PageWerkzApp.getAllBooksCount();
                numLocalBooks.setText(count);
            } else {
                numLocalBooks.setText("0");
            }
            File directory = new File(PageWerkzApp.getContentsDir());
            // The size is in bytes and divided by 1,048,576 with integer division, so 5,500,000
            // bytes shows as ~5MB and anything under 1 MB as ~0MB.
            int size = (int) Utality.getFileSize(directory);
            int sizeInMb = (size / (1024 * 1024));
            // The singular label is used for counts of 0 or 1, the plural one otherwise.
            if (numLocalBooks.getText().equals("0") || numLocalBooks.getText().equals("1")) {
                txtLocalBooks.setText(PageWerkzApp.getAppContext().getString(R.string.str_book_on_device) + "[~" + sizeInMb + "MB" + "]");
            } else {
                txtLocalBooks.setText(PageWerkzApp.getAppContext().getString(R.string.str_books_on_device) + "[~" + sizeInMb + "MB" + "]");
            }
        }
    }

    /**
     * Method to check internet connection
     */
    private void checkConnection() {
        // Reads the current state once and applies it; onNetworkConnectionChanged applies later
        // changes.
        boolean isConnected = ConnectivityReceiver.isConnected();
        playView(isConnected);
    }

    private void playView(boolean isConnected) {
        // In both branches a running library download is cancelled and its dialog closed on any
        // connectivity change; only the update button's visibility differs.
        if (isConnected) {
            if (libFlag) {
                libclient.cancelAllRequests(true);
                dialog.dismiss();
            }
            // On reconnect the button comes back only if a newer library was seen earlier.
            if(updatePluginAvailable){
               updatePluginImageButton.setVisibility(View.VISIBLE);
            }
        } else {
            updatePluginImageButton.setVisibility(View.GONE);
            if (libFlag) {
                libclient.cancelAllRequests(true);
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        playView(isConnected);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        //  Register network connection changes monitor
        connectivityReceiver = new ConnectivityReceiver();
        // A fresh receiver is made on every resume and unregistered in onPause, so each
        // registration has exactly one matching unregistration.
        connectivityReceiver.setConnectivityReceiverListener(this);

        // Listens for the platform connectivity broadcast.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in the matching onResume; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Wires the guest, update, settings, portal, claim and guide buttons; results of the network
     * calls started here arrive in onSuccess and onFailure of accFragment.
     */
    private void catchEvents() {

        // Guest sign-in needs a connection: it shows the login progress, hides the keyboard and
        // moves focus off both fields before flagging the session as guest and sending the
        // request.
        guestButton.setOnClickListener(view -> {
            Timber.d("guestbuttonlistener");
            if (Utality.isNetworkAvailable()) {
                pdLogin.setMessage(getString(R.string.str_logging_in));
                pdLogin.show();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                et_username.clearFocus();
                et_password.clearFocus();
                btn_login.requestFocus();

                PageWerkzApp.setIsGuest(true);
                PageWerkzApp.loginAsGuest(accFragment);
            } else {
                showNoInternetConnection(view);
            }

        });

        // Same guest flow as guestButton, for the button shown on the Okta layout.
        btnOAuthGuest.setOnClickListener(view -> {
            Timber.d("guestbuttonlistener");
            if (Utality.isNetworkAvailable()) {
                pdLogin.setMessage(getString(R.string.str_logging_in));
                pdLogin.show();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                et_username.clearFocus();
                et_password.clearFocus();
                btn_login.requestFocus();

                PageWerkzApp.setIsGuest(true);
                PageWerkzApp.loginAsGuest(accFragment);
            } else {
                showNoInternetConnection(view);
            }

        });

        // Starts a download for each entry of the cached library list. The dialog's content and
        // libBar are set right after each request is issued; the request runs asynchronously, and
        // the progress callbacks that use them come afterwards.
        updatePluginImageButton.setOnClickListener(view -> {
            if (Utality.isNetworkAvailable()) {

                if (PageWerkzApp.libraries != null) {
                    try {
                        if (PageWerkzApp.libraries.length() > 0) {

                            for (int x = 0; x < PageWerkzApp.libraries.length(); x++) {

                                JSONObject obj = PageWerkzApp.libraries.getJSONObject(x);
                                // Each call makes a new client and stores it in libclient.
                                downloadLibrary(obj.getString("UrlAndroid"), accFragment);
                                dialog.setContentView(R.layout.dialog_library);
                                libBar = dialog.findViewById(R.id.progressBar2);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                } else {
                    // No list cached yet: it is only fetched here, and the download needs another
                    // tap once the reply has been processed.
                    PageWerkzApp.readLibraries(accFragment);
                }

            } else {
                Snackbar snackbar = Snackbar.make(view, getString(R.string.str_check_internet_library), Snackbar.LENGTH_SHORT);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(Color.parseColor("#fe003c"));
                snackbar.show();
            }

        });

        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit is copied into the stored username, so it follows the field,
                // including when the field is cleared.
                PageWerkzApp.setUsername(editable.toString());
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountFragment.this.startActivity(new Intent(AccountFragment.this.getActivity(), SettingActivity.class));
            }
        });

        btn_Legacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountFragment.this.startActivity(new Intent(AccountFragment.this.getActivity(), LegacyActivity.class));
            }
        });

        // The portal entry is visible only for user type "4"; it is added over the whole content
        // area and onto the back stack, so Back removes it.
        View btnPortal = rootView.findViewById(R.id.btnPortal);
        btnPortal.setVisibility(PageWerkzApp.getUserType().equals("4") ? View.VISIBLE : View.GONE);
        btnPortal.setOnClickListener(v -> getActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new PortalFragment()).addToBackStack(null).commit());

        btnClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Claiming by QR code needs a connection; offline, the user gets an error dialog
                // instead of the scanner.
                if (Utality.isNetworkAvailable()) {
                    // For a simple QR code scanner //
                    Intent intent = new Intent(getActivity(), QRCodeCaptureActivity.class);
                    AccountFragment.this.startActivity(intent);


                } else {
                    showErrorDialog(getResources().getString(R.string.str_internet_problem));
                }
            }
        });

        btnQuickGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQGPage();
            }
        });


    }

    /**
     * Builds a new quick-guide dialog each time, sized to the display minus a margin of 20 px on
     * tablets and 10 px on phones, so a 1080 by 1920 phone display gives a 1070 by 1910 window.
     */
    private void showQGPage() {

        qGShowing = true;
        openDialog = new Dialog(getActivity());
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.layout_quickguide);
        Display display = openDialog.getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        Window window = openDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        if (PageWerkzApp.isTablet()) {
            height = height - 20;
            wlp.height = height;
            width = width - 20;
            wlp.width = width;

        } else {
            Timber.e("WIDTH QG " + width);
            height = height - 10;
            wlp.height = height;
            width = width - 10;
            wlp.width = width;
        }
        openDialog.getWindow().setAttributes(wlp);
        openDialog.getWindow().setGravity(Gravity.CENTER);
        // The guide is a bundled HTML page with scripts enabled; zoom is off and the zoom buttons
        // are hidden.
        WebView wvCarrotz = openDialog.findViewById(R.id.eulawebView);
        wvCarrotz.getSettings().setJavaScriptEnabled(true);
        wvCarrotz.getSettings().setSupportZoom(false);
        wvCarrotz.getSettings().setBuiltInZoomControls(true);
        wvCarrotz.getSettings().setDisplayZoomControls(false);
        String Url = "file:///android_asset/quick_guide/index.html";
        wvCarrotz.loadUrl(Url);
        openDialog.show();
        Button btnCloseQG = openDialog.findViewById(R.id.btnCloseQG);
        // Closing clears qGShowing so that a later configuration change does not reopen the guide.
        btnCloseQG.setOnClickListener(view -> {
            openDialog.dismiss();
            qGShowing = false;
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations are handled the same way: an open guide is dismissed and rebuilt so it
        // picks up the new display size.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (qGShowing) {
                openDialog.dismiss();
                qGShowing = false;
                showQGPage();
            }
        } else {
            if (qGShowing) {
                openDialog.dismiss();
                qGShowing = false;
                showQGPage();
            }
        }

    }

    /**
     * Shows the offline message at the top of the screen; the cast requires the snackbar's parent
     * layout to use FrameLayout.LayoutParams.
     */
    void showNoInternetConnection(View view) {
        Snackbar snackbar = Snackbar.make(view, getString(R.string.str_check_internet_library), Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView
                .getLayoutParams();
        params.gravity = Gravity.TOP;
        sbView.setBackgroundColor(Color.parseColor("#fe003c"));
        sbView.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * Fetches a library archive into a temporary file and reports start, progress, success and
     * failure to callback under DOWNLOAD_LIBRARY. The device user agent is sent both as the
     * x-user-agent header and as the client's own user agent.
     */
    public static void downloadLibrary(final String path, final CallBackAPI callback) {
        libclient = new AsyncHttpClient();
        libclient.addHeader("x-user-agent", DeviceInfo.getUserAgent());

        libclient.setUserAgent(DeviceInfo.getUserAgent());
        libclient.get(path, new FileAsyncHttpResponseHandler(PageWerkzApp.getAppContext()) {
            @Override
            public void onStart() {
                callback.onStart("Start", CallBackSource.DOWNLOAD_LIBRARY);
                Timber.i("Download LibraryStart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Timber.i("Download LibrarySuccess");

                // Unless the library directory already exists, nothing is extracted and neither
                // success nor failure is reported.
                File libDir = new File(PageWerkzApp.getLibraryDir());

                if (libDir.exists()) {
                    try {
                        String libHash = Utality.generateMD5forLib(file);
                        String expectedHash = PageWerkzApp.md5;
                        // PageWerkzApp.md5 is the server hash stored from the LIBRARIES reply.
                        // When it is set and differs, ignoring case, from the file's MD5, the file
                        // is deleted and the failure value is "MD5"; a null or empty expected hash
                        // skips the check.
                        if (expectedHash != null && !expectedHash.isEmpty() && !expectedHash.equalsIgnoreCase(libHash)) {
                            Timber.e("Download Library MD5 mismatch");
                            file.getCanonicalFile().delete();
                            callback.onFailure("MD5", CallBackSource.DOWNLOAD_LIBRARY);
                            return;
                        }

                        // The archive is unpacked only after the check passes; its hash is then
                        // recorded, so the next LIBRARIES comparison matches, and the temporary
                        // file is deleted.
                        Utality.extract(file, libDir);

                        Timber.i("Download LibraryExtract Success");
                        PagerActivity.writeMD5ToLibrary(libHash);
                        file.getCanonicalFile().delete();
                        Timber.i("Download LibraryDeleted cache file");
                        callback.onSuccess("Success", CallBackSource.DOWNLOAD_LIBRARY);
                    } catch (Exception e) {
                        // Any error while hashing, extracting, recording or deleting is reported
                        // as a failure carrying the exception's text.
                        e.printStackTrace();
                        callback.onFailure(e.toString(), CallBackSource.DOWNLOAD_LIBRARY);
                    }
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The HTTP status becomes the failure value, as a decimal string.
                callback.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_LIBRARY);
            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Progress is passed on unchanged, with an empty message.
                callback.onProgress(bytesWritten, totalSize, "", CallBackSource.DOWNLOAD_LIBRARY);
            }

            @Override
            public void onFinish() {
                Timber.i("Download LibraryFinish");
            }
        });
    }

    /**
     * Finds and styles every view, fills in the account details and attaches the login handlers.
     * dialog and pdLogin are created first because handlers set up here and in catchEvents use
     * them.
     */
    private void initIDs() {
        dialog = new Dialog(this.getContext());
        pdLogin = new ProgressDialog(accFragment.getActivity());


        //Button
        btn_login = rootView.findViewById(R.id.btn_login);
        btn_login.setTypeface(PageWerkzApp.roboMedium);

        guestButton = rootView.findViewById(R.id.btn_guest);
        guestButton.setTypeface(PageWerkzApp.roboMedium);

        oauthLogInButton = rootView.findViewById(R.id.btn_oauth_login);
        oauthLogInButton.setTypeface(PageWerkzApp.roboMedium);

        btnOAuthGuest = rootView.findViewById(R.id.btn_oauth_guest);
        btnOAuthGuest.setTypeface(PageWerkzApp.roboMedium);

        oAuthOrTextView = rootView.findViewById(R.id.txtOauthOR);
        oAuthOrTextView.setTypeface(PageWerkzApp.roboRegular);

        //ImageView
        orgLogo = rootView.findViewById(R.id.org_logo);
        orgBanner = rootView.findViewById(R.id.org_banner);

        // RelativeLayout
        toolbarAccount = rootView.findViewById(R.id.toolbar_account);

        //EditText
        et_username = rootView.findViewById(R.id.et_email);
        et_username.setTypeface(PageWerkzApp.roboRegular);
        et_password = rootView.findViewById(R.id.et_password);
        et_password.setTypeface(PageWerkzApp.roboRegular);

        //TextView
        txtDetails = rootView.findViewById(R.id.txtdetails);
        txtDetails.setTypeface(PageWerkzApp.roboRegular);


        //ImageButton
        updateClientImageButton = rootView.findViewById(R.id.tv_update_client_account_fragment);
        updatePluginImageButton = rootView.findViewById(R.id.tv_update_plugin_account_fragment);

        appVersionTextView = rootView.findViewById(R.id.tv_app_version_account_fragment);
        appVersionTextView.setTypeface(PageWerkzApp.roboRegular);

        appVersionOauthTextView = rootView.findViewById(R.id.tv_app_version_account_oauth);
        appVersionOauthTextView.setTypeface(PageWerkzApp.roboRegular);


        //Account layouts
        originalAccLayout = rootView.findViewById(R.id.origin_account_layout);
        oauthAccLayout = rootView.findViewById(R.id.oauth_account_layout);


        txtLastCheck = rootView.findViewById(R.id.txtLastCheck);
        txtLastCheck.setTypeface(PageWerkzApp.roboRegular);
        txtAppVersion = rootView.findViewById(R.id.txtAppVersion);
        txtAppVersion.setTypeface(PageWerkzApp.roboRegular);
        txtAPIVersion = rootView.findViewById(R.id.txtAPIVersion);
        txtAPIVersion.setTypeface(PageWerkzApp.roboRegular);

        // The library version shown is the first six characters of the stored hash; Math.min lets
        // a shorter hash be shown whole.
        String strHash = Utality.readHashforLibrary();
        String versionCode = strHash.substring(0, Math.min(strHash.length(), 6));

        txtAPIVersion.setText(getString(R.string.str_library_version) + " :" + versionCode);
        txtBookCount = rootView.findViewById(R.id.txtBooksCount);
        txtBookCount.setTypeface(PageWerkzApp.roboRegular);
        txtLocalBooks = rootView.findViewById(R.id.txtLocalBooks);
        txtLocalBooks.setTypeface(PageWerkzApp.roboRegular);
        btnSettings = rootView.findViewById(R.id.btn_Setting);
        btnSettings.setTypeface(PageWerkzApp.roboRegular);
        btn_Legacy = rootView.findViewById(R.id.btn_Legacy);
        btn_Legacy.setTypeface(PageWerkzApp.roboRegular);
        btnClaim = rootView.findViewById(R.id.btnClaim);
        btnClaim.setTypeface(PageWerkzApp.roboRegular);

        // The same app version text is shown on all three layouts.
        txtAppVersion.setText(getResources().getString(R.string.str_app_version) + " " + DeviceInfo.getAppVersion());
        appVersionTextView.setText(getResources().getString(R.string.str_app_version) + " " + DeviceInfo.getAppVersion());
        appVersionOauthTextView.setText(getResources().getString(R.string.str_app_version) + " " + DeviceInfo.getAppVersion());

        txtLastCheck.setText(getResources().getString(R.string.str_last_check_on) + " " + PageWerkzApp.getLastAPICall());
        txtAccName = rootView.findViewById(R.id.tv_user_email);
        txtAccName.setTypeface(PageWerkzApp.roboRegular);
        txtAccName.setText(PageWerkzApp.getUsername());
        txtAuthorizeDate = rootView.findViewById(R.id.txtAuthorizeDate);
        txtAuthorizeDate.setTypeface(PageWerkzApp.roboRegular);
        txtAuthorizeDate.setText(getResources().getString(R.string.str_authorized_on) + " " + PageWerkzApp.getLoginDate());
        numLibBooks = rootView.findViewById(R.id.numLibBooks);
        numLibBooks.setTypeface(PageWerkzApp.roboRegular);
        numLibBooks.setText(PageWerkzApp.getBookCount());
        numLocalBooks = rootView.findViewById(R.id.numLocalBooks);
        numLocalBooks.setTypeface(PageWerkzApp.roboRegular);
        txtAuthorizedTo = rootView.findViewById(R.id.txtAuthorizedTo);
        txtAuthorizedTo.setTypeface(PageWerkzApp.roboLight);
        // Same book count and size computation as setBookCount, done inline while the views are
        // first filled.
        if (!PageWerkzApp.getToken().equals("")) {
            String count = PageWerkzApp.getAllBooksCount();
            numLocalBooks.setText(count);
        } else {
            numLocalBooks.setText("0");
        }
        File directory = new File(PageWerkzApp.getContentsDir());
        int size = (int) Utality.getFileSize(directory);
        int sizeInMb = (size / (1024 * 1024));
        if (numLocalBooks.getText().equals("0") || numLocalBooks.getText().equals("1")) {
            txtLocalBooks.setText(getResources().getString(R.string.str_book_on_device) + "[~" + sizeInMb + "MB" + "]");
        } else {
            txtLocalBooks.setText(getResources().getString(R.string.str_books_on_device) + "[~" + sizeInMb + "MB" + "]");
        }
        btnChangePwd = rootView.findViewById(R.id.btn_logout);
        btnChangePwd.setTypeface(PageWerkzApp.roboMedium);
        btnForgotPwd = rootView.findViewById(R.id.btn_forgot);
        btnForgotPwd.setTypeface(PageWerkzApp.roboMedium);
        tilUserName = rootView.findViewById(R.id.tilUsername);
        tilUserName.setTypeface(PageWerkzApp.roboRegular);
        tilPassword = rootView.findViewById(R.id.tilPassword);
        tilPassword.setTypeface(PageWerkzApp.roboRegular);
        txtForgetPwd = rootView.findViewById(R.id.txtForgetPassword);
        txtForgetPasswordOauth = rootView.findViewById(R.id.txtForgetPasswordOauth);
        btnQuickGuide = rootView.findViewById(R.id.btnQuickGuide);


        // The update button appears for any update type above 0; checkClientUpdate then decides
        // what to show.
        if (PageWerkzApp.getUpdateType() > 0) {
            updateClientImageButton.setVisibility(View.VISIBLE);
        }

        progressDialog = new ProgressDialog(getActivity());
        updateClientImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClientUpdate();


            }
        });

        // Register is reached from the login screen; both forgot-password links open the same
        // activity.
        txtForgetPwd.setOnClickListener(view -> startActivity(new Intent(getActivity(), ForgetPasswordActivity.class)));
        rootView.findViewById(R.id.txtRegister).setOnClickListener(view -> startActivity(new Intent(getActivity(), RegisterActivity.class)));
        txtForgetPasswordOauth.setOnClickListener(view -> startActivity(new Intent(getActivity(), ForgetPasswordActivity.class)));




        // The button's label is its mode: the authorize label starts a login, while the
        // change-user label, set in onCreateView for signed-in users, asks to sign out. Logout
        // puts the authorize label back.
        btn_login.setOnClickListener(view -> {
            if (btn_login.getText().toString().equals(getResources().getString(R.string.str_authorize))) {
                if (Utality.isNetworkAvailable()) {
                    // The email is trimmed and lower-cased and the password trimmed; if either is
                    // empty after that, a warning is shown and nothing is sent.
                    String email = et_username.getText().toString().trim().toLowerCase();
                    String password = et_password.getText().toString().trim();

                    // Check for empty data in the form
                    if (!email.isEmpty() && !password.isEmpty()) {
                        pdLogin.setMessage(getString(R.string.str_logging_in));
                        pdLogin.show();

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                        et_username.clearFocus();
                        et_password.clearFocus();
                        btn_login.requestFocus();

                        // Marks the main activity's idling resource busy before the asynchronous
                        // login starts, and clears the guest flag so the request counts as a
                        // normal account.
                        PageWerkzApp.getMainActivity().getIdlingResource().increment();
                        PageWerkzApp.setIsGuest(false);
                        PageWerkzApp.login(email, password, accFragment);
                        et_username.setText("");
                        // clearing the field emptied the stored username through its watcher
                        PageWerkzApp.setUsername(email);
                    } else {
                        // Prompt user to enter credentials
                        Snackbar snackbar = Snackbar.make(view, getString(R.string.str_fields_empty), Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView
                                .getLayoutParams();
                        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        sbView.setBackgroundColor(Color.parseColor("#fe003c"));
                        sbView.setLayoutParams(params);
                        snackbar.show();

                    }
                } else {
                    showNoInternetConnection(view);
                }
            } else if (btn_login.getText().toString().equals(getResources().getString(R.string.str_chagne_user))) {

                // Sign-out asks for confirmation first; Cancel only closes the dialog.
                new AlertDialog.Builder(accFragment.getActivity())
                        .setTitle(getString(R.string.str_logout_title))
                        .setMessage(getString(R.string.str_logout_confirm))
                        .setPositiveButton(getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a session from the sign-in service has one there to end first.
                                if (PageWerkzApp.getPrefToken().equals("")) {
                                    Logout();
                                } else {
                                    PageWerkzApp.oktaAuthClient.signOutOfOkta(requireActivity());
                                }

                            }
                        })
                        .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }
                        })
                        .show();

            }
        });

        // These three layouts are looked up last, and onCreateView uses them only after initIDs
        // returns.
        loginLayout = rootView.findViewById(R.id.loginLayout);
        infoLayout = rootView.findViewById(R.id.infoLayout);
        orLayout = rootView.findViewById(R.id.orLayout);

        // The label above each field takes the login colour while its field has focus and the
        // unselected colour otherwise.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    tilUserName.setTextColor(getResources().getColor(R.color.login_bg));
                } else {
                    tilUserName.setTextColor(getResources().getColor(R.color.unselected_text_color));
                }

            }
        });
        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    tilPassword.setTextColor(getResources().getColor(R.color.login_bg));
                } else {
                    tilPassword.setTextColor(getResources().getColor(R.color.unselected_text_color));
                }
            }
        });

        // Starts the Okta browser sign-in; the outcome arrives in the handler registered by
        // attacheOktaCallback.
        oauthLogInButton.setOnClickListener(view -> {
            Timber.d("CALL OAUTH");

           makeOktaAuth();

        });

    }

    /**
     * Registers the Okta result handler on the shared auth client, bound to the hosting activity.
     * The session client is fetched once here and read when authorization succeeds; a cancel does
     * nothing.
     */
    private void attacheOktaCallback() {
        SessionClient sessionClient = PageWerkzApp.oktaAuthClient.getSessionClient();
        PageWerkzApp.oktaAuthClient.registerCallback(new ResultCallback<AuthorizationStatus, AuthorizationException>() {
            @Override
            public void onSuccess(AuthorizationStatus status) {

                Timber.d("okta auth status %s",status);

                if (status == AuthorizationStatus.AUTHORIZED) {
                    Timber.d("auth success");

                    try {
                        Timber.d("token received");

                        // The login flag, token and Bearer type are saved before callOAuthLogin,
                        // which reads the token back from preferences.
                        PageWerkzApp.setPrefIsLogin("true");
                        PageWerkzApp.setPrefToken(sessionClient.getTokens().getAccessToken());
                        PageWerkzApp.setPrefTokenType("Bearer");

                        callOAuthLogin("true");

                    } catch (AuthorizationException e) {
                        // If the tokens cannot be read, the error is only logged and no server
                        // login starts.
                        e.printStackTrace();
                    }

                } else if (status == AuthorizationStatus.SIGNED_OUT) {
                    Timber.d("auth sign out ");
                    // The local Okta session is cleared before Logout resets the app session.
                    PageWerkzApp.oktaAuthClient.getSessionClient().clear();
                    Logout();
                }

            }

            @Override
            public void onCancel() {
                Timber.d("auth cancel");

            }

            @Override
            public void onError(String msg, AuthorizationException exception) {

                Timber.d("on error at okat %s",exception.errorDescription);
                Timber.d("error code %s ",exception.code);

                // Only the no-browser error gets a reaction, a prompt to install one; other errors
                // are only logged.
                if(exception.code ==AuthorizationException.GeneralErrors.NO_BROWSER_FOUND.code){
                    //Alert for downloading chrome
                    showChromeRequestDialog();
                }

            }
        }, requireActivity());
    }

    /**
     * Offers to install the browser: Install opens its store listing, Close only dismisses.
     */
    private void showChromeRequestDialog(){

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Require Google Chrome")
                .setMessage("We highly recommend to use Google Chrome for better experiences")
                .setPositiveButton("Install", (dialogInterface, i) -> {
                    goToChromeDownloadPage();
                    dialogInterface.dismiss();
                })
                .setNegativeButton("Close", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }).create().show();
    }

    private void goToChromeDownloadPage(){
        // The market: link needs an app that handles it; if none does, the same listing is opened
        // as a web page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.android.chrome")));
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + "com.android.chrome")));
        }

    }

    private void makeOktaAuth() {
        Timber.d("okta start");

        // A null payload starts sign-in with no extra authentication parameters.
        PageWerkzApp.oktaAuthClient.signIn(requireActivity(), null);

    }

    /**
     * Opens the authorization page in OAuthWebViewActivity; a RESULT_OK answer under REQ_OAUTH
     * makes onActivityResult continue with callOAuthLogin("false").
     */
    private void goOAuthLogin() {
        String url = "https://auth.example/dialog/authorize/YOUR_AUTHORIZE_ID?redirect_uri=com.galnovel.android.store.classwerkz://callback&client_id=YOUR_CLIENT_ID&response_type=code";
        Timber.e("URL %s", url);
        Intent intent = new Intent(getActivity(), OAuthWebViewActivity.class);
        intent.putExtra("URL", url);
        startActivityForResult(intent, REQ_OAUTH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Timber.e("LOGIN FRAG " + resultCode);

        // Only the web view flow is matched here; every result, this one included, is then also
        // passed to the Okta client so that its own sign-in and sign-out requests complete.
        if ((requestCode == REQ_OAUTH) && (resultCode == Activity.RESULT_OK)) {
            Timber.e("OAUTH SUCCESS");
            callOAuthLogin("false");
        }


        PageWerkzApp.oktaAuthClient.handleActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the saved access token as a Bearer value to the server login, with the login progress
     * shown. The Okta flow passes "true" as the priority flag and the web view flow "false"; a
     * FIRST_PRIORITY_TOKEN reply repeats the call with the value the server returned.
     */
    private void callOAuthLogin(String isFirstPriority) {

        Timber.d("Login to PW OAuth");
        pdLogin.setMessage(getString(R.string.str_logging_in));
        pdLogin.show();
        PageWerkzApp.oauthLogin("Bearer " + PageWerkzApp.getPrefToken(), accFragment, isFirstPriority);

    }

    private void checkClientUpdate() {

        int updateType = PageWerkzApp.getUpdateType();
        String changeLog = PageWerkzApp.getChangeLog();
        String latestVersion = PageWerkzApp.getLatestVersion();
        String playStoreURL = PageWerkzApp.getPlayStoreUrl();

        // Type 1 shows nothing, 2 an optional update dialog and 3 a forced one; any other value is
        // ignored.
        if (updateType > 0) {
            switch (updateType) {
                case 1:
                    break;
                case 2:
                    showUpdateCheckerDialog(latestVersion, changeLog, playStoreURL, false);
                    break;
                case 3:
                    showUpdateCheckerDialog(latestVersion, changeLog, playStoreURL, true);
                    break;
            }
        }
    }

    /**
     * Reports a navigation bar unless the device has both hardware Back and Home keys; a device
     * with Back alone, for example, gives true.
     */
    public static boolean isNavigationBarAvailable() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return !(hasBackKey && hasHomeKey);
    }

    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        // The platform's config_showNavigationBar value decides when that resource exists (id
        // above 0); otherwise a bar is assumed only when there is neither a permanent Menu key nor
        // a Back key.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {    // Check for keys
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }

    }

    /**
     * Sets the screen to its signed-out or signed-in state from the stored token, using the static
     * views of the latest instance; that instance's activity must be a MainActivity.
     */
    public static void ShowHideControl() {

        MainActivity mainActivity = ((MainActivity) accFragment.getActivity());
        if (PageWerkzApp.getToken().equals("")) {

           // Signed out in Okta mode: tabs are disabled and only the Okta layout is shown; the
           // rest of the signed-out setup is skipped.
           if(PageWerkzApp.isOauthLogin){
               mainActivity.disableTabs();
               oauthAccLayout.setVisibility(View.VISIBLE);
               originalAccLayout.setVisibility(View.GONE);
            }else {

               // Plain signed-out mode re-enables the tabs and shows the login form; the account
               // actions become INVISIBLE, so they keep their space in the layout.
               mainActivity.enableTabs();
               oauthAccLayout.setVisibility(View.GONE);
               originalAccLayout.setVisibility(View.VISIBLE);
               loginLayout.setVisibility(View.VISIBLE);
               orgBanner.setVisibility(View.VISIBLE);
               appVersionTextView.setVisibility(View.VISIBLE);
               infoLayout.setVisibility(View.GONE);
               toolbarAccount.setVisibility(View.GONE);
               btn_login.setBackgroundResource(R.drawable.authorize_selector);
               btnChangePwd.setVisibility(View.INVISIBLE);
               btnSettings.setVisibility(View.INVISIBLE);
               btn_Legacy.setVisibility(View.INVISIBLE);
               btnClaim.setVisibility(View.INVISIBLE);
            }

        } else {
            // Signed in: the account actions become visible, the login form and banner are hidden,
            // and the password buttons stay invisible.
            btn_login.setBackgroundResource(R.drawable.change_user_selector);
            btnChangePwd.setVisibility(View.INVISIBLE);
            btnChangePwd.setBackgroundResource(R.drawable.btn_black_bg);
            btnForgotPwd.setVisibility(View.INVISIBLE);
            btnForgotPwd.setBackgroundColor(Color.parseColor("#e8eaec"));
            btnForgotPwd.setBackgroundResource(R.drawable.btn_grey_bg);
            btnSettings.setVisibility(View.VISIBLE);
            btn_Legacy.setVisibility(View.VISIBLE);
            btnClaim.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            orgBanner.setVisibility(View.GONE);
            originalAccLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            toolbarAccount.setVisibility(View.VISIBLE);
            appVersionTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Continues whichever request finished, chosen by callBackSource; value is the response body
     * as a string.
     */
    @Override
    public void onSuccess(String value, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.LOGIN) {
            // The raw body is kept for the INACTIVE branch, and the progress dialog closes before
            // parsing.
            loginResponse = value;
            pdLogin.dismiss();
            // An object body is a single account. Status 1 means the device limit is reached, so
            // the device list is fetched; Status 0 saves the session and finishes the login; any
            // other value stops here.
            if (value.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(value);
                    saveApiKeyToTemp(json);
                    int status = json.getInt("Status");

                    if (status == 1) {
                        showDeviceChooseDialog();

                    } else if (status == 0) {
                        saveDataToSharePref(json);
                        prepareDatabases();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (value.startsWith("[")) {
                try {
                    // An array body lists organisations: more than one opens the chooser,
                    // otherwise entry 0 is used. An empty array makes the key lookup fail and
                    // checkStatusCode return -1, so nothing further happens.
                    JSONArray jsonArray = new JSONArray(value);
                    if (jsonArray.length() > 1) {
                        showOrganizationChooseDialog(jsonArray);

                    } else {
                        setOrganizationIndex(0);
                        saveApiKeyToTemp(jsonArray, 0);
                        int status = checkStatusCode(0, jsonArray);
                        if (status == 1) {
                            showDeviceChooseDialog();
                        } else if (status == 0) {
                            saveDataToSharePref(jsonArray, 0);
                            AccountFragment.ShowHideControl();
                            prepareDatabases();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Every LOGIN result also requests channels when online, whatever its status.
            if (Utality.isNetworkAvailable()) {
                PageWerkzApp.callChannels(accFragment);
            }

        } else if (callBackSource == CallBackSource.INACTIVE) {
            // A device was released: the device dialog closes, the adapter resets, orientation is
            // unlocked, and the login kept in loginResponse is saved, using organizationIndex when
            // it is an array.
            Timber.e("INACTIVE SUCCESSZZZZZ");
            dialog.dismiss();
            deviceAdapter.setFirstTime(true);
            accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            pdLogin.dismiss();
            Timber.i("INACTIVE OK RESPONSE" + value);
            if (loginResponse.startsWith("{")) {
                try {
                    saveDataToSharePref(new JSONObject(loginResponse));
                    prepareDatabases();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (loginResponse.startsWith("[")) {
                try {
                    saveDataToSharePref(new JSONArray(loginResponse), organizationIndex);

                    prepareDatabases();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (callBackSource == CallBackSource.DEVICES) {
            pdLogin.dismiss();


            // Orientation is locked to the current one while the device dialog is open; Return and
            // the INACTIVE success unlock it.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            } else {
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            try {
                // The body is the array of active devices. The new dialog replaces the dialog
                // field, and Remove stays disabled until a row is tapped.
                final JSONArray deviceArr = new JSONArray(value);
                dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.custom_release_device);
                final AppCompatButton btnRemoveDevice = dialog.findViewById(R.id.btn_device_continue);
                AppCompatButton btnGoBack = dialog.findViewById(R.id.btnReturn);

                btnRemoveDevice.setEnabled(false);
                btnRemoveDevice.setBackgroundResource(R.drawable.btn_remove_disable);

                TextView txtaccName = dialog.findViewById(R.id.tv_user_email);
                TextView deviceCount = dialog.findViewById(R.id.deviceCount);
                deviceCount.setText(deviceArr.length() + " " + getString(R.string.str_allow_num_device));


                txtaccName.setText(PageWerkzApp.getUsername());


                RecyclerView rvDevices;
                rvDevices = dialog.findViewById(R.id.rv_device_list);
                rvDevices.setLayoutManager(new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
                // An empty list leaves the RecyclerView without an adapter, so nothing can be
                // selected.
                if (deviceArr.length() > 0) {
                    deviceAdapter = new DeviceAdapter(PageWerkzApp.getAppContext(), deviceArr);
                    rvDevices.setAdapter(deviceAdapter);
                    deviceAdapter.notifyDataSetChanged();
                }

                rvDevices.addOnItemTouchListener(new RecyclerTouchListener(PageWerkzApp.getAppContext(), rvDevices, new ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        try {
                            // A tap records the device's id and name, marks the row selected in
                            // the adapter, enables Remove and colours the tapped row before the
                            // list redraws.
                            JSONObject deviceObj = deviceArr.getJSONObject(position);
                            deviceID = deviceObj.getString("idDevice");
                            deviceName = deviceObj.getString("name");
                            Timber.i("OPERATING SYSTEM" + deviceObj.getString("os"));
                            deviceAdapter.setSelected(position);
                            btnRemoveDevice.setEnabled(true);
                            btnRemoveDevice.setBackgroundResource(R.drawable.btn_remove_bg);
                            deviceAdapter.setFirstTime(false);

                            TextView txtDeviceName = view.findViewById(R.id.txtDeviceName);
                            TextView txtLoginDate = view.findViewById(R.id.txtLoginDate);
                            ImageView imgCheck = view.findViewById(R.id.iv_check_image);
                            txtDeviceName.setTextColor(Color.parseColor("#3878de"));
                            txtLoginDate.setTextColor(Color.parseColor("#3878de"));
                            imgCheck.setBackgroundResource(0);
                            imgCheck.setBackgroundResource(R.drawable.ic_checked);

                            deviceAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));

                btnRemoveDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Deactivation needs a connection and asks for confirmation; its result
                        // returns under INACTIVE.
                        if (Utality.isNetworkAvailable()) {
                            new AlertDialog.Builder(accFragment.getActivity())
                                    .setMessage(String.format(getString(R.string.str_remove_device_confirm), deviceName))
                                    .setPositiveButton(getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Timber.i("DEV ID 222" + deviceID);
                                            pdLogin.setMessage(getString(R.string.str_deactivating));
                                            pdLogin.show();

                                            PageWerkzApp.setInactiveDevice(accFragment, deviceID);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        } else {
                            Snackbar snackbar = Snackbar.make(view, getString(R.string.str_check_internet_library), Snackbar.LENGTH_SHORT);
                            View sbView = snackbar.getView();
                            sbView.setBackgroundColor(Color.parseColor("#fe003c"));
                            snackbar.show();
                        }

                    }
                });

                btnGoBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (callBackSource == CallBackSource.LIBRARIES) {


            try {
                // Stores the server list. For each entry the expected hash and URL are
                // overwritten, so after the loop they, and the button's visibility, reflect the
                // last entry; a hash that differs from the local one shows the update button when
                // online.
                PageWerkzApp.libraries = new JSONArray(value);
                Timber.e("LIBBBBBBBBBB" + PageWerkzApp.libraries.length());
                for (int x = 0; x < PageWerkzApp.libraries.length(); x++) {

                    JSONObject obj = PageWerkzApp.libraries.getJSONObject(x);
                    PageWerkzApp.md5 = obj.getString("MD5Android").trim();
                    PageWerkzApp.libURL = obj.getString("UrlAndroid");
                    Timber.i("SERVER MD5" + PageWerkzApp.md5);
                    Timber.i("LOCAL MD5" + Utality.readHashforLibrary());
                    if (!PageWerkzApp.md5.equalsIgnoreCase(Utality.readHashforLibrary())) {

                        if (Utality.isNetworkAvailable()) {
                            Timber.e("updatePluginImageButtonCHECK 777");
                            updatePluginImageButton.setVisibility(View.VISIBLE);
                            updatePluginAvailable=true;
                        } else {
                            updatePluginImageButton.setVisibility(View.GONE);
                        }

                    }else {
                        updatePluginImageButton.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (callBackSource == CallBackSource.DOWNLOAD_LIBRARY) {
            // The download finished: its progress dialog closes and the in-progress flag is
            // cleared.
            dialog.dismiss();
            libFlag = false;
        } else if (callBackSource == CallBackSource.FIRST_PRIORITY_TOKEN) {
            Timber.w("OAUth 1st Priority token received");
            // The server's value is passed back as the priority flag of a new OAuth login.
            callOAuthLogin(value);

        }

    }

    // Store the API key and token from the response into temporary variables
    private void saveApiKeyToTemp(JSONObject jsonObject) {
        try {
            // ApiKey is stored before Token is read, so a body that has ApiKey but no Token
            // updates only the key; a missing key is only logged.
            Utality.tmpAPI_key = jsonObject.getString("ApiKey");
            Utality.tmpToken = jsonObject.getString("Token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveApiKeyToTemp(JSONArray jsonArray,int index){
        try {
            // An index outside the array is only logged and leaves the temporary values as they
            // were.
            JSONObject jsonObject = jsonArray.getJSONObject(index);
            saveApiKeyToTemp(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Show Release Device Screen
     */
    private void showDeviceChooseDialog() {
        // pdLogin becomes non-cancellable here and nothing resets it, so later uses of it stay
        // non-cancellable; the device list arrives under DEVICES.
        pdLogin.setMessage(getString(R.string.str_get_device_list));
        pdLogin.setCancelable(false);
        pdLogin.show();
        PageWerkzApp.getAllDevices(accFragment);
    }

    /**
     * Create view to show organization list to choose
     */
    private void showOrganizationChooseDialog(final JSONArray jsonArray) {
        // Full-screen chooser for multi-organisation accounts; Continue is disabled until a row's
        // image is tapped, which records its index.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_multi_organization);
        final AppCompatButton organizationContinueButton = dialog.findViewById(R.id.btn_organization_continue);
        AppCompatButton btnGoBack = dialog.findViewById(R.id.btn_return_auth);
        organizationContinueButton.setBackgroundResource(R.drawable.btn_remove_disable);
        organizationContinueButton.setEnabled(false);

        TextView txtAccName = dialog.findViewById(R.id.tv_user_email);
        txtAccName.setText(PageWerkzApp.getUsername());

        RecyclerView rvOrganization = dialog.findViewById(R.id.rv_organization_list);
        rvOrganization.setLayoutManager(new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
        rvOrganization.setItemAnimator(new DefaultItemAnimator());
        rvOrganization.setHasFixedSize(true);

        final OrganizationRVAdapter adapter = new OrganizationRVAdapter(jsonArray);
        rvOrganization.setAdapter(adapter);
        adapter.setOnImageClickListener(new OrganizationRVAdapter.OnImageClickListener() {
            @Override
            public void onClick(int index) {
                if (!organizationContinueButton.isEnabled()) {
                    organizationContinueButton.setEnabled(true);
                }
                setOrganizationIndex(index);
            }
        });

        organizationContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a chosen index, the same Status rules as a single-organisation login apply;
                // the dialog closes either way.
                if (organizationIndex != -1) {
                    saveApiKeyToTemp(jsonArray,organizationIndex);
                    int statusCode = checkStatusCode(organizationIndex, jsonArray);
                    if (statusCode == 1) {
                        showDeviceChooseDialog();
                    } else if (statusCode == 0) {
                        saveDataToSharePref(jsonArray,organizationIndex);
                        prepareDatabases();
                    }
                }
                dialog.dismiss();
            }
        });

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Return unlocks orientation and closes the chooser without logging in.
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                dialog.dismiss();

            }
        });

        dialog.show();


    }

    /**
     * Returns the Status of the entry at organizationIndex, or -1 for a negative index, an index
     * past the end or an entry without Status; for a two-entry array, index 2 gives -1.
     */
    private int checkStatusCode(final int organizationIndex,final JSONArray jsonArray){
        int status = -1;
        if(organizationIndex > -1){
            try{
                JSONObject jsonObject = jsonArray.getJSONObject(organizationIndex);
                status = jsonObject.getInt("Status");
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Turns taps on RecyclerView rows into ClickListener.onClick calls carrying the tapped row's
     * position.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {


        private GestureDetector gestureDetector;
        private AccountFragment.ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final AccountFragment.ClickListener clickListener) {
            this.clickListener = clickListener;
            // The detector reports true only for a completed single tap; nothing in this listener
            // calls onLongClick.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every event goes through the detector so it can recognise the tap; returning false
            // means the gesture is never taken over, so scrolling and the row views still receive
            // it.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Callback for RecyclerTouchListener taps; the device list here acts only on onClick.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private void setOrganizationIndex(int index) {
        organizationIndex = index;
    }


    @Override
    public void onStart(String value, CallBackSource callBackSource) {

    }

    /**
     * value is an HTTP status as a string, with "0" shown as a socket timeout.
     */
    @Override
    public void onFailure(String value, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.LOGIN) {
            // A failed login always clears the guest flag that the guest buttons set before the
            // request.
            PageWerkzApp.setIsGuest(false);
            if (value.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 500, 502 and 504 share the bad-gateway message; any unlisted value gets the generic
            // failure message.
            switch (value) {
                case "404":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "400":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "0":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "502":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "500":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "401":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "504":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                default:
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_auth_unsuccessful));
                    break;
            }
        } else if (callBackSource == CallBackSource.DEVICES) {
            // Same mapping for the device list, except that unlisted values only close the
            // progress dialog.
            switch (value) {
                case "404":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "400":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "0":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "502":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "500":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "401":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "504":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                default:
                    pdLogin.dismiss();
                    break;
            }

        } else if (callBackSource == CallBackSource.INACTIVE) {
            // The progress dialog closes before the mapping, so an unlisted value leaves no
            // message.
            pdLogin.dismiss();
            switch (value) {
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                default:
                    break;
            }
        } else if (callBackSource == CallBackSource.DOWNLOAD_LIBRARY) {
            // A failed download closes its dialog, clears the in-progress flag and shows the
            // failure message whatever the value.
            dialog.dismiss();
            libFlag = false;
            showSnack(getString(R.string.str_download_unsuccessful));
        }
    }

    @Override
    public void onProgress(long length, long finalLength, String value, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.LOGIN) {
            Timber.e("LOGGING IN######");
        } else if (callBackSource == CallBackSource.DOWNLOAD_LIBRARY) {
            // The first progress call marks a download as running and shows the non-cancellable
            // dialog; the bar is scaled to the total, so 524,288 of 2,097,152 bytes fills a
            // quarter of it.
            libFlag = true;

            libBar.setMax((int) finalLength);
            libBar.setProgress(Integer.parseInt("" + length));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onScroll(CallBackSource callbackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    /**
     * Shows the update dialog fragment; checkClientUpdate passes isForceUpdate as true for update
     * type 3.
     */
    public void showUpdateCheckerDialog(String latestVersion, String changeLog, String playStoreUrl, boolean isForceUpdate) {

        UpdateCheckerFragment updateCheckerFragment = UpdateCheckerFragment.getInstance(latestVersion, changeLog, playStoreUrl, isForceUpdate);
        updateCheckerFragment.show(getActivity().getSupportFragmentManager(), "UpdateCheckerDialog");

    }


    /**
     * Method to show Snack bar
     */
    public void showSnack(String message) {

        // The message appears full width at the top, anchored to this fragment's root view.
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView
                .getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        sbView.setBackgroundColor(Color.parseColor("#fe003c"));
        sbView.setLayoutParams(params);
        snackbar.show();
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(message);
        // The OK button adds no action of its own beyond closing the dialog.
        dialogBuilder.setPositiveButton(getActivity().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Ends the app session and resets shared book state, then reopens MainActivity; the login
     * button label goes back to authorize, so its next tap starts a login.
     */
    public static void Logout() {

        PageWerkzApp.logout();
        PageWerkzApp.setIsGuest(false);

        // A new ReadingRoomFragment instance is used only to call ClearLibrary; the static
        // catalogue list is reset separately.
        ReadingRoomFragment fragment = new ReadingRoomFragment();
        fragment.ClearLibrary();

        PageWerkzApp.myBooks = new JSONArray();
        PageWerkzApp.newBooks = new JSONArray();
        PageWerkzApp.updateBooks = new JSONArray();
        ReadingRoomFragment.catalougeBooks = new JSONArray();
        PageWerkzApp.autoDownlaod = false;

        MainActivity mainActivity = (MainActivity) accFragment.getActivity();
        mainActivity.tabAdapter.notifyDataSetChanged();
        btn_login.setText(PageWerkzApp.getAppContext().getResources().getString(R.string.str_authorize));
        ShowHideControl();
        mainActivity.resetTabs();
        MainActivity.viewPager.setCurrentItem(0);
        mainActivity.tabAdapter.notifyDataSetChanged();
        mainActivity.setupTabIcons();


        // A new MainActivity is started from the latest instance before the current one is
        // finished.
        accFragment.startActivity(new Intent(accFragment.getActivity(), MainActivity.class));
        mainActivity.finish();
    }

    /**
     * Saves the entry at index of a multi-organisation response; a bad index is only logged.
     */
    protected void saveDataToSharePref(JSONArray jsonArray, int index) {
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(index);
            saveDataToSharePref(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param jsonObject: Login response to store in preferences
     */
    protected void saveDataToSharePref(JSONObject jsonObject) {
        // Keys are read in order, and a missing required key stops the save at that point, leaving
        // the values before it saved; Username is optional.
        try {
            PageWerkzApp.setToken(jsonObject.getString("Token"));
            if (jsonObject.has("Username")) {
                PageWerkzApp.setUsername(jsonObject.getString("Username"));
            }
            PageWerkzApp.setTokenExpiryDate(jsonObject.getString("TokenExpiryDate"));
            PageWerkzApp.setLastUpdateTime("");
            PageWerkzApp.setUserID(jsonObject.getString("idUser"));
            PageWerkzApp.setKey(jsonObject.getString("Key"));


            // ServerTime is in seconds, and the value saved is device time minus server time, so a
            // server at 1000 and a device at 1060 store "60". A non-numeric value throws
            // NumberFormatException, which this catch does not handle.
            String serverTime = jsonObject.getString("ServerTime");
            long sTime = Long.parseLong(serverTime);
            long tTime = System.currentTimeMillis() / 1000;
            long diff = tTime - sTime;
            PageWerkzApp.setServerTime(Long.toString(diff));
            PageWerkzApp.setUserType(jsonObject.getString("UserType"));
            PageWerkzApp.setApiKey(jsonObject.getString("ApiKey"));

            Calendar c = Calendar.getInstance();
            Date d = c.getTime();
            String formattedDate = formatter.format(d);
            PageWerkzApp.setLoginDate(formattedDate);


            // Settings arrives as a JSON string that is parsed a second time; each feature flag is
            // stored as "true" or "false".
            JSONObject settings = new JSONObject(jsonObject.getString("Settings"));

            PageWerkzApp.setEgazetteFlag(String.valueOf(settings.getBoolean("eGazette")));
            PageWerkzApp.setCarrotZFlag(String.valueOf(settings.getBoolean("carrotz")));
            PageWerkzApp.setCarrotProfileFlag(String.valueOf(settings.getBoolean("carrotzProfile")));
            PageWerkzApp.setSoundingFlag(String.valueOf(settings.getBoolean("soundingBoard")));
            PageWerkzApp.setReviewFlag(String.valueOf(settings.getBoolean("review")));
            PageWerkzApp.setLiveBookFlag(String.valueOf(settings.getBoolean("liveBook")));
            PageWerkzApp.setPrefHighLight(String.valueOf(settings.getBoolean("highlight")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes a login: refreshes the book counts, tags crash reports with the user, gives the
     * user their own settings databases and restarts MainActivity.
     */
    private void prepareDatabases() {
        setBookCount();
        // The crash reporter's email field gets the username and its name field the user ID.
        Crashlytics.setUserEmail(PageWerkzApp.getUsername());
        Crashlytics.setUserName(PageWerkzApp.getUserID());

        //Copy setting.db
        File file = new File(PageWerkzApp.getSyncDir() + "settings/" + "setting.db");
        // A fresh setting.db is copied from assets when missing, then renamed to the user's own
        // file if that file does not exist yet; for user ID 42 it becomes settings/42.db. An
        // existing per-user file is kept, leaving setting.db in place.
        if (!file.exists()) {
            PageWerkzApp.copyFileFromAssets("setting.db", file);
        }

        File settingsDir = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (settingsDir.exists()) {
            File oldSettingFile = new File(settingsDir, "setting.db");
            File actSettingFile = new File(settingsDir, PageWerkzApp.getUserID() + ".db");
            if (!actSettingFile.exists() && oldSettingFile.exists()) {
                oldSettingFile.renameTo(actSettingFile);
            }
        }

        PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);

        //Copy carrot setting.db
        File carrotDb = new File(PageWerkzApp.getSyncDir() + "settings/" + "setting_carrotz.db");
        // The carrotz settings follow the same copy-then-rename rule, giving
        // settings/42_carrotz.db for user ID 42.
        if (!carrotDb.exists()) {
            PageWerkzApp.copyFileFromAssets("setting_carrotz.db", carrotDb);
        }

        File carrotzsettingsDir = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (carrotzsettingsDir.exists()) {
            File oldCarrotFile = new File(carrotzsettingsDir, "setting_carrotz.db");
            File actCarrotFile = new File(carrotzsettingsDir, PageWerkzApp.getUserID() + "_carrotz.db");
            if (!actCarrotFile.exists() && oldCarrotFile.exists()) {
                oldCarrotFile.renameTo(actCarrotFile);
            }
        }


        Timber.e("USER TYPECHECK PHONE" + PageWerkzApp.getUserType());


        // The tabs go back to the first page and the account layouts switch to the signed-in
        // state.
        MainActivity mainActivity = (MainActivity) accFragment.getActivity();
        mainActivity.tabAdapter.notifyDataSetChanged();
        MainActivity.viewPager.setCurrentItem(0);
        mainActivity.resetTabs();
        mainActivity.tabAdapter.notifyDataSetChanged();
        mainActivity.setupTabIcons();


        loginLayout.setVisibility(View.GONE);
        orgBanner.setVisibility(View.GONE);
        originalAccLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        toolbarAccount.setVisibility(View.VISIBLE);

        ShowHideControl();

        // The activity is relaunched with FLAG_ACTIVITY_NEW_TASK and the current one is finished.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        mainActivity.finish();

    }
}
