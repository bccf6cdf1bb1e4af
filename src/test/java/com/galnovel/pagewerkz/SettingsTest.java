/*
 * Checks the settings screen's clearing and reset actions against real files and databases. The
 * @Before step signs a student in, downloads one book through its detail screen and opens Settings
 * from the Account tab, so each test starts with one book row and its contents on disk. Each test
 * then confirms an action's dialog and inspects the sync directory, the user's settings database
 * and the library directory directly.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.activity.SettingActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen's four actions, from the Account tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();
  private AppDriver app;

  /**
   * Waits for "Download again", which appears only once the download has finished; backing out
   * earlier would leave no book row for the tests to count.
   */
  @Before
  public void signInAndDownload() throws Exception {
    app = AppDriver.signIn("student@example.org", "student1");
    app.waitFor(() -> app.shows("Poems of the Sea"));
    app.tap("Poems of the Sea");
    app.top(MyDetailActivity.class);
    app.tap("#btnDownload");
    app.waitFor(() -> app.shows("Download again"));
    app.back();
    app.tap("Account");
    app.tap("Settings");
    app.top(SettingActivity.class);
  }

  private static File sync(String path) {
    return new File(PageWerkzApp.getSyncDir() + path);
  }

  /**
   * The settings database is named by the signed-in user's ID; flag 0 is
   * SQLiteDatabase.OPEN_READWRITE.
   */
  private static int bookRows() {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(sync("settings/" + PageWerkzApp.getUserID() + ".db").getPath(), null, 0);
    try (Cursor rows = db.rawQuery("SELECT * FROM books", null)) {
      return rows.getCount();
    } finally {
      db.close();
    }
  }

  @Test
  public void clearingAnswersKeepsTheBooksAndRemovingBooksKeepsTheAnswers() throws Exception {
    File answers = sync("poems/" + PageWerkzApp.getUserID() + "/userDB/Answers_a1.db");
    answers.getParentFile().mkdirs();
    // One byte is enough, since the tests only check whether files exist.
    Files.write(answers.toPath(), new byte[] {1});
    // A second user's answers for the same book show that clearing is limited to the current
    // user's folder.
    File otherUser = sync("poems/9999/userDB/Answers_a1.db");
    otherUser.getParentFile().mkdirs();
    Files.write(otherUser.toPath(), new byte[] {1});

    app.tap("Clear all answers");
    app.tap("OK");
    // The current user's folder under the book, two levels above the answers file, must be gone,
    // while the book's row stays.
    assertFalse(answers.getParentFile().getParentFile().exists());
    assertTrue(otherUser.exists());
    assertEquals(1, bookRows());

    app.tap("Remove all books");
    app.tap("OK");
    assertEquals(0, bookRows());
    // Removing books empties the contents directory but leaves the other user's answers in the
    // sync directory.
    assertEquals(0, new File(PageWerkzApp.getContentsDir()).list().length);
    assertTrue(otherUser.exists());
  }

  @Test
  public void initializingDownloadsTheLibraryAgain() throws Exception {
    File version = new File(PageWerkzApp.getLibraryDir() + "main/version.txt");
    app.tap("Initialize library");
    app.tap("OK");
    // Initializing downloads in the background, so the test waits for the version file to appear
    // before reading it.
    app.waitFor(version::exists);
    assertEquals("2", new String(Files.readAllBytes(version.toPath())).trim());
  }

  @Test
  public void factoryResetSignsOutAndLeavesOnlyTheBundledLibrary() {
    app.tap("Restore factory settings");
    app.tap("OK");
    app.waitFor(() -> app.top() instanceof MainActivity);
    assertEquals("", PageWerkzApp.getToken());
    // Passes whether the contents directory is removed or only left empty.
    assertFalse(new File(PageWerkzApp.getContentsDir()).exists() && new File(PageWerkzApp.getContentsDir()).list().length > 0);
    assertFalse(sync("settings").exists());
    // The bundled library's version file must survive the reset, unlike the settings folder.
    assertTrue(new File(PageWerkzApp.getLibraryDir() + "main/version.txt").exists());
  }
}
