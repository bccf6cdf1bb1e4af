package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.View;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.services.UpdateCheckerJobServices;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * The client update: the check at the first start, the prompt on the next one, the Account tab's
 * update button and the daily job, against the server stand-in's versions.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();

  /** The first start (onboarding) has asked the server; Skip opens the home. */
  private static AppDriver checkedAndHome() {
    AppDriver app = AppDriver.launch();
    // -1 means no answer is stored yet. Any other value means the first start's check has
    // finished.
    app.waitFor(() -> PageWerkzApp.getUpdateType() != -1);
    app.tap("Skip");
    return app;
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void aNewerVersionIsOfferedOnTheNextLaunch() {
    // Set before launch, since the first start's check reads it.
    standIn.server.state.client.latest = "3.1.0";
    AppDriver app = checkedAndHome();

    String screen = app.screen();
    // The screen text is the failure message, so a miss shows what was on screen.
    assertTrue(screen, screen.contains("Version 3.1.0 is available"));
    assertTrue(screen, screen.contains(standIn.server.state.client.changelog));
    app.tap("Later");
    assertFalse(app.screen().contains("is available"));
  }

  @Test
  public void belowTheMinimumTheUpdateCannotBePutOff() {
    standIn.server.state.client.latest = "3.1.0";
    // With the minimum equal to the latest version, the running app is below the minimum.
    standIn.server.state.client.minimum = "3.1.0";
    AppDriver app = checkedAndHome();
    // Pressing back must not dismiss the prompt. The checks below need it still showing, without a
    // Later choice.
    app.back();

    String screen = app.screen();
    assertTrue(screen, screen.contains("Version 3.1.0 is available"));
    assertFalse(screen, screen.contains("Later"));
    app.tap("Update now");
    // Update now opens the store page for the app's package as the first outside Intent.
    assertEquals("market://details?id=com.galnovel.pagewerkz", app.external.get(0).getDataString());
    // The app then killed its own process, so it cannot keep running below the minimum.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void theAccountTabsUpdateButtonOffersTheNewVersion() {
    standIn.server.state.client.latest = "3.1.0";
    AppDriver app = checkedAndHome();
    app.tap("Later");
    app.type("#et_email", "student@example.org");
    app.type("#et_password", "student1");
    app.tap("Log in");
    app.tap("Later");
    app.tap("Account");
    // The Account tab alone shows no prompt. Only its update button brings it up.
    assertFalse(app.screen().contains("is available"));

    app.tap("#tv_update_client_account_fragment");
    assertTrue(app.screen().contains("Version 3.1.0 is available"));
  }

  @Test
  public void theDailyJobsRunChecksForAnUpdateAndStoresTheAnswer() {
    AppDriver app = AppDriver.launch();
    // The first start finds the app up to date (type 0) before the server's version is raised.
    app.waitFor(() -> PageWerkzApp.getUpdateType() == 0);

    standIn.server.state.client.latest = "3.1.0";
    UpdateCheckerJobServices service = Robolectric.setupService(UpdateCheckerJobServices.class);
    // A null JobParameters is passed. Under the JobService contract, true means the work goes on
    // in the background and jobFinished will be called later.
    assertTrue("still at work while the server answers", service.onStartJob((android.app.job.JobParameters) null));
    // Becomes true once the service has called jobFinished.
    app.waitFor(() -> shadowOf(service).getIsJobFinished());

    assertEquals(2, PageWerkzApp.getUpdateType());
    assertEquals("3.1.0", PageWerkzApp.getLatestVersion());
    assertEquals("market://details?id=com.galnovel.pagewerkz", PageWerkzApp.getPlayStoreUrl());

    // a check the server fails ends its job too
    standIn.server.state.client = null;
    UpdateCheckerJobServices failed = Robolectric.setupService(UpdateCheckerJobServices.class);
    assertTrue(failed.onStartJob((android.app.job.JobParameters) null));
    app.waitFor(() -> shadowOf(failed).getIsJobFinished());
  }

  // ---------------------------------------------------------------- the rules they rest on

  @Test
  public void anUpToDateAppGetsNoPromptAndNoUpdateButton() {
    AppDriver app = checkedAndHome();
    app.type("#et_email", "student@example.org");
    app.type("#et_password", "student1");
    app.tap("Log in");
    app.tap("Account");

    assertEquals(0, PageWerkzApp.getUpdateType());
    assertFalse(app.screen().contains("is available"));
    // GONE, not just INVISIBLE, so the button takes no space in the layout.
    assertEquals(View.GONE, app.top().findViewById(R.id.tv_update_client_account_fragment).getVisibility());
  }
}
