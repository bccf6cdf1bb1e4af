package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.LiveBookDetailActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import timber.log.Timber;

/** A teacher's live books, through the Live Books tab against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveBooksTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();
  private AppDriver app;

  @Before
  public void signIn() {
    app = AppDriver.signIn("teacher@example.org", "teacher1");
    app.waitFor(() -> PageWerkzApp.newBooks.length() > 0 && app.shows("New releases"));
  }

  /** The Live Books tab's page, once it lists the teacher's classes. */
  private String liveBooksTab() {
    app.tap("Live Books");
    app.waitFor(() -> app.shows("PHYSICS 10A") && app.shows("BIOLOGY 10B"));
    return app.screen();
  }

  /** Opens a live book from the tab; its class's students are listed. */
  private void openLiveBook(String title) {
    liveBooksTab();
    app.tap(title);
    app.top(LiveBookDetailActivity.class);
    app.waitFor(() -> app.shows("Ann Lee") && app.shows("Sam Hill"));
  }

  @Test
  public void aTeacherDownloadsAClassesLiveBookAndOpensAStudentsBookInTheReader() {
    // each class with its live books only
    String tab = liveBooksTab();
    assertTrue(tab.contains("Forces and Motion") && tab.contains("Living Cells"));
    assertFalse(tab.contains("Light and Colour"));

    openLiveBook("Forces and Motion");
    assertEquals("Physics 10A", ((TextView) app.find("#txtClassName")).getText());
    assertEquals("31 Jul 2027", ((TextView) app.find("#txtExpDate")).getText());
    Thread[] extractedOn = new Thread[1];
    Timber.plant(new Timber.Tree() {
      @Override
      protected void log(int priority, String tag, String message, Throwable t) {
        if (message.endsWith("Extract Success")) extractedOn[0] = Thread.currentThread();
      }
    });
    app.tap("#btnDownload");
    app.waitFor(() -> PageWerkzApp.isBookinDB("forces") && app.shows("#btnCloseBook"));
    assertFalse(app.shows("#btnDownload"));
    assertTrue(new File(PageWerkzApp.getContentsDir() + "forces/speed.html").exists());
    // the zip is extracted off the main thread, which keeps the screen responsive
    assertTrue(extractedOn[0] != null && extractedOn[0] != Looper.getMainLooper().getThread());

    app.tap("Ann Lee");
    BookActivity reader = app.top(BookActivity.class);
    assertEquals("1005", reader.getIntent().getStringExtra("idUser"));
    assertEquals("hs-phys-10a", reader.getIntent().getStringExtra("LiveBookClassID"));
    assertEquals(1, ((Spinner) app.find("#userSpinner")).getSelectedItemPosition());
    assertEquals("1005", PageWerkzApp.getSelectedUserID());
  }

  // ---------------------------------------------------------------- the rules it rests on

  /** A student's live book opens only once the book is on the device; Close leaves the detail. */
  @Test
  public void aStudentsLiveBookOpensOnlyOnceTheBookIsDownloaded() {
    openLiveBook("Forces and Motion");
    app.tap("Ann Lee");
    app.top(LiveBookDetailActivity.class);

    app.tap("Close");
    app.top(MainActivity.class);
  }

  /** A download the server refuses gives the button back, and Back leaves the detail. */
  @Test
  public void aFailedDownloadCanBeTriedAgainOrLeft() {
    openLiveBook("Forces and Motion");
    standIn.server.state.sessions.clear();
    app.tap("#btnDownload");
    app.waitFor(() -> app.shows("#btnDownload"));

    app.back();
    app.top(MainActivity.class);
  }

  @Test
  public void offlineTheTabShowsItsOfflineView() {
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    app.tap("Live Books");

    assertEquals(View.VISIBLE, app.top().findViewById(R.id.offlineView).getVisibility());
    assertFalse(app.shows("PHYSICS 10A"));
  }
}
