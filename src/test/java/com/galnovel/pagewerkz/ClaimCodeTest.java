package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.claimcode.ClaimCodeActivity;
import com.galnovel.pagewerkz.claimcode.QRCodeCaptureActivity;
import com.galnovel.pagewerkz.register.RegisterActivity;
import java.io.File;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import server.State;

/**
 * Claim codes (typed on the scanner screen) and registration, through the app's screens against
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimCodeTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();
  /**
   * Set by whichever setup helper a test calls first; every other helper uses it, so one of those
   * must run before them.
   */
  private AppDriver app;

  private String string(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  private void signIn(String email, String password) {
    app = AppDriver.signIn(email, password);
    // Waits for home content so later taps find the tabs loaded, not a half-built screen.
    app.waitFor(() -> app.shows("New releases"));
  }

  private void signInAsGuest() {
    app = AppDriver.signedOutHome();
    app.tap("Continue as guest");
    // Checks both the activity and its content, since the guest tap starts the switch to the home
    // screen but doesn't finish it.
    app.waitFor(() -> app.top() instanceof MainActivity && app.shows("New releases"));
  }

  /** Account tab, Claim code, then the keyboard button: the field for typing a code. */
  private void openClaimCode() {
    app.tap("Account");
    app.tap("#btnClaim");
    // The keyboard button lives on the scanner screen, so that screen must be on top before it is
    // tapped.
    app.top(QRCodeCaptureActivity.class);
    app.tap("#btnKeyboard");
  }

  private void enterCode(String code) {
    app.type("#input_code", code);
    // Submits the field; tests pass padded codes such as " SCIENCE1 " and still expect a match.
    app.enter("#input_code");
  }

  /** The scanner screen's error banner text, once the check dialog is gone. */
  private String errorBanner() {
    TextView banner = app.top(QRCodeCaptureActivity.class).findViewById(R.id.tv_err_info);
    // The banner stays empty while the check runs, so this waits for text instead of reading it
    // straight away.
    app.waitFor(() -> banner.getText().length() > 0);
    return banner.getText().toString();
  }

  /** The message of the last success dialog shown. */
  private static String successMessage() {
    // Walks the shown dialogs from newest to oldest and takes the first with a non-empty message
    // view; dialogs without that view give null and are skipped. Returns null if none qualifies.
    for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
      TextView message = ShadowDialog.getShownDialogs().get(i).findViewById(R.id.txt_msg);
      if (message != null && message.getText().length() > 0) {
        return message.getText().toString();
      }
    }
    return null;
  }

  private void startRegister() {
    app.tap("Register");
    app.top(RegisterActivity.class);
  }

  private void register(String name, String username, String password) {
    app.type("#input_displayname", name);
    app.type("#input_email", username);
    app.type("#input_password", password);
    app.type("#input_confirm_password", password);
    app.tap("#btn_return_auth");
  }

  /** The message of the register screen's dialog, once it shows. */
  private AlertDialog registerDialog() {
    // A dismissed dialog stops showing, so after OK is pressed this waits for the next dialog
    // rather than returning the old one.
    app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String message(Dialog dialog) {
    // android.R.id.message is the standard AlertDialog message view.
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void aTypedClaimCodeAddsItsClassBooksForASignedInUser() {
    signIn("student@example.org", "student1");
    // Confirms the book is absent before the claim, so seeing it later proves the claim added it.
    assertFalse(app.shows("Living Cells"));

    openClaimCode();
    enterCode(" SCIENCE1 ");

    app.waitFor(() -> app.top() instanceof MainActivity && app.shows("Living Cells"));
    assertTrue(app.shows("Light and Colour") && app.shows("Poems of the Sea"));
    assertEquals("2 books has been added on Reading Room.", successMessage());
  }

  @Test
  public void aGuestsClaimCodeLeadsThroughEmailAndPasswordToANewAccountOnTheHomeTabs() {
    signInAsGuest();
    openClaimCode();
    enterCode("SCIENCE1 ");

    app.top(ClaimCodeActivity.class);
    assertTrue(app.shows("Science 1"));
    app.type("#et_email_reg", "new.pupil@example");
    // An address without a domain suffix keeps the continue button disabled.
    assertFalse(app.find("#btn_email_reg").isEnabled());
    app.type("#et_email_reg", "new.pupil@example.org");
    app.tap("#btn_email_reg");
    app.type("#et_pref_name", "Nia");
    app.type("#et_new_password", "secret1");
    app.type("#et_password_reg_confirm", "secret1");
    app.tap("#btn_continue_password");

    app.waitFor(() -> app.top() instanceof MainActivity && app.shows("Living Cells"));
    assertTrue(app.shows("Light and Colour"));
    // A new account gets only the class's books, not the extra title the existing student sees.
    assertFalse(app.shows("Poems of the Sea"));
    assertEquals("2 has been added on Reading Room.", successMessage());
    State.User user = standIn.server.state.findUser("new.pupil@example.org");
    assertEquals("Nia", user.displayName);
    assertEquals(user.idUser, PageWerkzApp.getUserID());
    assertEquals("new.pupil@example.org", PageWerkzApp.getUsername());
    assertFalse(PageWerkzApp.getIsGuest());
    // The account's settings database is named by its user id under the sync directory's settings
    // folder.
    assertTrue(new File(PageWerkzApp.getSyncDir() + "settings/" + user.idUser + ".db").exists());
  }

  @Test
  public void aBadCodeAndAnExistingEmailShowTheirMessages() {
    signInAsGuest();
    openClaimCode();

    enterCode("NOPE");
    assertEquals("This claim code is not valid", errorBanner());

    // After a rejected code the same field takes another one without reopening the screen.
    enterCode("ENGLISH1");
    app.top(ClaimCodeActivity.class);
    app.type("#et_email_reg", "student@example.org");
    app.tap("#btn_email_reg");
    assertTrue(app.screen().contains("(snackbar) " + string(R.string.str_email_exist)));
    // The button comes back enabled after the refusal, so the guest can try another address.
    assertTrue(app.find("#btn_email_reg").isEnabled());
  }

  @Test
  public void registeringAnAccountSignsItInOnTheHomeTabs() {
    app = AppDriver.signedOutHome();
    startRegister();
    register("Sam Lee", "samlee", "secret1");

    // A non-empty token marks the new account as signed in.
    app.waitFor(() -> app.top() instanceof MainActivity && !PageWerkzApp.getToken().isEmpty());
    State.User user = standIn.server.state.findUser("samlee");
    assertEquals("Sam Lee", user.displayName);
    assertEquals("riverside", user.organizations.get(0));
    assertEquals(user.idUser, PageWerkzApp.getUserID());
    assertEquals("riverside-8c1d", PageWerkzApp.getApiKey());
    app.tap("Account");
    // The claim button shows for a registered, signed-in account.
    assertEquals(View.VISIBLE, app.find("#btnClaim").getVisibility());
  }

  // ---------------------------------------------------------------- the rules

  @Test
  public void aClaimCodeMustBeCurrentOfTheUsersSchoolAndForAClassTheyAreNotIn() {
    signIn("student@example.org", "student1");
    openClaimCode();

    enterCode("SUMMER2020");
    assertEquals("This claim code has expired", errorBanner());
    enterCode("ENGLISH1");
    // Each later check runs inside waitFor because the banner still holds the previous message,
    // and a plain read would return that stale text.
    app.waitFor(() -> errorBanner().equals("You are already in this class"));
    enterCode("BIOLOGY10B");
    app.waitFor(() -> errorBanner().equals("This claim code is for another school"));
  }

  @Test
  public void aNewAccountNeedsAUsernameWithoutSpacesALongEnoughPasswordAndAFreeUsername() {
    app = AppDriver.signedOutHome();
    startRegister();

    // the app's own check flags it, and nothing is sent
    register("Sam", "sam lee", "secret1");
    // The check runs on the device: the field gets an error and no request or dialog follows.
    assertEquals(string(R.string.str_username_not_space), String.valueOf(((TextView) app.find("#input_email")).getError()));
    assertNull(ShadowDialog.getLatestDialog());

    register("Sam", "samlee", "short");
    assertEquals("The password must be at least 6 characters", message(registerDialog()));
    // Dismissing lets the next registerDialog call wait for the server's next dialog.
    registerDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // an account that exists: OK leads to the home screen to log in
    register("Sam", "student@example.org", "secret1");
    assertEquals("Provided username is already registered. Please log in", message(registerDialog()));
    registerDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    app.settle();
    app.top(MainActivity.class);
    // An empty token means no account was signed in on the way back home.
    assertTrue(PageWerkzApp.getToken().isEmpty());
  }

  @Test
  public void aRefusedClaimClosesTheCheckingDialog() {
    signIn("student@example.org", "student1");
    openClaimCode();
    // the session has ended on the server: the code checks out, the claim is refused (401)
    standIn.server.state.sessions.clear();
    enterCode("SCIENCE1");

    app.waitFor(() -> app.shows(string(R.string.str_unauthorzed)));
    // The checking dialog must be gone, not left over the unauthorised message.
    assertFalse(app.shows("Checking the claim code"));
  }

  @Test
  public void aServerErrorOnTheEmailStepLetsTheGuestTryAgain() {
    signInAsGuest();
    openClaimCode();
    enterCode("SCIENCE1");
    // an account without a name breaks the server's look-up: it answers 500
    standIn.server.state.users.put("9999", new State.User());
    app.type("#et_email_reg", "new.pupil@example.org");
    app.tap("#btn_email_reg");

    // Both the field and the button must be re-enabled for another try.
    app.waitFor(() -> app.find("#et_email_reg").isEnabled() && app.find("#btn_email_reg").isEnabled());
  }

  @Test
  public void leavingTheEmailStepBeforeTheServerAnswers() {
    signInAsGuest();
    openClaimCode();
    enterCode("SCIENCE1");
    app.type("#et_email_reg", "new.pupil@example.org");
    // the server is busy until the guest has gone back
    synchronized (standIn.server.state) {
      app.find("#btn_email_reg").performClick();
      app.back();
    }
    // Once the lock is released, the late reply arrives after the screen is gone; the home screen
    // must still end up on top.
    app.settle();

    app.top(MainActivity.class);
  }

  @Test
  public void aSignUpReplyWithoutAFlagLeavesTheGuestAsTheyWere() {
    signInAsGuest();
    openClaimCode();
    enterCode("SCIENCE1");
    app.type("#et_email_reg", "new.pupil@example.org");
    app.tap("#btn_email_reg");
    // the school's settings no longer carry the live-book flag
    standIn.server.state.organizations.get("riverside").Settings.remove("liveBook");
    app.type("#et_pref_name", "Nia");
    app.type("#et_new_password", "secret1");
    app.type("#et_password_reg_confirm", "secret1");
    app.tap("#btn_continue_password");
    // Waits until the server has created the account, then settle lets the app handle the reply.
    app.waitFor(() -> standIn.server.state.findUser("new.pupil@example.org") != null);
    app.settle();

    assertTrue(PageWerkzApp.getIsGuest());
    String idUser = standIn.server.state.findUser("new.pupil@example.org").idUser;
    // The guest stays a guest and no settings database is written for the new id.
    assertFalse(new File(PageWerkzApp.getSyncDir() + "settings/" + idUser + ".db").exists());
  }

  @Test
  public void theScannerScreenShowsHelpAfterFiveSecondsAndTheOfflineState() {
    signIn("student@example.org", "student1");
    app.tap("Account");
    app.tap("#btnClaim");
    QRCodeCaptureActivity scanner = app.top(QRCodeCaptureActivity.class);
    View help = scanner.findViewById(R.id.info_view);
    // Moves the main looper's clock on five seconds so the delayed help shows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(View.VISIBLE, help.getVisibility());
    app.tap("#btn_qr_close");
    assertTrue(help.getVisibility() != View.VISIBLE);

    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // Kept so the connection can be restored at the end.
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // Clearing the network and broadcasting the change lets the screen's receiver see it as
    // offline; the idle below delivers the broadcast.
    scanner.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, scanner.findViewById(R.id.info_error_view).getVisibility());
    assertEquals(string(R.string.str_internet_problem), errorBanner());

    // Restoring the network should hide the offline view again.
    shadowOf(connectivity).setActiveNetworkInfo(network);
    scanner.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(scanner.findViewById(R.id.info_error_view).getVisibility() != View.VISIBLE);
  }
}
