/*
 * Checks the first launch of a fresh install. The application object must be the app's own class.
 * Building and resuming the main screen must then start the onboarding pager and finish the main
 * screen.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.PagerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void firstLaunchOpensOnboarding() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof PageWerkzApp);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Gives the latest Intent the main screen started. If it started none, this is null and the
    // next line fails with a NullPointerException, not an assertion error.
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
    // True only if the main screen called finish(), so going back from the pager does not return
    // to it.
    assertTrue(main.isFinishing());
  }
}
