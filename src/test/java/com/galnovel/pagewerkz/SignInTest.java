/*
 * Exercises the first-launch and sign-in flows by building activities directly with Robolectric,
 * not through AppDriver, and running the main looper by hand while replies from the test server
 * arrive on other threads. Helpers build the onboarding pager or a signed-out home, fill and
 * submit the login form, wait for the activity to finish, and then start the home activity it
 * asked for, so tests can count its tabs. Dialogs for choosing an organisation or releasing a
 * device are found through ShadowDialog, and their rows are reached through the RecyclerView's
 * layout manager. The @After step clears the two static login-mode flags that some tests set, so
 * they do not carry over.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.PagerActivity;
import com.galnovel.pagewerkz.utils.Utality;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import server.State;
import timber.log.Timber;

/**
 * Onboarding, sign-in, devices, organisations, logout and the account information, through the
 * app's screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();

  @After
  public void reset() {
    // These flags are static and outlive a test, so they must be reset; otherwise a later test
    // would start in guest-only or OAuth mode.
    PageWerkzApp.ONE_TIME_LOGIN = false;
    PageWerkzApp.isOauthLogin = false;
  }

  /** Runs the main looper until the condition holds; network replies arrive from other threads. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Gives up after 20 seconds through the failing assertion, not by returning, so a stuck flow
    // fails the test.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Idling the looper runs posted callbacks, and the sleep lets network threads post their
      // replies before the condition is tested again.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
  }

  /**
   * Waits for the latest dialog to be showing and to contain the given view, because a progress
   * dialog may be the latest one shown before the chooser appears.
   */
  private static Dialog waitForDialog(int viewId) throws InterruptedException {
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Presses the positive button of the latest dialog, which must be an AppCompat AlertDialog or
   * the cast fails.
   */
  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /**
   * A position has no view until the adapter's pending updates are laid out, so this waits for
   * both.
   */
  private static View row(RecyclerView list, int position) throws InterruptedException {
    waitFor(() -> !list.hasPendingAdapterUpdates() && list.getLayoutManager().findViewByPosition(position) != null);
    return list.getLayoutManager().findViewByPosition(position);
  }

  /** Taps a row as a finger does (the device list listens to touches, not clicks). */
  private static void tap(RecyclerView list, int position) throws InterruptedException {
    // Taps the middle of the row in list coordinates: DOWN at time 0 and UP at 50 ms make a short
    // press that the list's touch listener reads as a tap.
    View row = row(list, position);
    float x = row.getLeft() + row.getWidth() / 2f;
    float y = row.getTop() + row.getHeight() / 2f;
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /**
   * Depth-first search for the first view with the id, returning its text, or null when no view
   * under root has it; a match that is not a TextView would throw on the cast.
   */
  private static String text(View root, int id) {
    if (root.getId() == id) {
      return ((TextView) root).getText().toString();
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        String text = text(((ViewGroup) root).getChildAt(i), id);
        if (text != null) {
          return text;
        }
      }
    }
    return null;
  }

  private static String snackbar(Activity activity) {
    // Returns null until a snackbar is on screen, which is what tests wait on.
    return text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
  }

  private static PagerActivity onboarding() {
    MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    // On first launch the home screen starts onboarding, so the pager is built from the intent
    // MainActivity asked for, not from a new one.
    return Robolectric.buildActivity(PagerActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
  }

  private static MainActivity signedOutHome() {
    // Marks onboarding as done and fixes the device ID, so the home screen opens signed out
    // instead of starting the pager.
    PageWerkzApp.setFirstTimeLunch("yes");
    PageWerkzApp.setUUID("test-device");
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void logIn(MainActivity main, String email, String password) {
    ((EditText) main.findViewById(R.id.et_email)).setText(email);
    ((EditText) main.findViewById(R.id.et_password)).setText(password);
    main.findViewById(R.id.btn_login).performClick();
  }

  /** Starts the home screen the finished one asked for. */
  private static MainActivity restartedHome(Activity finished) {
    // Fails unless the finished activity asked for MainActivity; the new home is built from that
    // intent, so its tabs reflect the new sign-in state.
    Intent next = shadowOf(finished).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(MainActivity.class, next).setup().get();
  }

  private static int tabs(MainActivity home) {
    return ((TabLayout) home.findViewById(R.id.tabs_main)).getTabCount();
  }

  private static MainActivity signedIn(String email, String password) throws InterruptedException {
    MainActivity main = signedOutHome();
    logIn(main, email, password);
    // A successful login finishes the signed-out home; the returned activity is the one it
    // restarted.
    waitFor(main::isFinishing);
    return restartedHome(main);
  }

  private static boolean userDatabasesExist(String idUser) {
    String settings = PageWerkzApp.getSyncDir() + "settings/";
    // Sign-in must create both of the user's databases in the settings folder, the plain one and
    // the _carrotz one.
    return new File(settings + idUser + ".db").exists() && new File(settings + idUser + "_carrotz.db").exists();
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void onboardingPagesLeadHomeWithTheLibraryCopied() {
    PagerActivity pager = onboarding();
    pager.findViewById(R.id.intro_btn_next).performClick();
    pager.findViewById(R.id.intro_btn_next).performClick();
    // The button taps move the pager; idling lets the page change settle before the finish
    // button's visibility is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, pager.findViewById(R.id.intro_btn_finish).getVisibility());
    pager.findViewById(R.id.intro_btn_finish).performClick();

    assertTrue(pager.isFinishing());
    assertEquals("yes", PageWerkzApp.getFirstTimeLunch());
    // Finishing onboarding copies the library, after which its 32-character hash can be read.
    assertEquals(32, Utality.readHashforLibrary().length());
    // Signed-out home shows a single tab.
    assertEquals(1, tabs(restartedHome(pager)));
  }

  @Test
  public void guestLoginFromOnboardingEndsOnTheHomeTabs() throws Exception {
    PageWerkzApp.ONE_TIME_LOGIN = true;
    PagerActivity pager = onboarding();
    pager.findViewById(R.id.intro_btn_skip).performClick();
    waitFor(pager::isFinishing);

    assertEquals("2001", PageWerkzApp.getUserID());
    assertEquals("yes", PageWerkzApp.getFirstTimeLunch());
    assertTrue(userDatabasesExist("2001"));
    assertEquals(1, tabs(restartedHome(pager)));
  }

  @Test
  public void onboardingGuestPicksAnOrganisationAndReleasesADevice() throws Exception {
    PageWerkzApp.ONE_TIME_LOGIN = true;
    // Gives the guest a second organisation and a device limit of 1 with one device already
    // registered, so the skip leads through both dialogs.
    State.User guest = standIn.server.state.users.get("2001");
    guest.organizations.add("hillside");
    guest.deviceLimit = 1;
    State.Device tablet = new State.Device();
    tablet.idDevice = "tablet-1";
    tablet.name = "Hall tablet";
    tablet.os = "Android_Tablet";
    tablet.firstLoginDate = "2024-09-02T08:15:00";
    standIn.server.state.devicesOf(guest).add(tablet);
    PagerActivity pager = onboarding();
    pager.findViewById(R.id.intro_btn_skip).performClick();

    Dialog chooser = waitForDialog(R.id.rv_organization_list);
    // Row 1 is the added organisation; its API key is checked at the end.
    row(chooser.findViewById(R.id.rv_organization_list), 1).performClick();
    chooser.findViewById(R.id.btn_organization_continue).performClick();
    Dialog devices = waitForDialog(R.id.rv_device_list);
    tap(devices.findViewById(R.id.rv_device_list), 0);
    devices.findViewById(R.id.btn_device_continue).performClick();
    // Accepts the confirmation shown after releasing the selected device.
    confirm();
    waitFor(pager::isFinishing);

    assertEquals("hillside-3f2a", PageWerkzApp.getApiKey());
    assertEquals("yes", PageWerkzApp.getFirstTimeLunch());
    assertEquals(1, tabs(restartedHome(pager)));
  }

  @Test
  public void onboardingGuestLoginWithoutANetworkSaysSo() {
    PageWerkzApp.ONE_TIME_LOGIN = true;
    PagerActivity pager = onboarding();
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // With no active network the check fails before any request, so idling the looper once is
    // enough for the snackbar.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    pager.findViewById(R.id.intro_btn_skip).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(pager.getString(R.string.str_check_internet_library), snackbar(pager));
  }

  @Test
  public void onboardingGuestLoginRefusedSaysSo() throws Exception {
    PageWerkzApp.ONE_TIME_LOGIN = true;
    // no guest access: the server answers 403
    standIn.server.state.users.get("2001").guest = false;
    PagerActivity pager = onboarding();
    pager.findViewById(R.id.intro_btn_skip).performClick();
    // Waits for the snackbar, since the refusal arrives from the server asynchronously.
    waitFor(() -> snackbar(pager) != null);

    assertEquals(pager.getString(R.string.str_bad_request), snackbar(pager));
    // A refused login must leave onboarding open.
    assertFalse(pager.isFinishing());
  }

  @Test
  public void guestLoginFromTheAccountTabSignsIn() throws Exception {
    MainActivity main = signedOutHome();
    main.findViewById(R.id.btn_guest).performClick();
    waitFor(main::isFinishing);

    assertTrue(PageWerkzApp.getIsGuest());
    assertEquals("2001", PageWerkzApp.getUserID());
    // A guest home has two tabs, one more than a signed-out home.
    assertEquals(2, tabs(restartedHome(main)));
  }

  @Test
  public void emailLoginFromTheAccountTabSignsInWithTheUsersTabs() throws Exception {
    // The capitalised email still signs in as user 1002, so the address is matched without regard
    // to case.
    MainActivity home = signedIn("Teacher@example.org", "teacher1");

    assertEquals("4", PageWerkzApp.getUserType());
    assertEquals("true", PageWerkzApp.getLiveBookFlag());
    assertTrue(userDatabasesExist("1002"));
    // books, account and live books: review needs a tablet
    assertEquals(3, tabs(home));
  }

  @Test
  public void aWrongPasswordShowsTheError() throws Exception {
    MainActivity main = signedOutHome();
    logIn(main, "student@example.org", "wrong");
    waitFor(() -> snackbar(main) != null);

    assertEquals(main.getString(R.string.str_auth_unsuccessful), snackbar(main));
    // A refused password must store no token.
    assertEquals("", PageWerkzApp.getToken());
  }

  @Test
  public void aDeviceLimitLoginListsTheDevicesAndReleasingOneSignsIn() throws Exception {
    MainActivity main = signedOutHome();
    logIn(main, "busy@example.org", "busy1");
    Dialog dialog = waitForDialog(R.id.rv_device_list);
    RecyclerView devices = dialog.findViewById(R.id.rv_device_list);
    // The device list opens before any token is stored, because the account is at its device
    // limit.
    assertEquals("Classroom iPad", ((TextView) row(devices, 0).findViewById(R.id.txtDeviceName)).getText());
    assertEquals(2, devices.getAdapter().getItemCount());
    assertEquals("", PageWerkzApp.getToken());

    // The list reacts to touches, so the row is tapped with touch events rather than performClick.
    tap(devices, 0);
    dialog.findViewById(R.id.btn_device_continue).performClick();
    confirm();
    waitFor(main::isFinishing);

    assertEquals("1004", PageWerkzApp.getUserID());
    assertEquals(2, tabs(restartedHome(main)));
  }

  @Test
  public void aFailedDeviceReleaseClosesItsProgress() throws Exception {
    MainActivity main = signedOutHome();
    logIn(main, "busy@example.org", "busy1");
    Dialog dialog = waitForDialog(R.id.rv_device_list);
    tap(dialog.findViewById(R.id.rv_device_list), 0);
    // released meanwhile from another device: the server has it no more (404)
    standIn.server.state.devicesOf(standIn.server.state.findUser("busy@example.org")).remove(0);
    dialog.findViewById(R.id.btn_device_continue).performClick();
    confirm();
    waitFor(() -> snackbar(main) != null);

    // The release answered 404, so the not-found message shows and the progress dialog must close
    // rather than stay on screen.
    assertEquals(main.getString(R.string.str_url_not_found), snackbar(main));
    // the last dialog shown: "Removing device…"
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void severalOrganisationsGetTheChooserAndThePickSignsIn() throws Exception {
    MainActivity main = signedOutHome();
    logIn(main, "twoschools@example.org", "twoschools1");
    Dialog chooser = waitForDialog(R.id.rv_organization_list);
    RecyclerView organizations = chooser.findViewById(R.id.rv_organization_list);
    assertEquals("Hillside School", ((TextView) row(organizations, 0).findViewById(R.id.txtOrganizationName)).getText());

    // the last pick counts
    row(organizations, 0).performClick();
    // Row 1 is the second organisation; the expected API key belongs to it, not to the first pick.
    row(organizations, 1).performClick();
    chooser.findViewById(R.id.btn_organization_continue).performClick();
    waitFor(main::isFinishing);

    assertEquals("riverside-8c1d", PageWerkzApp.getApiKey());
  }

  @Test
  public void changeUserLogsOut() throws Exception {
    MainActivity home = signedIn("student@example.org", "student1");
    // Page 1 is the Account tab, where the login button acts as change user and asks for
    // confirmation.
    MainActivity.viewPager.setCurrentItem(1);
    home.findViewById(R.id.btn_login).performClick();
    confirm();
    waitFor(home::isFinishing);

    assertEquals("", PageWerkzApp.getToken());
    assertEquals(1, tabs(restartedHome(home)));
  }

  @Test
  public void anExpiredTokenLogsOut() throws Exception {
    // A negative lifetime makes the issued token already expired, so the next logout check clears
    // it.
    standIn.server.state.tokenLifetimeSeconds = -60;
    MainActivity home = signedIn("student@example.org", "student1");
    assertFalse(PageWerkzApp.getToken().isEmpty());

    Utality.checkForLogout();

    assertEquals("", PageWerkzApp.getToken());
    // After the logout, a new home starts signed out with a single tab.
    assertEquals(1, tabs(Robolectric.buildActivity(MainActivity.class).setup().get()));
  }

  /** The sign-in service can't be reached here: the app gets the library's answer and stays put. */
  @Test
  public void oktaSignInGetsTheLibrarysAnswer() throws Exception {
    List<String> log = new ArrayList<>();
    // Collects every Timber message so the test can see the error the OAuth library reported.
    Timber.plant(new Timber.Tree() {
      @Override
      protected void log(int priority, String tag, String message, Throwable t) {
        log.add(message);
      }
    });
    PageWerkzApp.isOauthLogin = true;
    MainActivity main = signedOutHome();
    // In OAuth mode the signed-out home shows no tabs.
    assertEquals(0, tabs(main));
    main.findViewById(R.id.btn_oauth_login).performClick();
    // Waits only for the prefix, then checks the exact message, so a different library error fails
    // with a clear assertion.
    waitFor(() -> log.stream().anyMatch(line -> line.startsWith("on error at okat")));

    assertTrue(log.contains("on error at okat Invalid discovery document"));
    assertFalse(main.isFinishing());
    assertEquals("", PageWerkzApp.getToken());
  }

  @Test
  public void theAccountTabShowsTheAccount() throws Exception {
    // Copies the library first, so its hash exists for the version label checked below.
    PagerActivity.copyLibrary();
    MainActivity home = signedIn("student@example.org", "student1");
    ContentValues book = new ContentValues();
    book.put("idBook", "b1");
    SQLiteDatabase db = SQLiteDatabase.openDatabase(PageWerkzApp.getSyncDir() + "settings/1001.db", null, 0);
    // The same book in two classes gives two rows but is one book on the device, so the count must
    // read "1".
    for (String idClass : new String[] {"c1", "c2"}) {
      book.put("idClass", idClass);
      db.insert("books", null, book);
    }
    db.close();
    new File(PageWerkzApp.getContentsDir() + "b1").mkdirs();
    try (RandomAccessFile pages = new RandomAccessFile(PageWerkzApp.getContentsDir() + "b1/pages.zip", "rw")) {
      // A 3 MiB pages file makes the size label read "~3MB".
      pages.setLength(3 * 1024 * 1024);
    }
    MainActivity.viewPager.setCurrentItem(1);
    // Switching to the Account tab posts its refresh; idling runs it before the labels are read.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("student@example.org", ((TextView) home.findViewById(R.id.tv_user_email)).getText());
    assertEquals("Authorized on " + new SimpleDateFormat("dd MMM yy").format(new Date()),
        ((TextView) home.findViewById(R.id.txtAuthorizeDate)).getText());
    assertEquals("1", ((TextView) home.findViewById(R.id.numLocalBooks)).getText());
    assertEquals("book on this device [~3MB]", ((TextView) home.findViewById(R.id.txtLocalBooks)).getText());
    assertEquals("App version 3.0.5", ((TextView) home.findViewById(R.id.txtAppVersion)).getText());
    assertEquals("Library version :" + Utality.readHashforLibrary().substring(0, 6),
        ((TextView) home.findViewById(R.id.txtAPIVersion)).getText());
    // Only checks that something follows the "Last checked on " prefix, since that text depends on
    // when the check ran.
    assertTrue(((TextView) home.findViewById(R.id.txtLastCheck)).getText().length() > "Last checked on ".length());
  }
}
