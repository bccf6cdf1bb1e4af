/*
 * Each test drives the app through Robolectric against a local test server: it starts the app with
 * AppDriver, signs in or skips sign-in, acts on the screens, and then checks the visible text, the
 * WebView's last loaded URL, the server's recorded state or the log entries under the
 * crash-reporting tag. The StandIn rule supplies the server, and tests read its state directly
 * after the app has acted. signedIn is the shared start for tests that need a session.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.NotiActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import timber.log.Timber;

/**
 * Notifications, the teacher portal, the password reset and crash reporting, through the app's
 * screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  /**
   * Gives each test its own server; assertions read standIn.server.state to see what the app
   * actually sent.
   */
  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();

  private static AppDriver signedIn(String email, String password) {
    AppDriver app = AppDriver.signIn(email, password);
    // Both conditions are needed: the token alone can be set while the sign-in screen is still
    // closing, so later taps could land on the wrong activity.
    app.waitFor(() -> !PageWerkzApp.getToken().isEmpty() && app.top() instanceof MainActivity);
    return app;
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  @Config(qualifiers = "h800dp")
  public void theNotificationsListShowsTheUsersItems() {
    AppDriver app = signedIn("student@example.org", "student1");
    app.tap("Reading Room");
    app.tap("Notifications");
    // The hidden progress bar marks the list's load as finished; checking the activity alone would
    // read the screen before its items arrive.
    app.waitFor(() -> app.top() instanceof NotiActivity
        && app.top().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);

    String screen = app.screen();
    // The whole screen text is passed as the failure message, so a mismatch shows what was
    // actually rendered.
    assertTrue(screen, screen.contains("Teacher Ms Lee has assigned activity:\nForces and motion\nPhysics First 1\nDue 08 Nov 2024\nPlease finish it before Friday's lesson."));
    assertTrue(screen, screen.contains("Teacher Ms Lee has graded activity:\nMeasuring speed\nPhysics First 1\n8 / 10 You have unlocked achievement"));
    assertTrue(screen, screen.contains("07 Nov 2024 08:00\nThe library is closed on Monday."));
  }

  @Test
  public void thePortalPageLoadsWithTheUsersCredentials() {
    AppDriver app = signedIn("teacher@example.org", "teacher1");
    app.tap("Account");
    app.tap("Teacher portal");

    // Robolectric renders no pages, so the URL the portal WebView was asked to load is what gets
    // checked; the username's @ must arrive percent-encoded as %40.
    String page = shadowOf((WebView) app.top().findViewById(R.id.setting_webView)).getLastLoadedUrl();
    assertEquals(standIn.server.url() + "teacherportal/index.html#/?username=teacher%40example.org&token="
        + PageWerkzApp.getToken() + "&apikey=hillside-3f2a", page);
  }

  @Test
  public void forgotPasswordSendsAResetLink() {
    AppDriver app = AppDriver.launch();
    app.tap("Skip");
    app.tap("Forgot password?");
    app.type("Email", "student@example.org");
    app.tap("Send reset link");
    app.waitFor(() -> app.screen().contains("A link to reset your password has been sent to student@example.org."));

    // The server keeps resets keyed by email, so the request must have reached it and not only
    // changed the screen.
    assertTrue(standIn.server.state.passwordResets.containsKey("student@example.org"));
  }

  @Test
  public void warningsAndErrorsReachCrashReporting() {
    AppDriver app = AppDriver.launch();
    app.tap("Skip");
    app.type("#et_email", "student@example.org");
    app.type("#et_password", "wrong");
    app.tap("Log in");

    // Priority 5 is Android's Log.WARN, so a login refused with 403 must be reported as a warning.
    assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
        .anyMatch(log -> log.msg.contains("priority=5") && log.msg.contains("message=LOGIN failed: 403")));
  }

  // ---------------------------------------------------------------- the rules they rest on

  @Test
  public void infoAndDebugLogsAreNotReported() {
    AppDriver.launch();
    // Clears what launch logged, so the checks below see only the three Timber calls that follow.
    ShadowLog.clear();
    Timber.d("opened");
    Timber.i("shown");
    Timber.e("failed");

    // Of the three calls, only the error one may reach the crash-reporting tag; the debug and info
    // messages must not.
    assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.msg.contains("message=failed")));
    assertFalse(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.msg.contains("opened") || log.msg.contains("shown")));
  }

  @Test
  public void anUnknownEmailIsToldSo() {
    AppDriver app = AppDriver.launch();
    app.tap("Skip");
    app.tap("Forgot password?");
    app.type("Email", "nobody@example.org");
    app.tap("Send reset link");
    app.waitFor(() -> app.screen().contains("No account uses this email."));

    // An unknown email must leave the server's reset map empty, not merely show the message.
    assertTrue(standIn.server.state.passwordResets.isEmpty());
  }
}
