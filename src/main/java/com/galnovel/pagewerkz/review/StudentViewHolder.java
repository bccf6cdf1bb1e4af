/*
 * Binds one student row of an expandable review list, filling either a submitted row (serial,
 * name, submission time, score, resubmit count, grading status and an action button) or an
 * awaiting row (serial, name and a spaced-out awaiting label). Tapping a submitted row or its
 * button looks for the student's answers database under the sync directory. If the book contents
 * folder exists, it opens BookActivity in review mode with the submission ids as extras. If not,
 * it stores the same ids in PageWerkzApp.contentObj, requests the book by id with the callback
 * given to bind, and shows a progress dialog held in PageWerkzApp.
 */
package com.galnovel.pagewerkz.review;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Child row holder for the review list; views are looked up once in the constructor and each bind
 * only changes their text, visibility and listeners.
 */
public class StudentViewHolder extends ChildViewHolder implements CallBackAPI {

    private TextView txtSerial, studentName, time;

    private Button btnAction;

    private TextView txtBaseScore, txtResubmit;

    private TextView txtStatus, txtAwaiting;

    /**
     * The pattern uses a 12-hour clock with an am/pm marker, formatted in the default locale; bind
     * uppercases a lowercase marker afterwards.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa");

    public View bottomDivider;
    /**
     * Static, so every constructor overwrites it and it refers to the menu group of the most
     * recently created holder, shared by all instances.
     */
    public static RelativeLayout menuGroup;

    /**
     * Assigned only when a click starts a book fetch, and used as the owner of the progress
     * dialog.
     */
    private Context context;
    /**
     * Replaced on every bind; both click handlers pass it to getBookByID, so fetch callbacks go to
     * whatever the caller supplied, not necessarily this holder.
     */
    private CallBackAPI mCallBack;

    /**
     * Every id looked up here must exist in the row layout, since setTypeface is called straight
     * on each result and a missing view would throw here.
     */
    public StudentViewHolder(View itemView) {
        super(itemView);

        txtSerial = itemView.findViewById(R.id.serial);
        txtSerial.setTypeface(PageWerkzApp.roboRegular);
        studentName = itemView.findViewById(R.id.studentName);
        studentName.setTypeface(PageWerkzApp.roboRegular);
        time = itemView.findViewById(R.id.txtTime);
        time.setTypeface(PageWerkzApp.roboRegular);
        txtStatus = itemView.findViewById(R.id.txtStatus);
        txtStatus.setTypeface(PageWerkzApp.roboRegular);
        txtBaseScore = itemView.findViewById(R.id.txtBaseScore);
        txtBaseScore.setTypeface(PageWerkzApp.roboRegular);
        txtResubmit = itemView.findViewById(R.id.txtReSubmit);
        txtResubmit.setTypeface(PageWerkzApp.roboRegular);
        txtAwaiting = itemView.findViewById(R.id.txtAwaiting);
        txtAwaiting.setTypeface(PageWerkzApp.roboRegular);
        btnAction = itemView.findViewById(R.id.btnAction);
        btnAction.setTypeface(PageWerkzApp.roboMedium);
        menuGroup = itemView.findViewById(R.id.menuGroup);

        bottomDivider = itemView.findViewById(R.id.studentBottomDivider);
    }

    /**
     * position is the zero-based index of this child and itemCount the number of children; both
     * are used only for the serial label and the last-row divider. Any exception is caught at the
     * end, so a malformed Student leaves the row partly filled with no listeners.
     */
    public void bind(final Review myReview, final Student student, CallBackAPI callBackAPI, final int position, final Context mContext, final int itemCount) {
        try {
            mCallBack = callBackAPI;
            String idSubmission = student.getIdSubmission();
            String idUser = student.getIdUser();
            String idBook = myReview.getIdBook();
            final String book_dir = myReview.getZip();
            final String bookName = myReview.getBookname();
            final String finished = student.getFinished();
            final String returned = student.getReturned();
            final String feedback = student.getFeedback();
            final String className = myReview.getClassname();

            // Holders are recycled between rows, so every view is cleared and hidden, and the row's
            // click dropped, first. Each branch below then reveals only what its row type needs, and types other than 3 and 4
            // end up blank.
            txtSerial.setText("");
            txtSerial.setVisibility(View.INVISIBLE);
            studentName.setText("");
            studentName.setVisibility(View.INVISIBLE);
            time.setText("");
            time.setVisibility(View.INVISIBLE);
            btnAction.setText("");
            btnAction.setVisibility(View.INVISIBLE);
            txtResubmit.setText("");
            txtResubmit.setVisibility(View.INVISIBLE);
            txtStatus.setText("");
            txtStatus.setVisibility(View.INVISIBLE);
            txtBaseScore.setText("");
            txtBaseScore.setVisibility(View.INVISIBLE);
            txtAwaiting.setText("");
            txtAwaiting.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(null);

            // The divider is shown by default and hidden further down only for the last child.
            bottomDivider.setVisibility(View.VISIBLE);

            if (student.getType() == Student.SUBMIT_TYPE) {
                txtSerial.setVisibility(View.VISIBLE);
                // position is zero-based, so the first child shows 1.
                txtSerial.setText(String.valueOf(position + 1));
                studentName.setVisibility(View.VISIBLE);
                studentName.setText(student.getStudentname());

                Calendar tgtTime = Calendar.getInstance();
                // The submitted date is a decimal string in seconds; for example "120" becomes
                // 120000 ms. A non-numeric value throws here, the outer catch ends bind, and the
                // time, status and listeners stay unset.
                long timeStamp = Long.valueOf(student.getSubmittedDate()) * 1000;
                tgtTime.setTimeInMillis(timeStamp);

                time.setVisibility(View.VISIBLE);
                // The replace calls turn "am"/"pm" into "AM"/"PM" when the locale formats the
                // marker in lowercase.
                time.setText(formatter.format(tgtTime.getTime()).replace("am", "AM").replace("pm", "PM"));

                //Base Score
                if (!student.getScore().equals("null") && !student.getBase().equals("null")) {
                    txtBaseScore.setVisibility(View.VISIBLE);
                    txtBaseScore.setText(String.format("%s / %s", student.getScore(), student.getBase()));
                }

                //Resubmit
                if (!student.getTotalSubmit().equals("null")) {
                    try {
                        // The total counts the first submission, so one is subtracted: "3" shows
                        // "resubmit(2)", while "1" gives 0 and keeps the label hidden. A parse
                        // failure is caught here, so the status below still shows.
                        int submitCount = Integer.parseInt(student.getTotalSubmit()) - 1;
                        if (submitCount > 0) {
                            txtResubmit.setVisibility(View.VISIBLE);
                            txtResubmit.setText(String.format("resubmit(%s)", String.valueOf(submitCount)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //Status
                if (feedback.equals("true")) {
                    txtStatus.setVisibility(View.VISIBLE);
                    txtStatus.setText(PageWerkzApp.getAppContext().getString(R.string.str_returned).toUpperCase());
                } else {
                    if (finished.equals("0")) {
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText(PageWerkzApp.getAppContext().getString(R.string.str_review));
                        txtStatus.setVisibility(View.VISIBLE);
                        txtStatus.setText(PageWerkzApp.getAppContext().getString(R.string.str_grading));
                    } else {
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText(PageWerkzApp.getAppContext().getString(R.string.str_edit));
                        txtStatus.setVisibility(View.VISIBLE);
                        txtStatus.setText(PageWerkzApp.getAppContext().getString(R.string.str_graded));
                    }
                }


                // Nothing happens on a tap unless the answers file exists at syncDir +
                // book_dir/userID/Grading/idUser/Answers_<activity id uppercased>.db; an activity
                // id "ab12" gives Answers_AB12.db.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Timber.e("CHECKING PATH" + PageWerkzApp.getSyncDir() + book_dir + File.separator + PageWerkzApp.getUserID() + File.separator + "Grading" + File.separator + idUser + File.separator + "Answers_" + myReview.getIdActivity().toUpperCase() + ".db");
                        File submitdb = new File(PageWerkzApp.getSyncDir() + book_dir + File.separator + PageWerkzApp.getUserID() + File.separator + "Grading" + File.separator + idUser + File.separator + "Answers_" + myReview.getIdActivity().toUpperCase() + ".db");
                        Intent mainIntent = new Intent(PageWerkzApp.getAppContext(), BookActivity.class);

                        Timber.e("SUBMIT DB " + submitdb.toString(), "DB EXIST " + submitdb.exists());
                        Timber.e("ID SUBMISSION" + idSubmission);
                        if (submitdb.exists()) {
                            // Built before book_dir is checked; string concatenation with a null
                            // book_dir yields the text "null" rather than throwing.
                            String bookDir = PageWerkzApp.getContentsDir() + book_dir;
                            // An empty or null book directory shows a download toast instead of
                            // opening anything.
                            if (book_dir != null && !book_dir.equals("")) {

                                // Only submissions not yet returned and with feedback exactly
                                // "false" open; in every other case the tap does nothing.
                                if (!returned.equals("1") && feedback.equals("false")) {
                                    Timber.e("OPEN BOOK DIR " + bookDir);
                                    if (new File(bookDir).exists()) {
                                        mainIntent.putExtra("idSubmission", idSubmission);
                                        mainIntent.putExtra("idUser", idUser);
                                        mainIntent.putExtra("idBook", idBook);
                                        mainIntent.putExtra("book_dir", book_dir);
                                        mainIntent.putExtra("Activity", myReview.getIdActivity());
                                        mainIntent.putExtra("isReview", "1");
                                        mainIntent.putExtra("bookName", bookName);
                                        mainIntent.putExtra("className", className);
                                        // Needed because the activity is started from the
                                        // application context, not from an Activity.
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        PageWerkzApp.getAppContext().startActivity(mainIntent);
                                    } else {
                                        try {
                                            // A new object replaces any earlier pending request so
                                            // only this submission's ids are carried; unlike the
                                            // intent extras it has no className.
                                            PageWerkzApp.contentObj = new JSONObject();
                                            PageWerkzApp.contentObj.put("idSubmission", idSubmission);
                                            PageWerkzApp.contentObj.put("idUser", idUser);
                                            PageWerkzApp.contentObj.put("idBook", idBook);
                                            PageWerkzApp.contentObj.put("book_dir", book_dir);
                                            PageWerkzApp.contentObj.put("Activity", myReview.getIdActivity());
                                            PageWerkzApp.contentObj.put("isReview", "1");
                                            PageWerkzApp.contentObj.put("bookName", bookName);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The fetch is started before the dialog is built. The
                                        // dialog uses mContext rather than the application
                                        // context, because a ProgressDialog needs a window, and it
                                        // is kept statically in PageWerkzApp instead of in this
                                        // holder.
                                        PageWerkzApp.getBookByID(idBook, mCallBack);
                                        context = mContext;
                                        PageWerkzApp.progressDialog = new ProgressDialog(context);
                                        PageWerkzApp.progressDialog.setMessage("Fetching Book Data");
                                        PageWerkzApp.progressDialog.show();
                                    }
                                }
                            } else {
                                Toast.makeText(PageWerkzApp.getAppContext(), "Please download " + bookName, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                // Mirrors the row click, with two differences: it checks the network before
                // fetching the book and shows a dialog when offline, and its whole body is wrapped
                // in a try so a failure is only printed.
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Timber.e("CHECKING PATH" + PageWerkzApp.getSyncDir() + book_dir + File.separator + PageWerkzApp.getUserID() + File.separator + "Grading" + File.separator + idUser + File.separator + "Answers_" + myReview.getIdActivity().toUpperCase() + ".db");
                            File submitdb = new File(PageWerkzApp.getSyncDir() + book_dir + File.separator + PageWerkzApp.getUserID() + File.separator + "Grading" + File.separator + idUser + File.separator + "Answers_" + myReview.getIdActivity().toUpperCase() + ".db");
                            Intent mainIntent = new Intent(PageWerkzApp.getAppContext(), BookActivity.class);

                            Timber.e("SUBMIT DB " + submitdb.toString(), "DB EXIST " + submitdb.exists());
                            Timber.e("ID SUBMISSION" + idSubmission);

                            if (submitdb.exists()) {
                                String bookDir = PageWerkzApp.getContentsDir() + book_dir;
                                if (book_dir != null && !book_dir.equals("")) {

                                    if (!returned.equals("1") && feedback.equals("false")) {
                                        Timber.e("OPEN BOOK DIR" + bookDir);
                                        if(new File(bookDir).exists()){
                                            mainIntent.putExtra("idSubmission", idSubmission);
                                            mainIntent.putExtra("idUser", idUser);
                                            mainIntent.putExtra("idBook", idBook);
                                            mainIntent.putExtra("book_dir", book_dir);
                                            mainIntent.putExtra("Activity", myReview.getIdActivity());
                                            mainIntent.putExtra("isReview", "1");
                                            mainIntent.putExtra("bookName", bookName);
                                            mainIntent.putExtra("className", className);
                                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            PageWerkzApp.getAppContext().startActivity(mainIntent);
                                        }
                                        else {
                                            // Without a connection, no request is made and
                                            // contentObj is left as it was.
                                            if(Utality.isNetworkAvailable()) {
                                                try {
                                                    PageWerkzApp.contentObj = new JSONObject();
                                                    PageWerkzApp.contentObj.put("idSubmission", idSubmission);
                                                    PageWerkzApp.contentObj.put("idUser", idUser);
                                                    PageWerkzApp.contentObj.put("idBook", idBook);
                                                    PageWerkzApp.contentObj.put("book_dir", book_dir);
                                                    PageWerkzApp.contentObj.put("Activity", myReview.getIdActivity());
                                                    PageWerkzApp.contentObj.put("isReview", "1");
                                                    PageWerkzApp.contentObj.put("bookName", bookName);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                PageWerkzApp.getBookByID(idBook, mCallBack);
                                                context = mContext;
                                                PageWerkzApp.progressDialog = new ProgressDialog(context);
                                                PageWerkzApp.progressDialog.setMessage("Fetching Book Data");
                                                PageWerkzApp.progressDialog.show();
                                            }else {
                                                // The alert needs the activity context passed to
                                                // bind, so mContext is used here, not the
                                                // application context.
                                                showDialog(mContext, PageWerkzApp.getAppContext().getString(R.string.str_require_connection));
                                            }
                                        }
                                    }
                                } else
                                    Toast.makeText(PageWerkzApp.getAppContext(), "Please download " + bookName, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (student.getType() == Student.AWAIT_TYPE) {
                try {
                    txtSerial.setVisibility(View.VISIBLE);
                    txtSerial.setText(String.valueOf(position + 1));
                    studentName.setVisibility(View.VISIBLE);
                    studentName.setText(student.getStudentname());
                    txtAwaiting.setVisibility(View.VISIBLE);
                    // The regex adds a space after every character except the last, so "AB"
                    // becomes "A B"; the existing space between the words also gains one, giving
                    // three spaces there.
                    txtAwaiting.setText("AWAITING STUDENT".replaceAll(".(?!$)", "$0 "));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Both values go to the log only.
            Timber.e("CHILD " + position, (itemCount - 1) + "====" + itemCount);
            // Only the final child hides its divider; with itemCount 5 that is position 4.
            if (position == itemCount - 1) {
                bottomDivider.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Of the CallBackAPI handlers, only this one does anything, logging progress for book-by-id
     * requests; the rest are empty. They run only if this holder itself is passed to bind as the
     * callback.
     */
    @Override
    public void onProgress(long progress, long MAX_PROGRESS, String message, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.GET_BOOK_BY_ID) {
            Timber.e("onProgress: BOOK ID");
        }
    }

    @Override
    public void onStart(String message, CallBackSource callBackSource) {
    }

    @Override
    public void onSuccess(String message, CallBackSource callBackSource) {
    }

    @Override
    public void onFailure(String message, CallBackSource callBackSource) {
    }

    @Override
    public void onScroll(CallBackSource callBackSource) {
    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {
    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {
    }

    /**
     * Shows a message with a single OK button whose listener does nothing beyond the dialog's own
     * dismissal on a button press; the context must be able to host a dialog window.
     */
    private void showDialog(Context context,String message) {
        // The dialog uses the app's MyDialogTheme style instead of the context's default dialog
        // theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setMessage(message);

        builder.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();

    }

}
