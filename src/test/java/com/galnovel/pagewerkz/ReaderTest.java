package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.activity.TocActivity;
import com.galnovel.pagewerkz.phototaking.PhotoTakingActivity;
import com.galnovel.library.PhotoCallBack;
import com.gzsll.jsbridge.WVJBWebView;
import java.io.File;
import java.util.Arrays;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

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
    app.waitFor(() -> PageWerkzApp.newBooks.length() > 0 && app.shows("New releases"));
    app.tap(title);
    app.top(MyDetailActivity.class);
    app.tap("#btnDownload");
    app.waitFor(() -> app.shows("Download again"));
    app.tap("#btnbackBook");
    app.tap(title);
    return app.top(BookActivity.class);
  }

  private static String page() {
    String url = BookActivity.webview.getUrl();
    return url.substring(url.lastIndexOf('/') + 1);
  }

  private static CordovaWebView cordova() {
    return ReflectionHelpers.getField(PageWerkzApp.getBookActivity(), "appView");
  }

  /** A page's call to the plug-in through Cordova's plug-in manager, with no answer awaited. */
  private void exec(String action, String argument) {
    cordova().getPluginManager().exec("PhysicsFirstPlugin", action, "cb1", new JSONArray().put(argument).toString());
    app.settle();
  }

  /** A page's call to the plug-in that the page awaits an answer to: the answer. */
  private String ask(String action, String argument) throws Exception {
    String[] answer = new String[1];
    cordova().getPluginManager().getPlugin("PhysicsFirstPlugin").execute(action, new JSONArray().put(argument),
        new CallbackContext("cb1", cordova()) {
          @Override
          public void sendPluginResult(PluginResult result) {
            answer[0] = result.getStrMessage();
          }
        });
    app.settle();
    return answer[0];
  }

  /** A call of the contents page to a bridge handler: the page's answer callback, as run. */
  private String tocCall(String handler, String data) {
    TocActivity.tocWebView.callHandlerFromJs(handler, data, "cb1");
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
    assertEquals(Arrays.asList(0), BookActivity.histArr);
    assertEquals("speed", PageWerkzApp.getSelectedPageID());
    assertEquals("cover", PageWerkzApp.getPreviousPageID());
    assertEquals("next", PageWerkzApp.getDirection());

    app.back();
    assertEquals("cover.html", page());
    assertEquals("previous", PageWerkzApp.getDirection());
    assertTrue(BookActivity.histArr.isEmpty());
    app.back();
    assertTrue(reader.isFinishing());
  }

  @Test
  public void thePagesNavigationButtonOpensTheContentsPageWhoseLinksOpenAPage() {
    open("Forces and Motion");
    exec("navigationButton", "");

    TocActivity toc = app.top(TocActivity.class);
    assertEquals("file://" + PageWerkzApp.getContentsDir() + "forces/toc.html", TocActivity.tocWebView.getUrl());
    assertEquals("Forces and Motion", ((TextView) toc.findViewById(R.id.pageTitle)).getText());
    assertTrue(tocCall("getSelectedPageID", "\"\"").contains("\"cover\""));

    tocCall("selectPage", "\"push\"");
    app.top(BookActivity.class);
    assertEquals("push.html", page());
  }

  @Test
  public void thePluginShowsAWordsMeaningFromTheBooksDictionaryAndJumpsToAPage() throws Exception {
    open("Forces and Motion");
    exec("showDictionary", "Friction ");
    assertTrue(app.shows("Friction") && app.shows("A force that slows things down."));
    app.back();

    exec("selectPage", "3");
    assertEquals("speed.html", page());
    assertEquals("speed", ask("getSelectedPageID", ""));
    exec("reloadBrowser", "");
    assertEquals(1, shadowOf(BookActivity.webview).getReloadInvocations());
  }

  @Test
  public void marksAreSummedFromTheActivitysAnswersDatabase() throws Exception {
    BookActivity reader = open("Forces and Motion");
    File answers = new File(PageWerkzApp.getSyncDir() + "forces/" + PageWerkzApp.getUserID() + "/userDB/Answers_act-7.db");
    answers.getParentFile().mkdirs();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(answers, null);
    db.execSQL("CREATE TABLE Answers (QuestionID TEXT, Answer TEXT, BaseMark INTEGER, ScoreMark INTEGER)");
    db.execSQL("INSERT INTO Answers VALUES ('q1', 'a push', 4, 4), ('q2', 'gravity', 6, 3)");
    db.close();
    PageWerkzApp.setSelectedActivity("act-7");

    exec("writeBasemark", "");
    exec("writeScoremark", "");

    assertEquals("10", ReflectionHelpers.getField(reader, "baseMark"));
    assertEquals("7", ReflectionHelpers.getField(reader, "scoreMark"));
  }

  @Test
  public void photoTakingOpensThePhotoScreenAndTheUploadedPhotosUrlGoesBackToThePage() throws Exception {
    open("Forces and Motion");
    String[] answer = new String[1];
    cordova().getPluginManager().getPlugin("PhysicsFirstPlugin").execute("photoTaking", new JSONArray().put(""),
        new CallbackContext("cb1", cordova()) {
          @Override
          public void sendPluginResult(PluginResult result) {
            answer[0] = result.getStrMessage();
          }
        });
    app.settle();
    app.top(PhotoTakingActivity.class);

    // what the photo screen's presenter does when the upload ends
    PhotoCallBack done = ReflectionHelpers.getStaticField(com.galnovel.pagewerkz.phototaking.presenter.PhotoTakingPresenter.class, "photoCallBack");
    WVJBWebView.WVJBResponseCallback page = ReflectionHelpers.getStaticField(com.galnovel.pagewerkz.phototaking.presenter.PhotoTakingPresenter.class, "callbackContext");
    done.onPhotoUploadComplete(standIn.server.url() + "photos/1.png", page);
    assertEquals(standIn.server.url() + "photos/1.png", answer[0]);
  }

  @Test
  public void aPagesLinkToAnotherBookOpensThatBook() {
    open("Forces and Motion");
    app.tap("#btnCloseBook");
    app.tap("Light and Colour");
    app.tap("#btnDownload");
    app.waitFor(() -> app.shows("Download again"));
    app.tap("#btnbackBook");
    app.tap("Forces and Motion");
    BookActivity forces = app.top(BookActivity.class);

    exec("pageJumpOtherbook", "light");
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
    assertEquals("s1", ask("liveBookUserID", ""));
    assertEquals("hs-phys-10a", ask("getClassID", ""));

    ((android.widget.Spinner) app.find("#userSpinner")).setSelection(1);
    app.settle();
    assertEquals("s2", ask("liveBookUserID", ""));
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
    assertEquals("Found on page 2", ((TextView) app.find("#wordSearchBar")).getText());

    app.tap("What a force does");
    assertEquals("push.html", page());
    assertEquals("Friction", PageWerkzApp.getSearchKeywords());
  }

  /** A page number is a page search: the page opened from it gets no keywords. */
  @Test
  public void aPageNumberSearchLeavesNoKeywords() {
    open("Forces and Motion");
    app.tap("Contents");
    app.type("#contentWordSearch", "3");
    app.enter("#contentWordSearch");
    assertEquals("Found on page 3", ((TextView) app.find("#wordSearchBar")).getText());

    app.tap("How fast things move");
    assertEquals("speed.html", page());
    assertEquals("", PageWerkzApp.getSearchKeywords());
    assertEquals("", ((EditText) BookActivity.contentWordSearch).getText().toString());
  }

  /** A student's last page leaves out the teacher's guide pages. */
  @Test
  public void theLastPageNumberOfATeacherHasTheTeachersGuide() {
    open("Forces and Motion");
    assertEquals("TG", PageWerkzApp.getLastRowPageNum("forces", "4"));
    assertEquals("3", PageWerkzApp.getLastRowPageNum("forces", "1"));
  }
}
