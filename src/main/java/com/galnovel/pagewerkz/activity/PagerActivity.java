/*
 * Runs a three-page onboarding pager. On skip or finish it either opens MainActivity directly or,
 * when PageWerkzApp.ONE_TIME_LOGIN is set, logs in as a guest and finishes account setup. Login
 * replies come back through onSuccess tagged by CallBackSource: a JSON object describes one
 * account, and a JSON array lists organizations to pick from. Status 1 fetches the device list so
 * the user can deactivate a device, and the INACTIVE reply then replays the stored login response.
 * Status 0 saves the credentials and settings, prepares the per-user setting databases and
 * restarts MainActivity. The static activity field, loginResponse, organizationIndex, dialog and
 * pDialog carry state between these asynchronous steps.
 */
package com.galnovel.pagewerkz.activity;

import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.adapter.DeviceAdapter;
import com.galnovel.pagewerkz.adapter.OrganizationRVAdapter;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PagerActivity extends AppCompatActivity implements CallBackAPI {
    /**
     * Set in onCreate, and read by the static getDeviceWidth and by the dialog builders, so an
     * instance must have been created before either is used.
     */
    public static PagerActivity activity;
    public static void writeMD5ToLibrary(String MD5) {
        /**
         * Writing MD5 of a library to hash.txt and moving it into the library's main folder
         */
        try {
            FileOutputStream fos;
            // The hash is written first to the app's private files directory as hash.txt, then
            // moved into the library folder. The log message below names a different file than the
            // one actually written.
            fos = PageWerkzApp.getAppContext().openFileOutput("hash.txt", Context.MODE_PRIVATE);
            Writer out = new OutputStreamWriter(fos);
            out.write(MD5);
            out.close();
            File hashTxtSource = new File(PageWerkzApp.getAppFilesDir() + "/hash.txt");
            File hashTxtDest = new File(PageWerkzApp.getLibraryDir() + "main/hash.txt");
            Utality.moveFile(hashTxtSource, hashTxtDest);
        } catch (IOException e) {
            Timber.e("Fail Unable to write to the version.txt file.");
        }
    }

    /**
     * The adapter that will provide fragments for each of the sections.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */

    private ViewPager mViewPager;
    /**
     * One progress dialog is reused for logging in, fetching devices and deactivating. Each
     * callback in onSuccess and onFailure dismisses it.
     */
    private ProgressDialog pDialog;
    /**
     * Holds this activity, so the lambdas and listeners below can pass the activity as the
     * CallBackAPI listener.
     */
    private CallBackAPI callBackAPI;

    Dialog dialog;
    /**
     * Index of the chosen organization in an array-shaped login reply, or -1 while none is chosen.
     * The continue button and the INACTIVE branch both read it.
     */
    int organizationIndex = -1;
    /**
     * The raw login reply. It is kept so that, after a device is deactivated, the same account
     * data can be saved without logging in again.
     */
    private String loginResponse = "";
    /**
     * Used only to store the login date as day, short month name and two-digit year, formatted in
     * the default locale.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");

    public static void copyLibrary() {

        /**
         * It checks here whether the library folder contains both main and user-progress
         * if both library contains a user-progress then it should do nothing.
         */
        File mainZip = new File(PageWerkzApp.getLibraryDir() + "/main.zip");
        File userProgressZip = new File(PageWerkzApp.getLibraryDir()
                + "/user-progress.zip");
        // The empty branch means unpacking is skipped only when both zips are already present. If
        // either is missing, both are copied again from assets.
        if (mainZip.exists() && userProgressZip.exists()) {

        } else {
            try {

                PageWerkzApp.copyFileFromAssets("main.zip", mainZip);
                PageWerkzApp.copyFileFromAssets("user-progress.zip", userProgressZip);


                // The hash is computed after the copies and before extraction. The same value is
                // then written after each of the two extractions.
                String hashOfLibrary = Utality.generateMD5forLib();
                File dest = new File(PageWerkzApp.getLibraryDir());
                dest.mkdir();

                // Each zip is extracted into the library directory, the hash file is written, and
                // then that zip is deleted. Any exception aborts the remaining steps and is only
                // printed.
                if (dest.exists()) {
                    Utality.extract(mainZip, dest);
                    writeMD5ToLibrary(hashOfLibrary);
                    mainZip.getCanonicalFile().delete();

                }
                if (dest.exists()) {
                    Utality.extract(userProgressZip, dest);
                    writeMD5ToLibrary(hashOfLibrary);
                    userProgressZip.getCanonicalFile().delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pDialog = new ProgressDialog(this);
        // Assigned before setContentView and the pager, because PlaceholderFragment sizes its
        // image through the static getDeviceWidth, which reads this field.
        activity = this;
        callBackAPI = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The layout is allowed to draw under the status bar, which is then tinted with a
            // translucent color.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black_trans80));
        }


        setContentView(R.layout.activity_pager);
        // Unpacks the bundled library synchronously on the UI thread, before any pager view
        // exists.
        copyLibrary();

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mNextBtn = (ImageButton) findViewById(R.id.intro_btn_next);
        mSkipBtn = (Button) findViewById(R.id.intro_btn_skip);
        mFinishBtn = (Button) findViewById(R.id.intro_btn_finish);
        dialog = new Dialog(this);

        zero = (ImageView) findViewById(R.id.intro_indicator_0);
        one = (ImageView) findViewById(R.id.intro_indicator_1);
        two = (ImageView) findViewById(R.id.intro_indicator_2);
        mCoordinator = (CoordinatorLayout) findViewById(R.id.main_content);
        // The order here matches the page positions 0 to 2 that updateIndicators compares against.
        indicators = new ImageView[]{zero, one, two};

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // page starts at 0, so the first page and its indicator are shown on launch.
        mViewPager.setCurrentItem(page);
        updateIndicators(page);

        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // page is kept in step with swipes, so the next button advances from the page
                // actually showing.
                page = position;


                updateIndicators(page);

                // Position 2 is the last of the adapter's three pages. There the next button is
                // hidden and the finish button takes its place.
                mNextBtn.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                mFinishBtn.setVisibility(position == 2 ? View.VISIBLE : View.GONE);


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // page is incremented before it is passed in. onPageSelected then writes the same
                // value back.
                mViewPager.setCurrentItem(page += 1, true);


            }
        });

        mSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip and finish run identical code: either a guest login, or marking the first
                // launch done and opening MainActivity.
                DeviceInfo.setAppVersion();
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    pDialog.setMessage(getString(R.string.str_logging_in));
                    pDialog.show();
                    // The progress dialog is shown before the network check. When offline,
                    // doOneTimeLogin shows only a snackbar and does not dismiss this dialog.
                    doOneTimeLogin();


                } else {

                    // The first launch is recorded with "yes" before MainActivity starts, so the
                    // same flag is set on every exit path from the pager.
                    finish();

                    PageWerkzApp.setFirstTimeLunch("yes");
                    Intent i = new Intent(PagerActivity.this, MainActivity.class);
                    startActivity(i);
                }
            }
        });
        mFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo.setAppVersion();
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    pDialog.setMessage(getString(R.string.str_logging_in));
                    pDialog.show();
                    doOneTimeLogin();
                } else {

                    finish();

                    PageWerkzApp.setFirstTimeLunch("yes");
                    Intent i = new Intent(PagerActivity.this, MainActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    private void doOneTimeLogin() {

        if (Utality.isNetworkAvailable()) {
            // The guest flag is set before the request, so it is already on when the LOGIN reply
            // arrives in onSuccess.
            PageWerkzApp.setIsGuest(true);
            PageWerkzApp.loginAsGuest(callBackAPI);
        } else {

            showNoInternetConnection(mCoordinator);

        }
    }


    void showNoInternetConnection(View view) {
        //Set the View to automatically dismiss after a set time
        Snackbar mSnackbar = Snackbar.make(view, getString(R.string.str_check_internet_library), Snackbar.LENGTH_LONG);
        //Set background color
        View snackBarView = mSnackbar.getView();
        // The snackbar view sits in the CoordinatorLayout it was made on.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackBarView.getLayoutParams();
        // Gravity TOP moves the snackbar to the top edge instead of its usual bottom position.
        params.gravity = Gravity.TOP;
        snackBarView.setBackgroundColor(Color.parseColor("#fe003c"));
        //Set layout
        snackBarView.setLayoutParams(params);
        mSnackbar.show();
    }

    void updateIndicators(int position) {
        // Exactly one indicator gets the selected drawable. A position outside 0 to 2 leaves all
        // three unselected.
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(
                    i == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true consumes the settings item without doing anything else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart(String response, CallBackSource callBackSource) {

    }

    @Override
    public void onSuccess(String response, CallBackSource callBackSource) {
        // The LOGIN reply is sorted by its first character: "{" means a single account, "[" means
        // a list of organizations. Any other body only dismisses the dialog.
        if (callBackSource == CallBackSource.LOGIN) {
            Timber.e(response);
            // Stored before parsing so the INACTIVE branch can rebuild the same account data
            // later.
            loginResponse = response;
            pDialog.dismiss();
            if (response.startsWith("{")) {
                PageWerkzApp.setFirstTimeLunch("yes");
                try {
                    JSONObject jobj = new JSONObject(response);
                    // The temporary key and token are stored before the status is read, so they
                    // are already set on the status 1 path that fetches devices.
                    saveApiKeyToTemp(jobj);
                    int statusCode = jobj.getInt("Status");
                    // Status 1 sends the user to pick a device to release. Status 0 completes the
                    // login. Any other value does nothing further.
                    if (statusCode == 1) {
                        showDeviceChooseDialog();
                    } else if (statusCode == 0) {
                        saveDataToSharePref(jobj);
                        prepareDatabases();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (response.startsWith("[")) {
                PageWerkzApp.setFirstTimeLunch("yes");
                try {
                    JSONArray jArr = new JSONArray(response);

                    // With a single element, entry 0 is used without showing the chooser, as if it
                    // had been picked; an empty array has no status and nothing more happens.
                    if (jArr.length() > 1) {
                        // With more than one organization the decision waits for the chooser's
                        // continue button, which repeats the status handling below for the chosen
                        // index.
                        showOrganizationChooseDialog(jArr);
                    } else {
                        setOrganizationIndex(0);
                        saveApiKeyToTemp(jArr, 0);
                        int statusCode = checkStatusCode(0, jArr);
                        if (statusCode == 1) {
                            showDeviceChooseDialog();
                        } else if (statusCode == 0) {
                            saveDataToSharePref(jArr, 0);
                            prepareDatabases();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (callBackSource == CallBackSource.DEVICES) {
            pDialog.dismiss();
            // The DEVICES reply is the raw device array, handed to the release dialog.
            showDeviceReleaseDialog(response);
        } else if (callBackSource == CallBackSource.INACTIVE) {
            Timber.e("INACTIVE SUCCESS");
            pDialog.dismiss();
            // dialog here is the device release dialog, which replaced any earlier dialog in the
            // field.
            dialog.dismiss();
            // The login that waited for a device place is completed with its own reply.
            try {
                if (loginResponse.startsWith("{")) {
                    saveDataToSharePref(new JSONObject(loginResponse));
                } else {
                    // An array reply uses the organization index chosen earlier. Index 0 is used
                    // when the array had a single entry.
                    saveDataToSharePref(new JSONArray(loginResponse), organizationIndex);
                }
                prepareDatabases();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProgress(long progress, long max, String msgTitle, CallBackSource callBackSource) {

    }

    @Override
    public void onFailure(String msg, CallBackSource callBackSource) {
        // The progress dialog is dismissed for a failure from any source, but a snackbar is shown
        // only for LOGIN.
        pDialog.dismiss();
        if (callBackSource == CallBackSource.LOGIN) {
            Snackbar.make(mCoordinator, getString(R.string.str_bad_request), Snackbar.LENGTH_LONG).show();
        }
    }




    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }

    @Override
    public void onScroll(CallBackSource callBackSource) {

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * The image and its frame background are chosen from these two arrays by section number
         * minus one, so the arrays need at least three entries to cover sections 1 to 3.
         */
        ImageView img;
        int[] bgs = {R.drawable.onboarding_one, R.drawable.onboarding_two, R.drawable.onboarding_three};
        int[] framebgs = {R.drawable.one_bg, R.drawable.two_bg, R.drawable.three_bg};
        FrameLayout frameLayout;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle, so it is still there when the
            // fragment is recreated by the framework.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * An empty public constructor lets the framework recreate the fragment. The data comes
         * from arguments, not from constructor parameters.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pager, container, false);

            img = (ImageView) rootView.findViewById(R.id.section_img);
            frameLayout = (FrameLayout) rootView.findViewById(R.id.frameBG);

            // The image is a square 20 pixels narrower than the screen; for example, a width of
            // 1080 gives a 1060 by 1060 image.
            int dev_wid = getDeviceWidth() - 20;
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(dev_wid, dev_wid);
            param.gravity = Gravity.CENTER;
            img.setLayoutParams(param);
            // The application context is used, so the image load is not tied to this fragment's
            // lifecycle.
            Glide.with(PageWerkzApp.getAppContext())
                    .load(bgs[getArguments().getInt(ARG_SECTION_NUMBER) - 1])
                    .override(dev_wid, dev_wid).fitCenter()
                    .into(img);


            // Section numbers start at 1, so subtracting 1 gives the array index: section 3 reads
            // index 2.
            frameLayout.setBackgroundResource(framebgs[getArguments().getInt(ARG_SECTION_NUMBER) - 1]);
            return rootView;
        }
    }

    /**
     * Reads the width in pixels from the display of the static activity, so it depends on onCreate
     * having assigned that field.
     */
    public static int getDeviceWidth() {

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;

    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter keeps the fragments it creates in the fragment manager and reuses
         * them when pages come back.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            // Positions outside 0 to 2 have no title.
            return null;
        }
    }

    private void saveApiKeyToTemp(JSONObject jsonObj) {
        try {
            // If ApiKey is missing, neither value is set. If only Token is missing, the key is
            // updated but the previous token stays.
            Utality.tmpAPI_key = jsonObj.getString("ApiKey");
            Utality.tmpToken = jsonObj.getString("Token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveApiKeyToTemp(JSONArray jsonArr, int index) {
        try {
            // An index outside the array is caught and only printed, leaving both temporary values
            // unchanged.
            saveApiKeyToTemp(jsonArr.getJSONObject(index));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showDeviceChooseDialog() {
        pDialog.setMessage(getString(R.string.str_get_device_list));
        // Made non-cancelable, so the user cannot dismiss it while the device list is loading. It
        // stays that way for later uses of the same dialog.
        pDialog.setCancelable(false);
        pDialog.show();
        // The reply comes back to onSuccess as DEVICES, which opens the release dialog.
        PageWerkzApp.getAllDevices(this);
    }

    /**
     * The account's devices, as the Account tab shows them: pick one and remove it to let this
     * device in.
     */
    private void showDeviceReleaseDialog(String response) {
        try {
            final JSONArray deviceArr = new JSONArray(response);
            // The new dialog replaces the field, so the INACTIVE branch of onSuccess dismisses
            // this one.
            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.custom_release_device);
            final AppCompatButton btnRemoveDevice = (AppCompatButton) dialog.findViewById(R.id.btn_device_continue);
            ((TextView) dialog.findViewById(R.id.tv_user_email)).setText(PageWerkzApp.getUsername());
            ((TextView) dialog.findViewById(R.id.deviceCount)).setText(deviceArr.length() + " " + getString(R.string.str_allow_num_device));
            RecyclerView rvDevices = (RecyclerView) dialog.findViewById(R.id.rv_device_list);
            rvDevices.setLayoutManager(new LinearLayoutManager(this));
            final DeviceAdapter deviceAdapter = new DeviceAdapter(this, deviceArr);
            rvDevices.setAdapter(deviceAdapter);
            rvDevices.addOnItemTouchListener(new AccountFragment.RecyclerTouchListener(this, rvDevices, new AccountFragment.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // A tap marks the row as selected in the adapter and enables the remove button
                    // with its active background.
                    deviceAdapter.setFirstTime(false);
                    deviceAdapter.setSelected(position);
                    btnRemoveDevice.setEnabled(true);
                    btnRemoveDevice.setBackgroundResource(R.drawable.btn_remove_bg);
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));
            btnRemoveDevice.setOnClickListener(v -> {
                // The device is looked up by the adapter's selected position, and its name is
                // shown in the confirmation text.
                JSONObject device = deviceArr.optJSONObject(deviceAdapter.getSelected());
                new AlertDialog.Builder(activity)
                        .setMessage(String.format(getString(R.string.str_remove_device_confirm), device.optString("name")))
                        .setPositiveButton(getString(R.string.str_confirm), (confirm, which) -> {
                            pDialog.setMessage(getString(R.string.str_deactivating));
                            pDialog.show();
                            // Sends the device's idDevice. The reply arrives in onSuccess as
                            // INACTIVE, which finishes the waiting login.
                            PageWerkzApp.setInactiveDevice(callBackAPI, device.optString("idDevice"));
                        })
                        .setNegativeButton(getString(R.string.str_cancel), null)
                        .show();
            });
            // Returning closes the dialog without deactivating anything, so the login stays
            // incomplete.
            dialog.findViewById(R.id.btnReturn).setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void saveDataToSharePref(JSONArray jArray, int index) {
        JSONObject jObj = null;
        try {
            // An out-of-range index or a non-object entry is caught and only printed, and nothing
            // is saved.
            jObj = jArray.getJSONObject(index);
            saveDataToSharePref(jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void saveDataToSharePref(JSONObject jObj) {
        try {
            // Setters run in order, and any missing required key throws and stops the rest. Values
            // set before that key stay saved. Username is the only optional field.
            PageWerkzApp.setToken(jObj.getString("Token"));
            if (jObj.has("Username")) {
                PageWerkzApp.setUsername(jObj.getString("Username"));
            }
            PageWerkzApp.setTokenExpiryDate(jObj
                    .getString("TokenExpiryDate"));
            // Cleared on every login.
            PageWerkzApp.setLastUpdateTime("");
            PageWerkzApp.setUserID(jObj.getString("idUser"));
            PageWerkzApp.setKey(jObj.getString("Key"));
            String seconds = jObj.getString("ServerTime");
            // Stores the local clock minus the server clock, in seconds, as text. For example,
            // local 1000 and server 990 give "10".
            PageWerkzApp.setServerTime(Long.toString(System.currentTimeMillis() / 1000
                    - Long.parseLong(seconds)));
            PageWerkzApp.setUserType(jObj.getString("UserType"));
            PageWerkzApp.setApiKey(jObj.getString("ApiKey"));

            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            PageWerkzApp.setLoginDate(formatter.format(date));

            // Feature flags from the server-side settings.
            JSONObject jsonObj = new JSONObject(jObj.getString("Settings"));
            PageWerkzApp.setEgazetteFlag(String.valueOf(jsonObj.getBoolean("eGazette")));
            PageWerkzApp.setCarrotZFlag(String.valueOf(jsonObj.getBoolean("carrotz")));
            PageWerkzApp.setCarrotProfileFlag(String.valueOf(jsonObj.getBoolean("carrotzProfile")));
            PageWerkzApp.setSoundingFlag(String.valueOf(jsonObj.getBoolean("soundingBoard")));
            PageWerkzApp.setReviewFlag(String.valueOf(jsonObj.getBoolean("review")));
            PageWerkzApp.setLiveBookFlag(String.valueOf(jsonObj.getBoolean("liveBook")));
            PageWerkzApp.setPrefHighLight(String.valueOf(jsonObj.getBoolean("highlight")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void prepareDatabases() {


        if (!PageWerkzApp.ONE_TIME_LOGIN){
            // Runs only outside the one-time guest mode.
            AccountFragment.setBookCount();
        }
        Crashlytics.setUserEmail(PageWerkzApp.getUsername());
        Crashlytics.setUserName(PageWerkzApp.getUserID());

        File settingDb = new File(PageWerkzApp.getSyncDir()
                + "settings/setting.db");
        // The bundled default database is copied only if setting.db is not already in the settings
        // folder.
        if (!settingDb.exists()) {
            PageWerkzApp.copyFileFromAssets("setting.db", settingDb);
        }
        // rename the default setting.db to the user's own database if that doesn't exist yet.
        File settingsDir = new File(PageWerkzApp.getSyncDir()
                + "settings/");
        if (settingsDir.exists()) {
            File defaultDb = new File(settingsDir, "setting.db");
            File userDb = new File(settingsDir, PageWerkzApp.getUserID()
                    + ".db");
            // The default is renamed to the user's id plus ".db" only if that file does not exist
            // yet. Otherwise setting.db is left in place.
            if (!userDb.exists()) {
                if (defaultDb.exists()) {
                    defaultDb.renameTo(userDb);
                }
            }

        }
        PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);
        File settingDb_carrotz = new File(PageWerkzApp.getSyncDir()
                + "settings/setting_carrotz.db");

        // The same copy-then-rename steps are repeated for the carrotz database, whose user file
        // is named with the id plus "_carrotz.db".
        if (!settingDb_carrotz.exists()) {
            PageWerkzApp.copyFileFromAssets("setting_carrotz.db", settingDb_carrotz);
        }

        // rename the default setting_carrotz.db to the user's own database if that doesn't exist yet.
        File settingsDir_carrotz = new File(PageWerkzApp.getSyncDir()
                + "settings/");
        if (settingsDir_carrotz.exists()) {
            File defaultDb = new File(settingsDir_carrotz, "setting_carrotz.db");
            File userDb = new File(settingsDir_carrotz, PageWerkzApp.getUserID()
                    + "_carrotz.db");
            if (!userDb.exists()) {
                if (defaultDb.exists()) {
                    defaultDb.renameTo(userDb);
                }
            }

        }

        Timber.e("USER TYPECHECK PHONE" + PageWerkzApp.getUserType());

        // Needs an existing MainActivity registered with PageWerkzApp. Its tabs are reset before a
        // fresh MainActivity is started in a new task, and then the old one and this activity are
        // finished.
        MainActivity mainActivity = PageWerkzApp.getMainActivity();

        mainActivity.tabAdapter.notifyDataSetChanged();
        MainActivity.viewPager.setCurrentItem(0);
        mainActivity.resetTabs();
        mainActivity.tabAdapter.notifyDataSetChanged();
        mainActivity.setupTabIcons();

        Intent in = new Intent(PagerActivity.this, MainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(in);

        mainActivity.finish();
        finish();
    }


    CoordinatorLayout mCoordinator;
    Button mSkipBtn, mFinishBtn;
    ImageButton mNextBtn;
    int page = 0;
    ImageView zero, one, two;
    ImageView[] indicators;


    private void showOrganizationChooseDialog(final JSONArray organizationJsonArray) {
        // The full-screen dialog replaces the field, so later dismiss calls act on this chooser.
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_multi_organization);
        final AppCompatButton organizationContinueButton = (AppCompatButton) dialog.findViewById(R.id.btn_organization_continue);
        AppCompatButton returnAuthButton = (AppCompatButton) dialog.findViewById(R.id.btn_return_auth);
        organizationContinueButton.setBackgroundResource(R.drawable.btn_remove_disable);
        // Continue stays disabled until an organization is tapped, which guarantees an index has
        // been recorded before continuing.
        organizationContinueButton.setEnabled(false);
        TextView userEmail = (TextView) dialog.findViewById(R.id.tv_user_email);
        userEmail.setText(PageWerkzApp.getUsername());
        RecyclerView organizationList = (RecyclerView) dialog.findViewById(R.id.rv_organization_list);
        organizationList.setLayoutManager(new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
        organizationList.setItemAnimator(new DefaultItemAnimator());
        organizationList.setHasFixedSize(true);
        OrganizationRVAdapter organizationListAdapter = new OrganizationRVAdapter(organizationJsonArray);
        organizationList.setAdapter(organizationListAdapter);
        organizationListAdapter.setOnImageClickListener(new OrganizationRVAdapter.OnImageClickListener() {
            @Override
            public void onClick(int position) {
                if (!organizationContinueButton.isEnabled()) {
                    organizationContinueButton.setEnabled(true);
                }
                // Each tap overwrites the index, so the last tapped organization is the one used.
                setOrganizationIndex(position);
            }
        });
        organizationContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index must be chosen. Then the temporary key, the status check and the
                // status 0 or 1 handling match the single-organization path in onSuccess.
                if (organizationIndex != -1) {
                    saveApiKeyToTemp(organizationJsonArray, organizationIndex);
                    int statusCode;
                    statusCode = checkStatusCode(organizationIndex, organizationJsonArray);
                    if (statusCode == 1) {
                        showDeviceChooseDialog();
                    } else if (statusCode == 0) {
                        saveDataToSharePref(organizationJsonArray, organizationIndex);
                        prepareDatabases();
                    }
                }
                // The chooser is dismissed whatever the status, even when neither 0 nor 1 leads to
                // a next step.
                dialog.dismiss();
            }
        });
        returnAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Orientation is released to unspecified and the chooser closes. The recorded
                // organization index is not cleared.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setOrganizationIndex(int organizationIndex) {
        this.organizationIndex = organizationIndex;
    }

    private int checkStatusCode(int organizationIndex, JSONArray organizationJsonArray) {
        // -1 is returned for a negative index or an unreadable entry, and callers treat it as
        // neither 0 nor 1, so nothing follows.
        int statusCode = -1;
        if (organizationIndex > -1) {
            try {
                JSONObject organizationJsonObject = organizationJsonArray.getJSONObject(organizationIndex);
                statusCode = organizationJsonObject.getInt("Status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return statusCode;
    }

    public static int calculatePercent(int parent) {

        // Truncates a tenth of the value to an int, then doubles it. For 105 this gives 10 then
        // 20, slightly less than an exact 20 percent of 21.
        int tenPercent = (int) (parent * 0.1f);
        return tenPercent * 2;
    }

}
