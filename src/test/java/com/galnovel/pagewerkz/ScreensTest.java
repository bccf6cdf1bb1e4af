package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.NotiActivity;
import com.galnovel.pagewerkz.fragment.PortalFragment;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import server.Server;
import timber.log.Timber;

/**
 * Notifications, the teacher portal, the password reset and crash reporting, through the app's
 * screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  private Server server;

  @Before
  public void startServer() throws Exception {
    server = Server.start(0);
    PageWerkzApp.setApiBaseUrl(server.url());
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "test-device");
  }

  @After
  public void stopServer() {
    server.stop();
    Timber.uprootAll();
  }

  private static void waitFor(AppDriver app, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out\n" + app.screen(), System.currentTimeMillis() < end);
      app.settle(100);
    }
  }

  private static AppDriver signedIn(String email, String password) {
    AppDriver app = AppDriver.launch();
    app.tap("Skip");
    app.type("#et_email", email);
    app.type("#et_password", password);
    app.tap("Log in");
    waitFor(app, () -> !PageWerkzApp.getToken().isEmpty() && app.top() instanceof MainActivity);
    return app;
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  @Config(qualifiers = "h800dp")
  public void theNotificationsListShowsTheUsersItems() {
    AppDriver app = signedIn("student@example.org", "student1");
    app.tap("Reading Room");
    app.tap("Notifications");
    waitFor(app, () -> app.top() instanceof NotiActivity
        && app.top().findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);

    String screen = app.screen();
    assertTrue(screen, screen.contains("Teacher Ms Lee has assigned activity:\nForces and motion\nPhysics First 1\nDue 08 Nov 2024\nPlease finish it before Friday's lesson."));
    assertTrue(screen, screen.contains("Teacher Ms Lee has graded activity:\nMeasuring speed\nPhysics First 1\n8 / 10 You have unlocked achievement"));
    assertTrue(screen, screen.contains("07 Nov 2024 08:00\nThe library is closed on Monday."));
  }

  @Test
  public void thePortalPageLoadsWithTheUsersCredentials() throws Exception {
    AppDriver app = signedIn("teacher@example.org", "teacher1");
    // nothing in the app shows the portal: it is put on the home as a tab's page would be
    app.top(MainActivity.class).getSupportFragmentManager().beginTransaction()
        .add(android.R.id.content, new PortalFragment()).commitNow();

    String page = shadowOf((WebView) app.top().findViewById(R.id.setting_webView)).getLastLoadedUrl();
    assertEquals(server.url() + "teacherportal/index.html#/?username=teacher%40example.org&token="
        + PageWerkzApp.getToken() + "&apikey=hillside-3f2a", page);
    HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
    assertEquals(200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Teacher portal</h1>"));
    }
  }

  @Test
  public void forgotPasswordSendsAResetLink() {
    AppDriver app = AppDriver.launch();
    app.tap("Skip");
    app.tap("Forgot password?");
    app.type("Email", "student@example.org");
    app.tap("Send reset link");
    waitFor(app, () -> app.screen().contains("A link to reset your password has been sent to student@example.org."));

    assertTrue(server.state.passwordResets.containsKey("student@example.org"));
  }

  @Test
  public void warningsAndErrorsReachCrashReporting() {
    AppDriver app = AppDriver.launch();
    app.tap("Skip");
    app.type("#et_email", "student@example.org");
    app.type("#et_password", "wrong");
    app.tap("Log in");

    assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
        .anyMatch(log -> log.msg.contains("priority=5") && log.msg.contains("message=LOGIN failed: 403")));
  }

  // ---------------------------------------------------------------- the rules they rest on

  @Test
  public void infoAndDebugLogsAreNotReported() {
    AppDriver.launch();
    ShadowLog.clear();
    Timber.d("opened");
    Timber.i("shown");
    Timber.e("failed");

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
    waitFor(app, () -> app.screen().contains("No account uses this email."));

    assertTrue(server.state.passwordResets.isEmpty());
  }
}
