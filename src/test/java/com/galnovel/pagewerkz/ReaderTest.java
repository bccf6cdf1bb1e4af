package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.TocActivity;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The book reader, its plug-in and its contents page, worked on a book downloaded from the server
 * stand-in. Page JavaScript does not run here: the tests call the plug-in and the bridge handlers
 * as the pages would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();
  private AppDriver app;

  /** The teacher downloads the book from its detail, then opens it from the reading room. */
  private BookActivity open(String title) {
    app = AppDriver.signIn("teacher@example.org", "teacher1");
    return app.openBook(title);
  }

  private static String page() {
    // The reader's web view is static on BookActivity, so the page shown is read from there rather
    // than from the reader instance.
    String url = BookActivity.webview.getUrl();
    // Last path segment only, e.g. ".../forces/speed.html" gives "speed.html"; a URL with no '/'
    // comes back whole, as lastIndexOf gives -1.
    return url.substring(url.lastIndexOf('/') + 1);
  }

  /** A page's call to the plug-in: its answer, if any. */
  private String plugin(String action, String argument) {
    List<String> answers = app.plugin(action, argument);
    // Only the first answer counts; an action that answers nothing gives null rather than an index
    // error.
    return answers.isEmpty() ? null : answers.get(0);
  }

  /** A call of the contents page to a bridge handler: the page's answer callback, as run. */
  private String tocCall(String handler, String data) {
    // "cb1" is the page's callback ID; the answer comes back as script the bridge evaluates on the
    // contents web view.
    TocActivity.tocWebView.callHandlerFromJs(handler, data, "cb1");
    // Settled first, so the script holding the answer has been evaluated before it is read.
    app.settle();
    return shadowOf(TocActivity.tocWebView).getLastEvaluatedJavascript();
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void aBookOpensOnItsFirstPageAndItsContentsOpenAnotherPageAndBackReturns() {
    BookActivity reader = open("Forces and Motion");
    assertEquals("cover.html", page());
    assertEquals("Pg 1/TG", ((TextView) app.find("#txtPageNumber")).getText());

    app.tap("Contents");
    assertTrue(app.shows("Forces and Motion") && app.shows("What a force does") && app.shows("How fast things move") && app.shows("Teacher notes"));
    app.tap("How fast things move");

    assertEquals("speed.html", page());
    assertEquals("Pg 3/TG", ((TextView) app.find("#txtPageNumber")).getText());
    assertEquals("How fast things move", ((TextView) app.find("#txtBookSubTitle")).getText());
    // Opening a page from the contents keeps the page left, the cover at index 0, in the history
    // that back pops.
    assertEquals(Arrays.asList(0), BookActivity.histArr);
    assertEquals("speed", PageWerkzApp.getSelectedPageID());
    assertEquals("cover", PageWerkzApp.getPreviousPageID());
    assertEquals("next", PageWerkzApp.getDirection());

    app.back();
    assertEquals("cover.html", page());
    assertEquals("previous", PageWerkzApp.getDirection());
    assertTrue(BookActivity.histArr.isEmpty());
    // With the history empty, back leaves the reader instead of going to a page.
    app.back();
    assertTrue(reader.isFinishing());
  }

  @Test
  public void thePagesNavigationButtonOpensTheContentsPageWhoseLinksOpenAPage() {
    open("Forces and Motion");
    plugin("navigationButton", "");

    TocActivity toc = app.top(TocActivity.class);
    assertEquals("file://" + PageWerkzApp.getContentsDir() + "forces/toc.html", TocActivity.tocWebView.getUrl());
    // its script reads no other files and reaches no other origin
    assertFalse(TocActivity.tocWebView.getSettings().getAllowFileAccessFromFileURLs());
    assertFalse(TocActivity.tocWebView.getSettings().getAllowUniversalAccessFromFileURLs());
    assertEquals("Forces and Motion", ((TextView) toc.findViewById(R.id.pageTitle)).getText());
    // The answer is a script whose argument is the page ID as a JSON string, hence the quoted
    // "cover".
    assertTrue(tocCall("getSelectedPageID", "\"\"").contains("\"cover\""));

    // Bridge data is JSON text, so the page ID is passed quoted.
    tocCall("selectPage", "\"push\"");
    app.top(BookActivity.class);
    assertEquals("push.html", page());
  }

  @Test
  public void thePluginShowsAWordsMeaningFromTheBooksDictionaryAndJumpsToAPage() throws Exception {
    open("Forces and Motion");
    // Sent with a trailing space, as a page may send it; the entry is still found.
    plugin("showDictionary", "Friction ");
    assertTrue(app.shows("Friction") && app.shows("A force that slows things down."));
    app.back();

    // Pages count from 1, the cover being "Pg 1", so "3" is speed.html.
    plugin("selectPage", "3");
    assertEquals("speed.html", page());
    assertEquals("speed", plugin("getSelectedPageID", ""));
    plugin("reloadBrowser", "");
    assertEquals(1, shadowOf(BookActivity.webview).getReloadInvocations());
  }

  @Test
  public void aPagesLinkToAnotherBookOpensThatBook() {
    BookActivity reader = open("Forces and Motion");
    // a book not on the device: the current one stays open
    plugin("pageJumpOtherbook", "light");
    // A book not on the device leaves the same reader on top, not finishing.
    assertTrue(app.top() == reader && !reader.isFinishing());
    assertEquals("cover.html", page());
    app.tap("#btnCloseBook");
    app.tap("Light and Colour");
    app.tap("#btnDownload");
    app.waitFor(() -> app.shows("Download again"));
    app.tap("#btnbackBook");
    // Forces and Motion opened again, so the jump below starts from this new reader.
    app.tap("Forces and Motion");
    BookActivity forces = app.top(BookActivity.class);

    plugin("pageJumpOtherbook", "light");
    // The jump opens another reader for the target book rather than loading it into this one.
    app.waitFor(() -> app.top() instanceof BookActivity && app.top() != forces);
    assertEquals("light", PageWerkzApp.getSelectedBookID());
    assertEquals("cover.html", page());
    assertEquals("file://" + PageWerkzApp.getContentsDir() + "light/cover.html", BookActivity.webview.getUrl());
  }

  /** In a student's live book the teacher picks, among the class's students, whose work it shows. */
  @Test
  public void aLiveBookShowsTheWorkOfTheStudentPicked() throws Exception {
    open("Forces and Motion");
    app.tap("#btnCloseBook");
    JSONArray students = new JSONArray()
        .put(new org.json.JSONObject().put("id", "s1").put("username", "ann").put("displayname", "Ann@hillside").put("avatar", ""))
        .put(new org.json.JSONObject().put("id", "s2").put("username", "ben").put("displayname", "Ben@hillside").put("avatar", ""));
    // as the live book's student list starts it
    android.content.Intent intent = new android.content.Intent(app.top(), BookActivity.class)
        .putExtra("book", PageWerkzApp.getLocalBook("forces")).putExtra("isLiveBook", "true")
        .putExtra("userPosition", 0).putExtra("userArray", students.toString()).putExtra("idUser", "s1")
        .putExtra("LVUserName", "ann").putExtra("LiveBookClassID", "hs-phys-10a");
    app.top().startActivity(intent);
    app.settle();
    app.top(BookActivity.class);
    assertTrue(app.shows("Ann"));
    assertEquals("s1", plugin("liveBookUserID", ""));
    assertEquals("hs-phys-10a", plugin("getClassID", ""));

    ((android.widget.Spinner) app.find("#userSpinner")).setSelection(1);
    app.settle();
    assertEquals("s2", plugin("liveBookUserID", ""));
    assertEquals(1, shadowOf(BookActivity.webview).getReloadInvocations());
  }

  // ---------------------------------------------------------------- the rules they rest on

  /** Words select the first page that has them, and become the opened page's search keywords. */
  @Test
  public void searchedWordsSelectTheFirstPageWithThemAndAreThatPagesKeywords() {
    open("Forces and Motion");
    app.tap("Contents");
    app.type("#contentWordSearch", "Friction");
    ((EditText) app.find("#contentWordSearch")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    app.settle();
    // Counting from the cover as page 1, push.html is page 2.
    assertEquals("Found on page 2", ((TextView) app.find("#wordSearchBar")).getText());

    app.tap("What a force does");
    assertEquals("push.html", page());
    // The searched words carry over to the page opened from the result.
    assertEquals("Friction", PageWerkzApp.getSearchKeywords());
  }

  /** A page number is a page search: the page opened from it gets no keywords. */
  @Test
  public void aPageNumberSearchLeavesNoKeywords() {
    open("Forces and Motion");
    app.tap("Contents");
    // A number is taken as a page to find, not as words.
    app.type("#contentWordSearch", "3");
    app.enter("#contentWordSearch");
    assertEquals("Found on page 3", ((TextView) app.find("#wordSearchBar")).getText());

    app.tap("How fast things move");
    assertEquals("speed.html", page());
    assertEquals("", PageWerkzApp.getSearchKeywords());
    // The search field is emptied once the page opens.
    assertEquals("", ((EditText) BookActivity.contentWordSearch).getText().toString());
  }
}
