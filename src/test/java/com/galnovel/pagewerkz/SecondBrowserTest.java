package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.WerkzWebView;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.ui.secondwebview.SecondWebViewActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The second browser a book page opens: its modes, and the handlers its pages call through the
 * bridge (page JavaScript does not run here, so the test calls them as a page would).
 */
@RunWith(RobolectricTestRunner.class)
public class SecondBrowserTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();
  private AppDriver app;
  /**
   * Counter giving each call its own callback ID, cb_1, cb_2 and on.
   */
  private int calls;

  @Before
  public void start() {
    app = AppDriver.signIn("teacher@example.org", "teacher1");
    app.openBook("Forces and Motion");
  }

  /** Opens the second browser as the reader's page does, with the plug-in's showBrowser "url,mode". */
  private SecondWebViewActivity open(String url, int mode) {
    // Mode 0 is a tool, 1 a web page and 2 a PDF, as the tests below use them.
    app.plugin("showBrowser", url + "," + mode);
    return app.top(SecondWebViewActivity.class);
  }

  private WerkzWebView page() {
    return app.top().findViewById(R.id.wv_second);
  }

  /**
   * Calls a handler as the page's WebViewJavascriptBridge.callHandler does (data as JSON text) and
   * returns the answer handed back to the page's callback, as JavaScript.
   */
  private String call(String handler, String json) {
    String id = "cb_" + (++calls);
    page().callHandlerFromJs(handler, json, id);
    String script = shadowOf(page()).getLastEvaluatedJavascript();
    // Only an answer to this call's ID passes, not one left from an earlier call.
    String start = "window.WebViewJavascriptBridge._handleResponse(\"" + id + "\",";
    assertTrue("no answer to " + handler + ": " + script, script != null && script.startsWith(start));
    // The answer JSON lies between this prefix and the script's closing two characters.
    return script.substring(start.length(), script.length() - 2);
  }

  private static String sql(String dbPath, String query) throws Exception {
    return new JSONObject().put("dbPath", dbPath).put("query", query).toString();
  }

  @Test
  public void theSqliteBridgeOpensWritesReadsAndClosesADatabase() throws Exception {
    open("../tools/notes.html", 0);
    // The path is relative to the sync directory and without ".db", which the written file gets.
    String db = "sync/forces/1001/userDB/Answers_push-quiz";
    String path = "{\"dbPath\":\"" + db + "\"}";

    assertEquals("\"Open success\"", call("open", path));
    call("executeSql", sql(db, "CREATE TABLE answers (question TEXT, answer TEXT, savedAt INTEGER, score REAL)"));
    // A statement with no rows answers with an empty array.
    assertEquals("[]", call("executeSql", sql(db, "INSERT INTO answers VALUES ('q1', 'a push + a pull', 1700000000123, 3.14159265)")));
    // Types survive the round trip: 1700000000123 is past int range and stays exact, and the real
    // keeps its eight decimals.
    assertEquals("[{\"question\":\"q1\",\"answer\":\"a push + a pull\",\"savedAt\":1700000000123,\"score\":3.14159265}]",
        call("executeSql", sql(db, "SELECT * FROM answers")));
    assertEquals("\"Close Success\"", call("close", path));

    // Closing drops the database from the open-database map.
    assertTrue(SecondWebViewActivity.Companion.getDbmap().isEmpty());
    SQLiteDatabase written = SQLiteDatabase.openDatabase(PageWerkzApp.getSyncDir() + "forces/1001/userDB/Answers_push-quiz.db",
        null, SQLiteDatabase.OPEN_READONLY);
    try (Cursor rows = written.rawQuery("SELECT answer FROM answers", null)) {
      assertTrue(rows.moveToFirst());
      assertEquals("a push + a pull", rows.getString(0));
    } finally {
      written.close();
    }
  }

  @Test
  public void toolWebAndPdfModesShowTheirView() throws Exception {
    // a tool: in the app's files, without the close button; the page closes it
    open("../tools/calc/index.html", 0);
    // "../tools/" resolves against the app's files directory.
    assertEquals("file://" + PageWerkzApp.getAppFilesDir() + "/tools/calc/index.html", page().getUrl());
    assertEquals(View.GONE, app.top().findViewById(R.id.rl_button_group).getVisibility());
    // its script reads no other files and reaches no other origin
    assertFalse(page().getSettings().getAllowFileAccessFromFileURLs());
    assertFalse(page().getSettings().getAllowUniversalAccessFromFileURLs());
    // The page closes the tool with no data and no callback.
    page().callHandlerFromJs("closeBrowser", null, null);
    app.settle();
    app.top(BookActivity.class);

    // a web page: as it is, with the close button
    open(standIn.server.url() + "teacherportal/index.html", 1);
    assertEquals(standIn.server.url() + "teacherportal/index.html", page().getUrl());
    app.tap("Close");
    app.top(BookActivity.class);

    // a PDF: in the PDF view
    File pdf = new File(PageWerkzApp.getDataDirectory() + "guide.pdf");
    pdf.getParentFile().mkdirs();
    // Just a PDF header and end marker, enough for the PDF view to be chosen.
    Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
    SecondWebViewActivity browser = open(Uri.fromFile(pdf).toString(), 2);
    assertEquals(View.VISIBLE, browser.findViewById(R.id.pdfView).getVisibility());
    assertEquals(View.GONE, page().getVisibility());
    assertEquals(View.VISIBLE, browser.findViewById(R.id.rl_button_group).getVisibility());
  }

  @Test
  public void theHandlersAnswerWithTheReadersStateAndShowAWordsMeaningOverTheBrowser() {
    open("../tools/notes.html", 0);

    assertEquals("\"cover\"", call("getSelectedPageID", null));
    assertEquals("\"forces\"", call("getBookID", null));
    // The directory comes back quoted as a JSON string.
    assertEquals(JSONObject.quote(PageWerkzApp.getDataDirectory()), call("getDocumentDirectory", null));
    page().callHandlerFromJs("showDictionary", "\"Friction\"", null);
    app.settle();
    app.top(SecondWebViewActivity.class);
    assertTrue(app.shows("Friction") && app.shows("A force that slows things down."));
  }
}
