package com.galnovel.pagewerkz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.WerkzWebView;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.phototaking.PhotoTakingActivity;
import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import javax.imageio.ImageIO;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import server.State;

/**
 * Handing an activity in to a class and uploading a photo for a page, through the app's screens
 * against the server stand-in. Book pages open both; their JavaScript does not run here, so the
 * tests call the reader's plug-in and the second browser's bridge as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmissionsTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();
  /**
   * Set by each test through AppDriver.signIn, directly or through openBook. Helpers that use it
   * need that to have happened first.
   */
  private AppDriver app;

  @Before
  public void start() {
    standIn.server.state.submissions.clear(); // the review tab's sample work is not these tests'
  }

  private void signedInHome() {
    // Polls until sign-in has stored a non-empty token and the main activity is on top.
    app.waitFor(() -> !PageWerkzApp.getToken().isEmpty() && app.top() instanceof MainActivity);
  }

  /** The activity's answers, where the page's database keeps them. */
  private static File answers(String idBook, String activity) {
    // Builds the path as sync dir + book + "/" + user id + "/userDB/Answers_" + activity + ".db".
    // For "forces" and "push-quiz" that is <syncDir>forces/<user>/userDB/Answers_push-quiz.db. No
    // separator is added after the sync directory.
    File file = new File(PageWerkzApp.getSyncDir() + idBook + "/" + PageWerkzApp.getUserID() + "/userDB/Answers_" + activity + ".db");
    // SQLite creates the database file but not its folders, so the folders are made first.
    file.getParentFile().mkdirs();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
    // No IF NOT EXISTS, so a second call for the same book and activity in one test throws. Each
    // test here writes each pair once.
    db.execSQL("CREATE TABLE answers (question TEXT, answer TEXT)");
    db.execSQL("INSERT INTO answers VALUES (?, ?)", new Object[] {"q1", "a push or a pull"});
    // Closed before the file is handed back so its bytes on disk are complete when a test reads
    // them to compare with the upload.
    db.close();
    return file;
  }

  /** The student's book in the reader. */
  private void openBook(String title) {
    app = AppDriver.signIn("student@example.org", "student1");
    signedInHome();
    app.openBook(title);
  }

  /** The submission screen, as the page's plug-in call submitActivity "book,activity" opens it. */
  private void submit(String idBook, String activity) {
    // The plug-in gets one string, "book,activity", for example "forces,push-quiz".
    app.plugin("submitActivity", idBook + "," + activity);
  }

  /**
   * Taps the row whose class name text equals text exactly. Only rows currently laid out as
   * children of the list are searched.
   */
  private static void tapRow(RecyclerView list, String text) {
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (((TextView) row.findViewById(R.id.txtClassName)).getText().toString().equals(text)) {
        // getLeft and getTop are relative to the list, so this is the row's centre in the list's
        // own coordinates, where the touch events are delivered.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // DOWN at 0 ms and UP at 50 ms on the same point reads as a short tap, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        return;
      }
    }
    // No laid-out row matched, for example a row scrolled out of view or a name with different
    // spelling.
    throw new AssertionError("no row " + text);
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void anActivityFromTheSecondBrowserIsHandedInToTheClassPicked() throws Exception {
    // This account belongs to two organizations, so an organization picker comes before the home
    // screen.
    app = AppDriver.signIn("twoschools@example.org", "twoschools1");
    app.waitFor(() -> app.screen().contains("Riverside College"));
    app.tap("Riverside College");
    app.tap("#btn_organization_continue");
    signedInHome();
    app.openBook("Poems of the Sea");
    // Kept to check that the server received exactly these bytes as the answers.
    byte[] written = Files.readAllBytes(answers("poems", "waves-poem").toPath());
    app.plugin("showBrowser", "../tools/poem.html,0");

    ((WerkzWebView) app.find("#wv_second")).callHandlerFromJs("submitActivity", "\"poems,waves-poem\"", null);
    app.settle();
    // The picker lists the user's classes in the chosen organization. Both must show before
    // English 2 is picked.
    app.waitFor(() -> app.screen().contains("English 2"));
    assertTrue(app.screen().contains("English 1"));
    tapRow((RecyclerView) app.find("#classList"), "English 2");
    app.tap("Submit");
    app.waitFor(() -> app.top() instanceof SecondWebViewActivity);

    assertTrue(app.screen().contains(app.top().getString(R.string.str_submit_success)));
    assertEquals(1, standIn.server.state.submissions.size());
    State.Submission handedIn = standIn.server.state.submissions.get(0);
    // Joined into one string so that a mismatch shows all six fields at once: user, organization,
    // class, assignment, book, activity.
    assertEquals("1003 riverside rs-english-2 as-304 poems waves-poem", String.join(" ", handedIn.idUser,
        handedIn.idOrganization, handedIn.idClass, handedIn.idAssignment, handedIn.idBook, handedIn.activity));
    assertArrayEquals(written, handedIn.answers);
    // The class picked is kept for the book afterwards, as a one-element list.
    assertEquals(Collections.singletonList("rs-english-2"), PageWerkzApp.getClass("poems"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aPhotoTakenForAPageIsUploadedAndItsAddressHandedBack() throws Exception {
    openBook("Forces and Motion");
    // The list stays empty until the page's callback is called with the photo's address, which the
    // wait further on relies on.
    List<String> page = app.plugin("photoTaking", "");

    app.tap("#thumbnailImg");
    Activity cropper = app.top(CropImageActivity.class);
    File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
    // A blank 1500 by 1000 PNG in the cache directory plays the picked photo.
    ImageIO.write(new BufferedImage(1500, 1000, BufferedImage.TYPE_INT_RGB), "png", picked);
    // Answers the last Intent the cropper started with RESULT_OK and the file's URI, as a picker
    // app would.
    shadowOf(cropper).receiveResult(app.external.get(app.external.size() - 1), Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(picked)));
    app.tap("Crop");
    app.top(PhotoTakingActivity.class);
    app.tap("Upload");
    app.waitFor(() -> !page.isEmpty());

    String url = page.get(0);
    assertTrue(url, url.startsWith(standIn.server.url() + "photos/"));
    app.top(BookActivity.class);
    HttpURLConnection served = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = served.getInputStream()) {
      // the crop (80% of 1500 px) scaled down to 900 px wide
      assertEquals(900, ImageIO.read(in).getWidth());
    }
  }

  // ---------------------------------------------------------------- the rules they rest on

  /** Due an hour ago (UTC): overdue on a device west of UTC too. */
  @Test
  public void anOverdueAssignmentWithoutGraceIsRefused() {
    // Formats an instant an hour ago as UTC with milliseconds and a Z suffix. At 12:00:00Z this
    // gives "...T11:00:00.000Z".
    standIn.server.state.assignments.get("as-302").dueDate = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC).format(Instant.now().minusSeconds(3600));
    openBook("Forces and Motion");
    answers("forces", "speed-quiz");
    // The device zone is switched only around the submit call. The finally block restores it even
    // if the call throws, so other tests keep the original zone.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      submit("forces", "speed-quiz");
    } finally {
      TimeZone.setDefault(zone);
    }

    app.waitFor(() -> app.screen().contains(app.top().getString(R.string.str_overdue)));
    app.tap("OK");
    app.top(BookActivity.class);
    // Refused on the device: nothing reached the server.
    assertTrue(standIn.server.state.submissions.isEmpty());
  }

  /** Offline, the page's call (on the web view's bridge thread, as Cordova makes it) tells the user. */
  @Test
  public void offlineAnActivityIsNotHandedInAndTheUserIsTold() throws Exception {
    openBook("Forces and Motion");
    // A null active network makes the connectivity manager report no connection.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    // The book screen's Cordova web view is held in a private field named appView, so it is read
    // by reflection.
    CordovaWebView cordova = ReflectionHelpers.getField(PageWerkzApp.getBookActivity(), "appView");
    // Service, action, callback id and a JSON array holding the one "book,activity" string, as
    // Cordova's bridge passes them.
    Thread bridge = new Thread(() -> cordova.getPluginManager().exec("PhysicsFirstPlugin", "submitActivity", "cb1", "[\"forces,push-quiz\"]"));
    bridge.start();
    // Waits for exec to return on that thread before the screen is read.
    bridge.join();
    app.settle();
    assertTrue(app.screen().contains("(toast) Please check your internet connection"));
    assertTrue(standIn.server.state.submissions.isEmpty());
  }

  @Test
  public void aSubmittedActivityIsNotTakenAgainWithoutResubmission() {
    openBook("Forces and Motion");
    answers("forces", "push-quiz");
    submit("forces", "push-quiz");
    app.waitFor(() -> app.top() instanceof BookActivity);
    // The first hand-in for push-quiz goes straight back to the book and stores one submission.
    assertEquals(1, standIn.server.state.submissions.size());

    submit("forces", "push-quiz");
    app.waitFor(() -> app.screen().contains(app.top().getString(R.string.str_no_resubmit)));
    // The refused second try adds nothing, so the count stays at one.
    assertEquals(1, standIn.server.state.submissions.size());
  }
}
