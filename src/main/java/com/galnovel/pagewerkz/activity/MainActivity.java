/*
 * Hosts the app's main tabbed screen. On creation it sets up crash reporting, the shared
 * PageWerkzApp state, update prompts and a daily background update job. It then builds a pager
 * whose pages are picked from four fragments by login token, user type, device kind and feature
 * flags. The order of fragmentList (reading room, account, live book, review) matches the
 * PageWerkzApp.tabs indexes used by setupViewPager, tabIndex, setupTabIcons and resetTabs. The
 * current instance and pager sit in static fields that getCurrentFragment and setStatusBarColor
 * read, so onCreate must run before either is used.
 */
package com.galnovel.pagewerkz.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.test.espresso.idling.CountingIdlingResource;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.material.tabs.TabLayout;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.adapter.TabsPagerAdapter;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;
import com.galnovel.pagewerkz.fragment.ReviewFragment;
import com.galnovel.pagewerkz.livebook.livebookfragment.LiveBookFragment;
import com.galnovel.pagewerkz.services.UpdateCheckerJobServices;
import com.galnovel.pagewerkz.utils.ExtractAsyncTask;
import com.galnovel.pagewerkz.utils.NonSwipeableViewPager;
import com.galnovel.pagewerkz.utils.UpdateCheckerFragment;
import com.galnovel.pagewerkz.utils.Utality;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

    private ReadingRoomFragment readingRoomFragment;
    private AccountFragment accountFragment;
    private ReviewFragment reviewFragment;
    private LiveBookFragment liveBookFragment;
    /**
     * Loader ID passed to initLoader in extractLibAysncLoader; a loader already running under this
     * ID is reused rather than recreated.
     */
    private final int EXTRACT_LOADER_ID = 100;
    /**
     * Static so other code can reach the pager without an instance; it always holds the pager of
     * the most recently created MainActivity.
     */
    public static ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Filled once in onCreate in a fixed order; position i here pairs with PageWerkzApp.tabs[i]
     * wherever a tab is built.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Replaced by setupViewPager and again by resetTabs, so it always names the adapter most
     * recently set on the pager.
     */
    public TabsPagerAdapter tabAdapter;
    LoaderManager.LoaderCallbacks<Boolean> loaderCallbacks;
    /**
     * Set in onCreate and read by the static setStatusBarColor, which fails with a null pointer if
     * called before any MainActivity was created.
     */
    public static MainActivity activity;
    CountingIdlingResource idlingResource;

    /**
     * Creates the idling resource at construction, before onCreate, so a test can fetch it through
     * the getter or swap it with the setter before the screen does any work.
     */
    public MainActivity() {
        idlingResource = new CountingIdlingResource("LOGIN_DATA");
    }

    public CountingIdlingResource getIdlingResource() {
        return idlingResource;
    }

    public void setIdlingResource(CountingIdlingResource idlingResource) {
        this.idlingResource = idlingResource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Crashlytics must be attached through Fabric before the user fields are set on it.
        Fabric.with(this, new Crashlytics());
        Crashlytics.setUserEmail(PageWerkzApp.getUsername());
        Crashlytics.setUserName(PageWerkzApp.getUserID());

        // Publishing the instance before initApp lets the app-wide code reach this activity while
        // it initialises.
        activity = this;
        PageWerkzApp.setMainActivity(activity);
        PageWerkzApp.initApp();

        // Phones are locked to portrait; tablets keep the orientation the system chooses.
        if (!PageWerkzApp.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Shows any prompt already stored from an earlier check before a new server request is
        // made.
        checkClientUpdate();

        prepareJobScheduler();

        // An update type of -1 means no update data is stored yet, so the server is asked for it.
        if (PageWerkzApp.getUpdateType() == -1) {

            PageWerkzApp.checkClientUpdate(DeviceInfo.getAppVersion(), new CallBackAPI() {
                @Override
                public void onStart(String url, CallBackSource source) {

                }

                @Override
                public void onSuccess(String result, CallBackSource source) {
                    // Only responses that look like a JSON object are parsed; null or other text
                    // leaves the stored update data unchanged.
                    if (result != null && result.startsWith("{")) {

                        try {
                            JSONObject response = new JSONObject(result);

                            // The keys are read in this order and each one is required; if, say,
                            // "changelog" is missing, getString throws, so updateType, version and
                            // url are already saved while changelog and minimum are not.
                            PageWerkzApp.setUpdateType(response.getInt("updateType"));
                            PageWerkzApp.setLatestVersion(response.getString("version"));
                            PageWerkzApp.setPlayStoreUrl(response.getString("url"));
                            PageWerkzApp.setChangeLog(response.getString("changelog"));
                            PageWerkzApp.setMinimumVersion(response.getString("minimum"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(String error, CallBackSource source) {

                }

                @Override
                public void onProgress(long written, long total, String url, CallBackSource source) {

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
            // Runs right after the request is issued and reads the stored values as they are then;
            // if the callback has not run yet, the type is still -1 and checkClientUpdate shows
            // nothing.
            checkClientUpdate();
        }
        // Any value other than "yes", in any letter case, sends the user to PagerActivity after
        // the device's Android ID is stored as the UUID.
        if (!PageWerkzApp.getFirstTimeLunch().equalsIgnoreCase("yes")) {
            PageWerkzApp.setUUID(DeviceInfo.getAndroidID());
            startActivity(new Intent(this, PagerActivity.class));
            // finish() does not leave onCreate, so the remaining setup below still runs on this
            // activity before it closes.
            finish();
        }

        // Both saved times are cleared on every creation of this activity.
        PageWerkzApp.setNewBooksSaveTime("");
        PageWerkzApp.setReadBooksSaveTime("");

        readingRoomFragment = new ReadingRoomFragment();
        accountFragment = new AccountFragment();
        reviewFragment = new ReviewFragment();
        liveBookFragment = new LiveBookFragment();

        // add frames to List
        fragmentList.add(readingRoomFragment);
        fragmentList.add(accountFragment);
        fragmentList.add(liveBookFragment);
        fragmentList.add(reviewFragment);
        // The layout's pager is a NonSwipeableViewPager; the cast fails if the layout holds any
        // other kind.
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // Passing false asks the pager to draw pages in normal order; the transformer crossfades
        // pages instead of sliding them.
        viewPager.setPageTransformer(false, new FadePageTransformer());

        tabLayout = (TabLayout) findViewById(R.id.tabs_main);
        // The adapter setupViewPager just attached, the one getCurrentFragment and onBackPressed
        // read.
        tabAdapter = (TabsPagerAdapter) viewPager.getAdapter();


        // setupWithViewPager creates the tabs from the adapter, so setupTabIcons must run after
        // it, because setupTabIcons fetches those tabs by position.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#3F51B5"));
        // A height of zero hides the indicator line, so the colour set above has no visible effect
        // while the height stays zero.
        tabLayout.setSelectedTabIndicatorHeight(0);
        viewPager.setCurrentItem(0);
        setupTabIcons();


        tabLayout.invalidate();
        tabAdapter.notifyDataSetChanged();

        // Runs last, after the tabs exist, so a progress dialog from a library extraction opens
        // over the finished screen.
        checkLibSync();
    }

    public Fragment getCurrentFragment() {
        // The adapter held in tabAdapter is the one attached to the pager; see onCreate.
        return tabAdapter.getItem(MainActivity.viewPager.getCurrentItem());
    }

    /**
     * Compares a stored hash of the library with a hash of a fresh copy of the bundled main.zip
     * and starts an extraction only when they differ. For example, a stored version other than
     * "3.0.5", stored hash A and new hash B leads to an extraction.
     */
    private void checkLibSync() {
        String version = PageWerkzApp.getAppVersion();
        // An empty stored version skips the whole check, and this method then never writes a
        // version.
        if (!version.equals("3.0.5") && !version.equals("")) {

            String previousHash = Utality.readHashforLibrary();

            String currentHash = "";

            try {
                // Overwrites the library copy of main.zip from the app's assets before hashing it;
                // if the copy or the hash throws, currentHash stays empty.
                PageWerkzApp.copyFileFromAssets("main.zip", new File(PageWerkzApp.getLibraryDir() + "/main.zip"));
                currentHash = Utality.generateMD5forLib();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // No previous hash means nothing to compare against, so no extraction runs. A failed
            // copy (empty current hash) against a stored hash counts as a change.
            if (!previousHash.equals(currentHash) && !previousHash.equals("")) {
                extractLibAysncLoader();
            }

            // Written whether or not an extraction ran or the copy failed, so later launches skip
            // this check.
            PageWerkzApp.setAppVersion("3.0.5");

        }
    }

    /**
     * Runs ExtractAsyncTask through the support LoaderManager under a modal progress dialog. The
     * loader's Boolean result is not inspected; both completion and reset only dismiss the dialog.
     */
    private void extractLibAysncLoader() {
        loaderCallbacks = new LoaderManager.LoaderCallbacks<Boolean>() {
            // Built once with the callbacks object, so create, finish and reset all show or
            // dismiss the same dialog.
            ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                progressDialog.setTitle("Extracting..");
                progressDialog.setMessage("Extracting library");
                progressDialog.show();
                // Not cancelable, so the user cannot dismiss the dialog while extraction is
                // running; it closes only through onLoadFinished or onLoaderReset.
                progressDialog.setCancelable(false);
                return new ExtractAsyncTask(MainActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                progressDialog.dismiss();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                progressDialog.dismiss();
            }
        };
        // initLoader calls onCreateLoader, and so shows the dialog, only when no loader with this
        // ID exists yet.
        getSupportLoaderManager().initLoader(EXTRACT_LOADER_ID, null, loaderCallbacks);
    }

    /**
     * Reads the update data stored in PageWerkzApp and shows the dialog only for types 2 and 3;
     * any other value, including the unset -1, shows nothing.
     */
    private void checkClientUpdate() {

        int updateType = PageWerkzApp.getUpdateType();
        String changeLog = PageWerkzApp.getChangeLog();
        String newVersion = PageWerkzApp.getLatestVersion();
        String playStoreUrl = PageWerkzApp.getPlayStoreUrl();

        // Type 2 passes isForced false and type 3 passes true; the same version, changelog and
        // store URL are used for both.
        switch (updateType) {
            case 2:
                showUpdateCheckerDialog(newVersion, changeLog, playStoreUrl, false);
                break;
            case 3:
                // forced update prompt
                showUpdateCheckerDialog(newVersion, changeLog, playStoreUrl, true);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the update-check job and schedules it on each creation of the activity.
     */
    private void prepareJobScheduler() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job checkUpdateJob = createJobService(dispatcher);
        // mustSchedule throws instead of returning an error code when the dispatcher cannot
        // schedule the job.
        dispatcher.mustSchedule(checkUpdateJob);
    }

    private Job createJobService(FirebaseJobDispatcher dispatcher) {
        // 1440 minutes converts to 86400 seconds, the delay before each run of the job.
        final int REPEAT_IN_MINUTES = 1440;
        final int TIME_IN_SECONDS = (int) TimeUnit.MINUTES.toSeconds(REPEAT_IN_MINUTES); // repeating

        Bundle bundle = new Bundle();
        // The job carries the installed app version so the service can compare it without reading
        // it itself.
        bundle.putString("com.galnovel.services.extra.client_current_version", DeviceInfo.getAppVersion());

        // The window opens at 86400 s and closes at 86420 s, giving a 20 s slack per run. Because
        // the current job is not replaced, a job already scheduled under this tag keeps its
        // original schedule and extras.
        return dispatcher.newJobBuilder()
                .addConstraint(Constraint.ON_ANY_NETWORK)
                .setRecurring(true) // recurring
                .setLifetime(Lifetime.FOREVER) // sustain service on reboot
                .setReplaceCurrent(false) // do not replace current
                .setService(UpdateCheckerJobServices.class) // setup services
                .setTag("com.galnovel.services.tag.update_checker_services")
                .setTrigger(Trigger.executionWindow(TIME_IN_SECONDS, TIME_IN_SECONDS + 20))
                .setExtras(bundle)
                .build();
    }

    /**
     * Static and uses the saved activity; Color.parseColor throws on a string it cannot parse.
     */
    public static void setStatusBarColor(String color) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The bar colour can only be set from Lollipop on; on older devices the translucent flag
        // is still cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.parseColor(color));
        }
    }

    /**
     * Puts a custom view with text and a top icon on each tab the pager created, choosing the
     * labels by token, one-time login, user type, device kind and the review and live-book flags.
     * getTabAt returns null for a position with no tab, so each branch depends on the pager having
     * at least as many tabs as it labels.
     */
    public void setupTabIcons() {
        // No token: only the first tab is labelled, as the reading room with one-time login and as
        // the account tab without it, matching the single fragment setupViewPager adds.
        if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
            if (PageWerkzApp.ONE_TIME_LOGIN) {
                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                tabOne.setText(PageWerkzApp.tabs[0]);
                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                tabLayout.getTabAt(0).setCustomView(tabOne);
            } else {
                Timber.e("CHECKINGONE");
                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                tabOne.setText(PageWerkzApp.tabs[1]);
                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                tabLayout.getTabAt(0).setCustomView(tabOne);
            }
        } else {

            // User type "4" may get the live-book ("portfolio" icon) and review tabs; other
            // logged-in types get at most two tabs.
            if (PageWerkzApp.getUserType().equals("4")) {
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    tabOne.setText(PageWerkzApp.tabs[0]);
                    tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                    tabLayout.getTabAt(0).setCustomView(tabOne);
                } else if (PageWerkzApp.isTablet()) {
                    Timber.e("CHECKINGSUCCESS");
                    // Example: review "true" and live book "false" gives reading room, account and
                    // review on tabs 0, 1 and 2.
                    if (PageWerkzApp.getReviewFlag().equals("true")) {
                        if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                            TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabOne.setText(PageWerkzApp.tabs[0]);
                            tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(tabOne);

                            TextView tabtwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabtwo.setText(PageWerkzApp.tabs[1]);
                            tabtwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(tabtwo);

                            TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabThree.setText(PageWerkzApp.tabs[2]);
                            tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_portfolio_tab, 0, 0);
                            tabLayout.getTabAt(2).setCustomView(tabThree);

                            TextView tabFour = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabFour.setText(PageWerkzApp.tabs[3]);
                            tabFour.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_review_tab, 0, 0);
                            tabLayout.getTabAt(3).setCustomView(tabFour);
                        } else {
                            TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabOne.setText(PageWerkzApp.tabs[0]);
                            tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(tabOne);

                            TextView tabtwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabtwo.setText(PageWerkzApp.tabs[1]);
                            tabtwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(tabtwo);

                            TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabThree.setText(PageWerkzApp.tabs[3]);
                            tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_review_tab, 0, 0);
                            tabLayout.getTabAt(2).setCustomView(tabThree);
                        }
                    } else {
                        if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                            TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabOne.setText(PageWerkzApp.tabs[0]);
                            tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(tabOne);

                            TextView tabtwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabtwo.setText(PageWerkzApp.tabs[1]);
                            tabtwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(tabtwo);

                            TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabThree.setText(PageWerkzApp.tabs[2]);
                            tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_portfolio_tab, 0, 0);
                            tabLayout.getTabAt(2).setCustomView(tabThree);
                        } else {
                            TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabOne.setText(PageWerkzApp.tabs[0]);
                            tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(tabOne);

                            TextView tabtwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabtwo.setText(PageWerkzApp.tabs[1]);
                            tabtwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(tabtwo);
                        }
                    }
                } else {
                    // Phones never show the review tab; the live-book flag alone picks 3 or 2
                    // tabs.
                    if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        tabOne.setText(PageWerkzApp.tabs[0]);
                        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                        tabLayout.getTabAt(0).setCustomView(tabOne);

                        TextView tabtwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        tabtwo.setText(PageWerkzApp.tabs[1]);
                        tabtwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                        tabLayout.getTabAt(1).setCustomView(tabtwo);

                        TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        tabThree.setText(PageWerkzApp.tabs[2]);
                        tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_portfolio_tab, 0, 0);
                        tabLayout.getTabAt(2).setCustomView(tabThree);
                    } else {
                        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        tabOne.setText(PageWerkzApp.tabs[0]);
                        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                        tabLayout.getTabAt(0).setCustomView(tabOne);

                        TextView tabtwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                        tabtwo.setText(PageWerkzApp.tabs[1]);
                        tabtwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                        tabLayout.getTabAt(1).setCustomView(tabtwo);
                    }
                }
            } else {
                // With one-time login only the reading-room tab is labelled, otherwise reading
                // room and account.
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    tabOne.setText(PageWerkzApp.tabs[0]);
                    tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                    tabLayout.getTabAt(0).setCustomView(tabOne);
                } else {
                    TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    tabOne.setText(PageWerkzApp.tabs[0]);
                    tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                    tabLayout.getTabAt(0).setCustomView(tabOne);

                    TextView tabtwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    tabtwo.setText(PageWerkzApp.tabs[1]);
                    tabtwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                    tabLayout.getTabAt(1).setCustomView(tabtwo);
                }
            }


            // Registered only when a token exists, so logged-out users get no refresh on tab
            // changes.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Timber.e("TAB SELECTEDDDDDD" + tab.getPosition());
                    // The token is checked again at selection time; on tab 1 the account book
                    // count is refreshed, on tab 0 the reading-room channels are reloaded, and
                    // other tabs do nothing.
                    if (!PageWerkzApp.getToken().equals("")) {
                        if (tab.getPosition() == 1)
                            AccountFragment.setBookCount();
                        else if (tab.getPosition() == 0)
                            ReadingRoomFragment.callChannels();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Timber.e("TAB RESELECTED" + tab.getPosition());

                }
            });
        }

    }

    /**
     * Builds a fresh adapter, fills it from fragmentList and sets it on the pager, also storing it
     * in tabAdapter.
     */
    private void setupViewPager(ViewPager viewPager) {
        tabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // The bound is re-read from the adapter before each pass while the loop adds fragments, so
        // the number of pages depends on how TabsPagerAdapter counts them.
        for (int tabNo = 0; tabNo < tabAdapter.getCount(); tabNo++) {
            // Without a token every pass adds the same single fragment: reading room with one-time
            // login, account without it.
            if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    tabAdapter.addFragment(fragmentList.get(0), PageWerkzApp.tabs[0]);
                } else {
                    tabAdapter.addFragment(fragmentList.get(1), PageWerkzApp.tabs[1]);
                }

            } else {
                // With a token the pass number is mapped by tabIndex, so the fragment and its
                // title always come from the same index.
                tabAdapter.addFragment(fragmentList.get(tabIndex(tabNo)), PageWerkzApp.tabs[tabIndex(tabNo)]);
            }
        }

        viewPager.setAdapter(tabAdapter);
    }

    /**
     * The fragment and title of the tab at tabNo: the third tab is the review tab when the live-book
     * tab is left out, as setupTabIcons labels it.
     */
    private static int tabIndex(int tabNo) {
        // Example: tabNo 2 with the live-book flag "false" returns 3 (review); with "true" it
        // returns 2 (live book); 0, 1 and 3 are returned unchanged.
        return tabNo == 2 && !PageWerkzApp.getLiveBookFlag().equals("true") ? 3 : tabNo;
    }

    /**
     * Rebuilds the pager's adapter and tabs after a login state change. Unlike setupViewPager, a
     * logged-in one-time login gets only the reading room. Custom tab views are not re-applied
     * here.
     */
    public void resetTabs() {
        tabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        tabLayout.removeAllTabs();
        if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
            if (PageWerkzApp.ONE_TIME_LOGIN) {
                tabAdapter.addFragment(fragmentList.get(0), PageWerkzApp.tabs[0]);
            } else {
                Timber.e("CHECKING LOGOUT");
                tabAdapter.addFragment(fragmentList.get(1), PageWerkzApp.tabs[1]);
            }

        } else {
            // One-time login shows only the reading room even with a token.
            if (PageWerkzApp.ONE_TIME_LOGIN) {
                tabAdapter.addFragment(fragmentList.get(0), PageWerkzApp.tabs[0]);
            } else {
                for (int tabNo = 0; tabNo < tabAdapter.getCount(); tabNo++) {
                    tabAdapter.addFragment(fragmentList.get(tabIndex(tabNo)), PageWerkzApp.tabs[tabIndex(tabNo)]);
                }
            }
        }
        // Setting the new adapter replaces the old pages; tabAdapter already points at it, so
        // getCurrentFragment and onBackPressed read the new one.
        viewPager.setAdapter(tabAdapter);
        viewPager.setPageTransformer(false, new FadePageTransformer());
        // Must follow setAdapter, since setupWithViewPager builds the tabs from the adapter the
        // pager holds at that moment.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.invalidate();
        tabAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the tabs as well as hiding them, so enableTabs alone brings back an empty tab bar.
     */
    public void disableTabs() {
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Only restores visibility; tabs come back when setupWithViewPager runs again, as in
     * resetTabs.
     */
    public void enableTabs() {

        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the pager's sliding with a crossfade by shifting each page back against its scroll
     * offset and fading it by its distance from the centre.
     */
    public class FadePageTransformer implements ViewPager.PageTransformer {
        public void transformPage(View view, float position) {
            // A page a full width or more away is made fully transparent, so it never shows during
            // a swipe.
            if (position <= -1.0F || position >= 1.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(0.0f);
            } else if (position == 0.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(1.0f);
            } else {
                // The shift of -position times the width cancels the pager's own slide, keeping
                // the page in place; for position 0.25 the page moves by -0.25 of its width and
                // has alpha 0.75.
                view.setTranslationX(view.getWidth() * -position);
                view.setAlpha(1.0F - Math.abs(position));
            }
        }
    }

    /**
     * Kills the app's process at once; no lifecycle callbacks run afterwards, so nothing in
     * onPause or onDestroy executes.
     */
    public static void ExitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The fragment is shown under the tag "UpdateCheckerDialog" in this activity's support
     * fragment manager.
     */
    public void showUpdateCheckerDialog(String version, String message, String url, boolean isForced) {
        UpdateCheckerFragment.getInstance(version, message, url, isForced)
                .show(getSupportFragmentManager(), "UpdateCheckerDialog");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Logged after super.onBackPressed, which may already have finished the activity; the
        // adapter is still readable then.
        Timber.d("TAB ADAPTER %d", tabAdapter.getCount());
    }

    /**
     * Opens BookActivity with the book passed as a JSON string in the "book" extra.
     */
    public void openBookJump(JSONObject bookObj) {
        Timber.e("MAIN BOOK JUMP");
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the activity starts 1800 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, BookActivity.class);
                intent.putExtra("book", bookObj.toString());
                startActivity(intent);
            }
        }, 1800);
    }
}
