package com.galnovel.pagewerkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.AttachMessageActivity;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.fragment.ReviewFragment;
import java.io.File;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import server.State;

/**
 * The teacher's review tab, against the server stand-in's sample: Physics 10A's "Push or pull?"
 * with twoschools@ handed in and ann@ awaited, and the overdue "Colours of the rainbow". The
 * tab shows on a tablet only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class ReviewTest {

  @Rule
  public final AppDriver.StandIn standIn = new AppDriver.StandIn();
  private AppDriver app;

  private void openReviewTab() {
    app = AppDriver.signIn("teacher@example.org", "teacher1");
    app.waitFor(() -> app.shows("Review"));
    app.tap("Review");
    // Waits for the tab's loaded header so no tap runs against an empty list.
    app.waitFor(() -> app.shows("ReviewLite(4)"));
  }

  /** Work handed in by ann@ to "Push or pull?", as the submission job leaves it. */
  private void handIn() {
    State.Submission work = new State.Submission();
    work._id = "sub-2";
    work.idUser = "1005";
    work.idOrganization = "hillside";
    work.idClass = "hs-phys-10a";
    work.idAssignment = "as-401";
    work.idBook = "forces";
    work.activity = "push-quiz";
    work.date = State.format(new Date());
    // Shares the answers object of the sample's first submission.
    work.answers = standIn.server.state.submissions.get(0).answers;
    synchronized (standIn.server.state) {
      standIn.server.state.submissions.add(work);
    }
  }

  private static File grading(String idUser) {
    // The activity name is upper-cased in the file name: push-quiz becomes PUSH-QUIZ.
    return new File(PageWerkzApp.getSyncDir() + "forces/1002/Grading/" + idUser + "/Answers_PUSH-QUIZ.db");
  }

  // ---------------------------------------------------------------- the job

  @Test
  public void aTeacherGradesAStudentsWorkInTheReaderReturnsItEndsTheAssignmentAndReminds() {
    openReviewTab();
    assertTrue(app.shows("2 active assignments"));
    app.tap("Push or pull?");
    assertTrue(app.shows("Sam Hill") && app.shows("Ann Lee") && app.shows("A W A I T I N G   S T U D E N T"));

    // the book is not on the device: its detail first, then the reader in review mode
    app.tap("#btnAction");
    app.top(MyDetailActivity.class);
    app.tap("#btnDownload");
    app.waitFor(() -> app.shows("#btnReadBook"));
    app.tap("#btnReadBook");
    BookActivity reader = app.top(BookActivity.class);
    assertEquals("1", reader.getIntent().getStringExtra("isReview"));
    // The reader is set to the student whose handed-in work is graded, 1003, not the teacher.
    assertEquals("1003", PageWerkzApp.getSelectedUserID());
    // the page asks which of its activities the assignment is open for, then has its marks kept
    assertEquals(Arrays.asList("[\"push-quiz\"]"), app.plugin("isAssignOpening", "push-quiz:speed-quiz,as-401"));
    assertEquals(Arrays.asList(""), app.plugin("isAssignOpening", "speed-quiz,as-401"));
    // Base mark before score mark, the order the page keeps them in.
    app.plugin("writeBasemark", "");
    app.plugin("writeScoremark", "");
    app.tap("#btnCloseBook");

    app.tap("Check and download submissions");
    app.waitFor(() -> app.shows("All 1 graded"));
    app.tap("Push or pull?");
    assertTrue(app.shows("7 / 10"));
    app.tap("Return graded (1)");
    app.waitFor(() -> !app.shows("#btnEndAssignment"));
    app.tap("Push or pull?");
    assertTrue(app.shows("RETURNED"));
    State.Submission returned = standIn.server.state.submissions.get(0);
    // After the return the server holds feedback true, score 7 and base 10.
    assertEquals("true 7 / 10", returned.feedback + " " + returned.score + " / " + returned.base);

    app.tap("End assignment");
    app.tap("OK");
    app.waitFor(() -> !app.shows("#btnEndAssignment"));
    app.tap("Push or pull?");
    assertTrue(app.shows("Assignment completed") && standIn.server.state.assignments.get("as-401").closeDate != null);
    // Once ended, no activity is open under as-401: the answer is the text "null".
    assertEquals("null", PageWerkzApp.checkAssignOpening(new String[] {"push-quiz"}, "as-401"));

    app.tap("Send reminder (1)");
    app.top(AttachMessageActivity.class);
    app.type("#etAttachMessage", "Please hand it in.");
    app.tap("Send");
    app.waitFor(() -> app.top() instanceof MainActivity);
    // one assignment open at a time, also in the list as reloaded
    app.tap("Colours of the rainbow");
    app.tap("Collapse");
    assertFalse(app.shows("#btnEndAssignment"));
    assertTrue(standIn.server.state.notifications.stream().anyMatch(note -> note.get("idUser").getAsString().equals("1005")
        && note.get("message").getAsString().equals("Please hand it in.")));
  }

  /** Review on and live books off: the third tab is the review tab. */
  @Test
  public void aTeacherWithoutLiveBooksHasTheReviewTabThird() {
    app = AppDriver.signIn("lakeside@example.org", "lakeside1");
    app.waitFor(() -> app.shows("Review"));
    assertFalse(app.shows("Live Books"));
    app.tap("Review");
    app.waitFor(() -> app.shows("0 active assignments"));
  }

  // ---------------------------------------------------------------- the rules it rests on

  /** On a device in New York: the server's UTC times are read as UTC. */
  @Test
  public void anAssignmentIsCompletedOnceItsCloseDatePassesNotItsDueDate() {
    TimeZone zone = TimeZone.getDefault();
    // The default zone is JVM-wide, so it is put back in finally or later tests would run in New
    // York time.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try {
      // An hour ago in UTC; read as New York time it would lie four or five hours ahead and the
      // assignment would still be open.
      standIn.server.state.assignments.get("as-401").closeDate =
          OffsetDateTime.now(ZoneOffset.UTC).minusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
      openReviewTab();
      app.tap("Push or pull?");
      assertTrue(app.shows("Assignment completed"));
      app.tap("Colours of the rainbow");
      // Rainbow's due date has passed yet it can still be ended: only the close date completes an
      // assignment.
      assertTrue(app.shows("Due: 13 December 2024 10:00:00 AM") && app.shows("End assignment"));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  /** Rows bound again, for another student or after scrolling, act for their own. */
  @Test
  public void aRowBoundAgainActsForItsOwnStudentAndAssignment() {
    // the rows of a collapsed assignment's submitted work, bound again for awaited students
    openReviewTab();
    app.tap("Push or pull?");
    app.tap("Collapse");
    app.tap("Colours of the rainbow");
    app.tap("Ann Lee");
    app.tap("Sam Hill");
    app.top(MainActivity.class);

    // "Push or pull?", graded, below eight assignments due later: scrolled to, it returns its work
    for (int i = 1; i <= 8; i++) {
      State.Assignment later = new State.Assignment();
      // IDs as-411 to as-418, due 2031 to 2038, later than "Push or pull?".
      later._id = "as-41" + i;
      later.idClass = "hs-phys-10a";
      later.idBook = "light";
      later.activity = "rainbow-quiz";
      later.activityName = "Later quiz " + i;
      later.dueDate = "203" + i + "-01-01T00:00:00.000Z";
      standIn.server.state.assignments.put(later._id, later);
    }
    PageWerkzApp.updateBaseScore("sub-1", "10", "10");
    app.relaunch();
    app.tap("Review");
    app.waitFor(() -> app.shows("ReviewLite(20)"));
    assertFalse(app.shows("Push or pull?"));
    ((RecyclerView) app.find("#submissionRecycler")).scrollBy(0, 100000);
    app.tap("Push or pull?");
    app.tap("Return graded (1)");
    app.waitFor(() -> standIn.server.state.submissions.get(0).feedback);
  }

  @Test
  public void countsFollowGradingAndReturnsAndOnlyNewWorkIsDownloaded() {
    openReviewTab();
    assertTrue(app.shows("1 to grade"));
    // graded in the reader: its answers as the teacher left them, and their marks
    SQLiteDatabase db = SQLiteDatabase.openDatabase(grading("1003").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    // One mark changed in the grading copy; it must still read 6 after the next download.
    db.execSQL("UPDATE Answers SET ScoreMark = 6 WHERE QuestionID = 'q2'");
    db.close();
    PageWerkzApp.updateBaseScore("sub-1", "10", "10");
    app.tap("Check and download submissions");
    app.waitFor(() -> app.shows("All 1 graded"));

    // work handed in since the last check: returning asks for a check first
    handIn();
    app.tap("Push or pull?");
    app.tap("Return graded (1)");
    // Returning while new work waits on the server is refused until checked.
    app.waitFor(() -> app.shows("You need to do 'Check & download submissions'"));
    app.tap("OK");
    // the teacher leaves while it downloads; the tab, opened again, lists it
    app.find("#btnDownloadAllSub").performClick();
    // Runs the main looper for up to 20 seconds until both submissions are counted, then the app
    // is closed mid-download.
    for (long end = System.currentTimeMillis() + 20000; ReviewFragment.totalSubmit != 2 && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    app.close();
    app.settle();
    app.relaunch();
    app.tap("Review");
    app.waitFor(() -> app.shows("1 to grade, 1 graded"));
    // ann@'s new work, user 1005, was downloaded.
    assertTrue(grading("1005").exists());
    db = SQLiteDatabase.openDatabase(grading("1003").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    assertEquals(6, db.compileStatement("SELECT ScoreMark FROM Answers WHERE QuestionID = 'q2'").simpleQueryForLong());
    db.close();

    // the server's list read again, now empty: the stored one shows
    synchronized (standIn.server.state) {
      // An empty list from the server: the stored assignments stay listed.
      standIn.server.state.assignments.clear();
    }
    app.tap("Check and download submissions");
    app.waitFor(() -> app.shows("Push or pull?"));
  }
}
