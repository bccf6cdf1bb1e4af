/*
 * Works the app's book screens end to end through AppDriver, against a server that the StandIn
 * rule starts afresh for each test. Each test first signs in or launches, which sets the shared
 * app field. It then taps and types controls found by id or text, and waits for screen text, files
 * under the contents or library directory, the local book database, or PageWerkzApp's static
 * fields. Some tests call activity, fragment or utility methods directly, to feed an answer or
 * start a download without going through a screen.
 */
package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.BookStoreActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.activity.PagerActivity;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;
import com.galnovel.pagewerkz.utils.Utality;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import timber.log.Timber;

/**
 * The reading room, the store, book detail and the reader library, worked through the app's
 * screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

  /**
   * The rule starts the server on a free port, points the API base URL at it and empties newBooks
   * before each test. Tests reach standIn.server.state to clear its sessions.
   */
  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();
  /**
   * Null until signIn or a launch in the test sets it, so download and the screen assertions need
   * one of those first.
   */
  private AppDriver app;

  /** Signs in from the Account tab; the home screen then opens on the reading room. */
  private void signIn(String email, String password) {
    app = AppDriver.signIn(email, password);
    // Non-empty newBooks means the reading room's request has been answered. "New releases"
    // showing means its list is drawn, so later taps on titles can find them.
    app.waitFor(() -> PageWerkzApp.newBooks.length() > 0 && app.shows("New releases"));
  }

  private static File contents(String path) {
    // The directory is joined by plain concatenation, so paths are given without a leading
    // separator, for example "forces/version.txt".
    return new File(PageWerkzApp.getContentsDir() + path);
  }

  /** Opens a new release's detail and downloads it. */
  private void download(String title) {
    app.tap(title);
    app.top(MyDetailActivity.class);
    app.tap("#btnDownload");
    // The button's text turning to "Download again" is taken as the download and extraction having
    // finished.
    app.waitFor(() -> app.shows("Download again"));
  }

  private static String read(File file) throws Exception {
    // trim drops a trailing newline, so the file's contents compare equal to a bare "2".
    return new String(Files.readAllBytes(file.toPath())).trim();
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void theReadingRoomListsTheUsersNewBooksAndOpensTheirDetail() {
    signIn("teacher@example.org", "teacher1");

    // shows also matches text that merely contains the key, ignoring case, so each title only
    // needs to appear somewhere on the screen.
    assertTrue(app.shows("Forces and Motion") && app.shows("Light and Colour") && app.shows("Living Cells"));
    assertFalse(app.shows("Reading Maps"));
    // the class books and the catalogue
    assertEquals("5", PageWerkzApp.getBookCount());

    app.tap("Light and Colour");
    app.top(MyDetailActivity.class);
    assertEquals("Light and Colour", ((TextView) app.find("#txtBookName")).getText());
    assertEquals("Download", ((TextView) app.find("#btnDownload")).getText());
  }

  @Test
  public void aDownloadedBookIsExtractedRecordedAndOpensInTheReaderThenRemovingDeletesIt() throws Exception {
    signIn("teacher@example.org", "teacher1");
    Thread[] extractedOn = new Thread[1];
    // The tree notes which thread logs the extraction message. It stays planted only until
    // StandIn.after uproots every tree.
    Timber.plant(new Timber.Tree() {
      @Override
      protected void log(int priority, String tag, String message, Throwable t) {
        if (message.endsWith("Extract Success")) extractedOn[0] = Thread.currentThread();
      }
    });
    download("Forces and Motion");

    // off the main thread, which keeps the screen responsive
    assertTrue(extractedOn[0] != null && extractedOn[0] != Looper.getMainLooper().getThread());
    // The book's folder is named after its idBook, "forces", which is also the key isBookinDB
    // looks up.
    assertTrue(contents("forces/contents.db").exists() && contents("forces/speed.html").exists());
    assertEquals("2", read(contents("forces/version.txt")));
    assertTrue(PageWerkzApp.isBookinDB("forces"));

    app.tap("#btnbackBook");
    app.top(MainActivity.class);
    app.tap("Account");
    // The Account tab's count of local books now includes the one just downloaded.
    assertEquals("1", ((TextView) app.find("#numLocalBooks")).getText());
    app.tap("Reading Room");
    assertTrue(app.shows("PHYSICS 10A"));
    app.tap("Forces and Motion");
    // The reader receives the book as a JSON string extra, and its idBook is the same folder name.
    assertEquals("forces", new JSONObject(app.top(BookActivity.class).getIntent().getStringExtra("book")).getString("idBook"));

    app.back();
    // performClick alone does not run the main looper, so the explicit settle lets the detail
    // screen open before its remove control is tapped.
    app.find("#bookThumbnail").performClick();
    app.settle();
    app.tap("#txtRemoveBook");
    app.tap("OK");
    app.waitFor(() -> app.top() instanceof MainActivity);
    // Removing the book deletes its folder and its database row, and its class section with it.
    assertFalse(contents("forces").exists());
    assertFalse(PageWerkzApp.isBookinDB("forces"));
    assertFalse(app.shows("PHYSICS 10A"));
    // a new release again
    assertTrue(app.shows("Forces and Motion"));
  }

  @Test
  public void aTagSearchInTheStoreFindsTheBooksWithAnyOfTheTags() {
    signIn("teacher@example.org", "teacher1");
    app.tap("#btnStore");
    app.top(BookStoreActivity.class);
    // The count text appearing means the store's catalogue request has been answered.
    app.waitFor(() -> app.shows("5 books available"));

    app.tap("#ib_search");
    app.waitFor(() -> app.shows("Biology"));
    app.tap("Biology");
    app.tap("Geography");
    app.tap("Poetry");
    // Three tags are picked: the label names the first two and sums up the rest as "+1 more tags".
    assertEquals("Biology , Geography, +1 more tags", ((TextView) app.find("#txtTagResult")).getText());
    ((EditText) app.find("#search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    app.waitFor(() -> app.shows("Search results"));
    // Three results, one book for each of the picked tags.
    assertEquals("3 : results", ((TextView) app.find("#booksCount")).getText());

    assertTrue(app.shows("Living Cells") && app.shows("Reading Maps") && app.shows("Poems of the Sea"));
    assertFalse(app.shows("Light and Colour"));
    // the query can be refined
    assertTrue(app.shows("#search_src_text"));
  }

  /** A search answered in several sections lists each section's books; an empty one hides none. */
  @Test
  public void searchResultsInSeveralSectionsAreAllListed() throws Exception {
    signIn("teacher@example.org", "teacher1");
    app.tap("#btnStore");
    BookStoreActivity store = app.top(BookStoreActivity.class);
    app.waitFor(() -> app.shows("5 books available"));
    JSONObject first = PageWerkzApp.newBooks.getJSONObject(0), second = PageWerkzApp.newBooks.getJSONObject(1);
    // The answer is keyed by section name, with one book in each of two sections and an empty
    // third. The count of 2 shows that books from every section are added up.
    store.onSuccess(new JSONObject().put("Physics", new JSONArray().put(first)).put("Biology", new JSONArray().put(second))
        .put("Poetry", new JSONArray()).toString(), CallBackSource.ADVANCE_SEARCH_BOOKS);
    app.settle();

    assertTrue(app.shows(first.getString("Book")) && app.shows(second.getString("Book")));
    assertEquals("2 : results", ((TextView) app.find("#booksCount")).getText());
    assertFalse(app.shows(store.getString(R.string.str_msg_no_result)));
  }

  @Test
  public void theAccountTabUpdatesTheReaderLibrary() throws Exception {
    signIn("student@example.org", "student1");
    // viewPager is static, so the test can turn the home pager to page 1 directly and wait there
    // for the library update control.
    MainActivity.viewPager.setCurrentItem(1);
    app.waitFor(() -> app.find("#tv_update_plugin_account_fragment").getVisibility() == View.VISIBLE);

    app.tap("#tv_update_plugin_account_fragment");
    app.waitFor(() -> new File(PageWerkzApp.getLibraryDir() + "main/version.txt").exists());
    // Two waits: first the extracted version file, then the stored library hash matching the one
    // the app expects.
    app.waitFor(() -> PageWerkzApp.md5.equals(Utality.readHashforLibrary()));

    assertEquals("2", read(new File(PageWerkzApp.getLibraryDir() + "main/version.txt")));
    // An MD5 digest written in hex is 32 characters long.
    assertEquals(32, PageWerkzApp.md5.length());
  }

  @Test
  public void aFailedLibraryUpdateClosesItsDialogAndSaysSo() {
    signIn("student@example.org", "student1");
    MainActivity.viewPager.setCurrentItem(1);
    app.waitFor(() -> app.find("#tv_update_plugin_account_fragment").getVisibility() == View.VISIBLE);
    // the server's library does not match its checksum
    PageWerkzApp.md5 = "00000000000000000000000000000000";
    // The download's checksum check then fails, and the failure is reported on screen.
    app.tap("#tv_update_plugin_account_fragment");

    String unsuccessful = RuntimeEnvironment.getApplication().getString(R.string.str_download_unsuccessful);
    // Snackbars are only noted while settle runs and handed out by screen(), so the wait reads
    // screen() rather than calling shows.
    app.waitFor(() -> app.screen().contains("(snackbar) " + unsuccessful));
    assertFalse(app.shows("#progressBar2"));
    // The progress bar is gone and libFlag is false again once the failure has been handled.
    assertFalse(AccountFragment.libFlag);
  }

  @Test
  public void aNewAppVersionExtractsTheBundledLibraryAgain() throws Exception {
    // Extracts the bundled library and records its hash, then overwrites that hash. The app
    // version is then set to "3.0.4", below the running app's, and the first-launch flag to "yes",
    // so the next launch takes the path that extracts the bundled library again.
    PagerActivity.copyLibrary();
    String bundled = Utality.readHashforLibrary();
    PagerActivity.writeMD5ToLibrary("a library from the server");
    PageWerkzApp.setAppVersion("3.0.4");
    PageWerkzApp.setFirstTimeLunch("yes");
    app = AppDriver.launch();
    app.waitFor(() -> bundled.equals(Utality.readHashforLibrary()));

    // After that launch the stored version is the running app's, and the extracted zip has been
    // removed.
    assertEquals("3.0.5", PageWerkzApp.getAppVersion());
    assertFalse(new File(PageWerkzApp.getLibraryDir() + "main.zip").exists());
  }

  // ---------------------------------------------------------------- the rules they rest on

  @Test
  public void anOlderVersionCanBePickedAndThenTheBookHasAnUpdate() throws Exception {
    signIn("teacher@example.org", "teacher1");
    app.tap("Forces and Motion");
    // A long press on the download button opens the version picker. Waiting for a count of 2 means
    // both of the book's versions have loaded.
    app.find("#btnDownload").performLongClick();
    app.waitFor(() -> app.shows("#spnr_book_version_picker") && ((Spinner) app.find("#spnr_book_version_picker")).getCount() == 2);
    ((Spinner) app.find("#spnr_book_version_picker")).setSelection(0);
    app.tap("#btn_download_book_version_picker");
    app.waitFor(() -> app.shows("Download again"));
    assertEquals("1", read(contents("forces/version.txt")));
    assertFalse(contents("forces/speed.html").exists());
    app.tap("#btnbackBook");

    // Asking for the channels again makes the app compare its version 1 with the server's version
    // 2. One book then counts as an update and carries the NEW badge.
    ReadingRoomFragment.callChannels();
    app.waitFor(() -> PageWerkzApp.updateBooks.length() == 1 && app.shows("NEW"));
    app.find("#bookThumbnail").performClick();
    app.settle();
    app.waitFor(() -> app.shows("Update now"));
    app.tap("Update now");
    app.waitFor(() -> app.shows("Download again"));

    assertEquals("2", read(contents("forces/version.txt")));
    JSONObject row = new JSONArray(PageWerkzApp.getBooksByClassID("hs-phys-10a")).getJSONObject(0);
    assertEquals("2", row.getString("Version"));
    // After the update the row holds version 2 and its isUpdate flag is back to "0".
    assertEquals("0", row.getString("isUpdate"));
    // in its class only, not a new release any more
    app.tap("#btnbackBook");
    assertFalse(app.shows("#txtNewAddition"));
    // A split with limit -1 gives one more piece than there are occurrences, so 2 pieces mean the
    // title appears exactly once.
    assertEquals(1, app.screen().split("Forces and Motion", -1).length - 1);
  }

  /** A download the server refuses gives the button back, and Back leaves the detail. */
  @Test
  public void aFailedDownloadCanBeTriedAgainOrLeft() {
    signIn("teacher@example.org", "teacher1");
    app.tap("Light and Colour");
    // With its sessions cleared, the server refuses the signed-in user's download request.
    standIn.server.state.sessions.clear();
    app.tap("#btnDownload");
    // The download button coming back is the sign that the failure has been handled.
    app.waitFor(() -> app.shows("#btnDownload"));

    app.back();
    app.top(MainActivity.class);
  }

  /** When the versions can't be had, the picker says so and can be closed. */
  @Test
  public void theVersionPickerSaysWhenTheVersionsCannotBeHad() {
    signIn("teacher@example.org", "teacher1");
    app.tap("Forces and Motion");
    // Sessions are cleared before the long press, so the request for the book's versions fails.
    standIn.server.state.sessions.clear();
    app.find("#btnDownload").performLongClick();
    app.waitFor(() -> app.shows("#btn_cancel_book_version_picker"));

    assertTrue(app.shows(app.top().getString(R.string.str_download_unsuccessful)));
    app.tap("#btn_cancel_book_version_picker");
    assertFalse(app.shows("#btn_cancel_book_version_picker"));
  }

  /** A download goes on while more than two and a half times its size is free. */
  @Test
  public void aDownloadNeedsMoreThanTwoAndAHalfTimesItsSizeFree() {
    // 10 blocks of 4096 bytes free
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
    // With 40960 bytes free, 16000 needs more than 40000, which holds. 16384 needs more than
    // 40960, which does not.
    assertTrue(Utality.checkEnoughSpace(16000));
    assertFalse(Utality.checkEnoughSpace(16384));
  }

  @Test
  public void aLibraryWithTheWrongMD5IsRefused() throws Exception {
    // The bundled library is extracted first, so that its hash and version can be compared after
    // the download is refused.
    PagerActivity.copyLibrary();
    String before = Utality.readHashforLibrary();
    PageWerkzApp.md5 = "00000000000000000000000000000000";
    String[] failure = new String[1];
    app = AppDriver.launch();
    // The callback records only failures. The result goes into an array because an anonymous class
    // can only capture effectively final locals.
    AccountFragment.downloadLibrary(standIn.server.url() + "library/main.zip", new CallBackAPI() {
      @Override public void onStart(String message, CallBackSource source) {}
      @Override public void onSuccess(String result, CallBackSource source) {}
      @Override public void onFailure(String code, CallBackSource source) { failure[0] = code; }
      @Override public void onProgress(long written, long total, String message, CallBackSource source) {}
      @Override public void onScroll(CallBackSource source) {}
      @Override public void onScrollTop(CallBackSource source) {}
      @Override public void onScrollBottom(CallBackSource source) {}
    });
    app.waitFor(() -> failure[0] != null);

    // The checksum failure comes back as the code "MD5", and the library already on the device is
    // left as it was.
    assertEquals("MD5", failure[0]);
    assertEquals(before, Utality.readHashforLibrary());
    assertEquals("1", read(new File(PageWerkzApp.getLibraryDir() + "main/version.txt")));
  }

  /** Removing a book another user of this device also has keeps its files. */
  @Test
  public void removingABookAnotherUserHasKeepsItsFiles() throws Exception {
    signIn("student@example.org", "student1");
    // The asset settings database is copied in as another user's settings on this device, and
    // given a row that puts "poems" in one of that user's classes.
    File other = new File(PageWerkzApp.getSyncDir() + "settings/2001.db");
    try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open("setting.db")) {
      Files.copy(in, other.toPath());
    }
    SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, 0);
    ContentValues row = new ContentValues();
    row.put("idBook", "poems");
    row.put("idClass", "rs-english-1");
    db.insert("books", null, row);
    db.close();
    download("Poems of the Sea");
    app.tap("#txtRemoveBook");
    app.tap("OK");
    app.waitFor(() -> app.top() instanceof MainActivity);

    assertFalse(PageWerkzApp.isBookinDB("poems"));
    // The current user's row is gone, but the book's files stay because the other user's database
    // still lists the book.
    assertTrue(contents("poems/waves.html").exists());
  }

  /** A catalogue book not on the device is a sample: the server refuses its download. */
  @Test
  public void aCatalogueBookIsASampleThatCannotBeDownloaded() throws Exception {
    signIn("student@example.org", "student1");
    app.tap("#btnStore");
    app.waitFor(() -> app.shows("Reading Maps"));
    app.tap("Reading Maps");
    MyDetailActivity detail = app.top(MyDetailActivity.class);
    // A book picked from the store's catalogue reaches the detail screen with isSample set to
    // "true".
    assertEquals("true", new JSONObject(detail.getIntent().getStringExtra("BOOK JSON OBJECT")).getString("isSample"));
    assertEquals("31 Dec 2030", ((TextView) detail.findViewById(R.id.txtExpDate)).getText());

    // Clicked directly, without the driver's settle, so the looper does not run on past the
    // snackbar before it can be read.
    detail.findViewById(R.id.btnDownload).performClick();
    // the snackbar goes after a while: watch the main looper closely
    long end = System.currentTimeMillis() + 20000;
    // Each pass moves the looper on by 20 ms and looks again, giving up after 20 seconds.
    while (!app.shows("#snackbar_text") && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
    assertEquals(detail.getString(R.string.str_unauthorzed), ((TextView) app.find("#snackbar_text")).getText());
    // The refused download leaves no folder and no database row for the book.
    assertFalse(contents("maps").exists());
    assertFalse(PageWerkzApp.isBookinDB("maps"));
  }

  @Test
  public void theStoreOfflineShowsItsOfflinePanel() {
    signIn("student@example.org", "student1");
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // With no active network info, the app finds no connection when the store opens.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    app.tap("#btnStore");

    app.top(BookStoreActivity.class);
    assertEquals(app.top().getString(R.string.str_require_connection), ((TextView) app.find("#txtNoBooks")).getText());
    // The offline panel is shown, holding the message that a connection is required.
    assertEquals(View.VISIBLE, app.top().findViewById(R.id.offlineView).getVisibility());
  }
}
