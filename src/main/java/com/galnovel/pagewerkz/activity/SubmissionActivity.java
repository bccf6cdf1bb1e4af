/*
 * Lets a student pick the class assignment to submit a book activity to, then submits it. onCreate
 * asks PageWerkzApp.getAssignment for the ActivityID and the selected book, with this activity as
 * the CallBackAPI. onSuccess with ASSIGNMENT parses the reply: zero assignments shows a message
 * and closes, one is checked and submitted at once, and several fill the list for the user to tap.
 * checkForSubmit applies the due-date, grace-period and resubmission rules, records idAssignment
 * and the static idClass and enables Submit. submitToTeacher sends those to
 * PageWerkzApp.submitActivity, and the SUBMISSION result or failure status decides what is shown
 * before the screen closes.
 */
package com.galnovel.pagewerkz.activity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.adapter.ClassCellAdapter;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.model.SpacesItemDecoration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.cordova.Config;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SubmissionActivity extends AppCompatActivity implements CallBackAPI {
    private RelativeLayout submitRoot;
    private MaterialProgressBar submitpBar;
    private RecyclerView classes;
    private Button btnCancel, btnSubmit;
    /**
     * Static, so the value outlives this activity instance; checkForSubmit overwrites it before
     * any submit, and the log just before that overwrite shows the previous value.
     */
    public static String idClass = "";
    private SubmissionActivity submission;
    private String ActivityID, Book, bookID;
    ArrayList<String> TEACHERS = new ArrayList<>();
    JSONArray teachers = new JSONArray();
    ArrayList<String> CLASSES = new ArrayList<>();
    /**
     * Replaced in onSuccess with the server's array; list click positions are used as indexes into
     * this array, so the list rows must stay in its order.
     */
    JSONArray assignmentArr = new JSONArray();
    private ClassCellAdapter classes_adapter;
    /**
     * The _id of the chosen assignment, set only when checkForSubmit accepts it; passed to
     * submitActivity.
     */
    private String idAssignment;
    /**
     * Parses dueDate as an ISO-8601 UTC string; onCreate sets its time zone to UTC.
     */
    SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    String teacherName = "";
    /**
     * Marker value for checkForSubmit's autoS parameter; any other string means a user tap.
     */
    private String AUTO_SUBMIT = "autoSubmit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_submission);
        // On tablets the window is sized to 90% of the display in each direction and centred. For
        // example, a 1200x1920 display gives a 1080x1728 window.
        if (PageWerkzApp.isTablet()){
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            WindowManager.LayoutParams wmd = getWindow().getAttributes();
            wmd.height = (int) (height - height * (.1));
            wmd.width = (int) (width - width * (.1));
            getWindow().setAttributes(wmd);
            getWindow().setGravity(Gravity.CENTER);
        }
        else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O_MR1) {
            // orientation stays unlocked on Android 8.0 and 8.1
        } else {
            // Phones are locked to portrait except on Android 8.0 and 8.1, which the branch above
            // leaves unlocked.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        submission = this;
        ActivityID = getIntent().getStringExtra("ActivityID");
        Book = getIntent().getStringExtra("Book");
        bookID =  PageWerkzApp.getSelectedBookID();
        // The UTC zone must be set before any due date is parsed; the earliest parse is in the
        // assignment callback that getAssignment triggers.
        readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The fetch starts before initUI; its result arrives through onSuccess or onFailure, which
        // use the views and adapter that initUI creates.
        PageWerkzApp.getAssignment(ActivityID.toLowerCase(), bookID,this);
        initUI();
        catchEvent();
        Config.init(this);
    }

    private void catchEvent() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submission.finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitToTeacher();
            }
        });
    }

    /**
     * When the button reads Done, which initUI sets if no ActivityID was passed, it only closes
     * the screen; otherwise it submits with the current idClass and idAssignment.
     */
    private void submitToTeacher() {
        if (btnSubmit.getText().equals("Done")) {
            submission.finish();
        } else {
            Timber.i("BEFORE CLASS NAME" + idClass);
            PageWerkzApp.submitActivity(Book, ActivityID, submission, idClass, idAssignment);
        }
    }

    private void initUI() {
        submitRoot = findViewById(R.id.submitRoot);
        submitpBar = findViewById(R.id.submitpBar);
        btnCancel = findViewById(R.id.btnCancel);
        btnSubmit = findViewById(R.id.btnSubmit);
        // Submit stays disabled until checkForSubmit accepts an assignment.
        btnSubmit.setEnabled(false);
        classes = findViewById(R.id.classList);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.contentcellspacing);
        classes.addItemDecoration(new SpacesItemDecoration(spacingInPixels));


        // use a linear layout manager
        RecyclerView.LayoutManager classesLayoutManager = new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false);

        classes.setLayoutManager(classesLayoutManager);

        // specify an adapter
        classes_adapter = new ClassCellAdapter(PageWerkzApp.getAppContext(), assignmentArr);
        classes_adapter.setBookID(Book);
        classes.setAdapter(classes_adapter);

        // A tap passes the tapped row's assignment object to checkForSubmit with an empty autoS,
        // so the row view is highlighted and nothing is submitted automatically.
        classes.addOnItemTouchListener(new AccountFragment.RecyclerTouchListener(PageWerkzApp.getAppContext(),
                classes, new AccountFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    JSONObject selected = assignmentArr.getJSONObject(position);
                    checkForSubmit(selected, position, view, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        if (ActivityID == null) {
            btnSubmit.setText("Done");
        }

    }

    /**
     * Decides whether the assignment may be chosen. If the due date has passed, it is accepted
     * only when gracePeriod is true and both reSubmission and submitted are false; a grace period
     * with either flag set gives no_resubmit, and no grace period gives overdue. Before the due
     * date, it is refused only when submitted is true and reSubmission is false. Example:
     * reSubmission=true, submitted=true is accepted before the due date but refused after it even
     * with a grace period. A missing key or an unparsable dueDate is only logged and changes
     * nothing.
     */
    private void checkForSubmit(JSONObject selected, int position, View view, String autoS) {
        try {
            // getBoolean throws JSONException if a key is absent, which sends control to the outer
            // catch before any selection is made.
            boolean reSubmit = selected.getBoolean("reSubmission");
            boolean submited = selected.getBoolean("submitted");
            boolean grace = selected.getBoolean("gracePeriod");

            Timber.i("RESUBMIT " + reSubmit + " GRACE " + grace);

            try {
                Date dueDate = readFormat.parse(selected.getString("dueDate"));

                Date now = new Date();
                if (now.after(dueDate)) {
                    int inGracePeriod = 0;
                    if (grace) {
                        inGracePeriod = 1;
                    }
                    Timber.e("reSubmit %b submitted %b", reSubmit, submited);
                    Timber.e("RESULT " + (!reSubmit && !submited), !reSubmit+" --- "+(!submited));

                    if (inGracePeriod == 1) {
                        if (reSubmit || submited) {
                            if (reSubmit || submited) {
                                showCustomDialog(getString(R.string.str_no_resubmit));

                            }

                        } else {
                            // Acceptance records the ids, stores the class for the selected book,
                            // marks the row and enables Submit; the same steps repeat in the
                            // not-yet-due branch below.
                            idAssignment = selected.getString("_id");
                            Timber.e("ID Class"+idClass);
                            idClass = selected.getString("idClass");
                            PageWerkzApp.setClass(PageWerkzApp.getSelectedBookID(), idClass);
                            classes_adapter.setSelected(position);
                            btnSubmit.setEnabled(true);
                            classes_adapter.setFirstTime(false);
                            // The row view is restyled only for a real tap. The auto-submit path
                            // passes a bare View with none of these child views.
                            if (!autoS.equals(AUTO_SUBMIT)) {
                                final TextView txtClass = (TextView) view.findViewById(R.id.txtClassName);
                                final ImageView iv = (ImageView) view.findViewById(R.id.iv_check_image);
                                txtClass.setTextColor(Color.parseColor("#3878de"));
                                iv.setBackgroundResource(0);
                                iv.setBackgroundResource(R.drawable.ic_checked);
                            }
                            classes_adapter.notifyDataSetChanged();
                            // Auto mode submits right after selection, so a single acceptable
                            // assignment is sent without any tap.
                            if (autoS.equals(AUTO_SUBMIT)) {
                                submitToTeacher();
                            }


                        }

                    } else {
                        showCustomDialog(getString(R.string.str_overdue));
                    }
                } else {
                    Timber.e("reSubmit"+reSubmit," submitted "+submited);
                    Timber.e("RESULT " + (!reSubmit && !submited), !reSubmit+" --- "+(!submited)+"condition "+(!reSubmit && submited));
                    // Before the due date, an assignment that is already submitted can be selected
                    // again only when reSubmission is true.
                    if (!reSubmit && submited) {
                        showCustomDialog(getString(R.string.str_no_resubmit));
                    } else {
                        idAssignment = selected.getString("_id");
                        Timber.e("ID Class"+idClass);
                        idClass = selected.getString("idClass");
                        PageWerkzApp.setClass(PageWerkzApp.getSelectedBookID(), idClass);
                        classes_adapter.setSelected(position);
                        btnSubmit.setEnabled(true);
                        classes_adapter.setFirstTime(false);
                        if (!autoS.equals(AUTO_SUBMIT)) {
                            final TextView txtClass = (TextView) view.findViewById(R.id.txtClassName);
                            final ImageView iv = (ImageView) view.findViewById(R.id.iv_check_image);
                            txtClass.setTextColor(Color.parseColor("#3878de"));
                            iv.setBackgroundResource(0);
                            iv.setBackgroundResource(R.drawable.ic_checked);
                        }
                        classes_adapter.notifyDataSetChanged();
                        if (autoS.equals(AUTO_SUBMIT)) {
                            submitToTeacher();
                        }

                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(long inProgress, long progressTotal, String callOrder, CallBackSource callBackSource) {

    }

    @Override
    public void onSuccess(String status, CallBackSource callBackSource) {
        // Assignment list result. The status string is expected to be a JSON array; anything else
        // is only logged and the list stays empty.
        if (callBackSource == CallBackSource.ASSIGNMENT) {

            // The progress bar is hidden once the reply has arrived, whatever it contains.
            submitpBar.setVisibility(View.INVISIBLE);
            try {
                assignmentArr = new JSONArray(status);
                Timber.e("Classes SIZE"+assignmentArr.length());
                Timber.e("Classes Length"+assignmentArr.length());
                if (assignmentArr.length() == 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                    dialog.setMessage(getString(R.string.str_no_assignment));
                    dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submission.finish();

                        }
                    });
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                } else if (assignmentArr.length() == 1) {
                    // a single assignment is selected and submitted right away
                    try {
                        JSONObject selected = assignmentArr.getJSONObject(0);
                        // A throwaway View stands in for the row because no row was tapped;
                        // AUTO_SUBMIT makes checkForSubmit skip styling it and submit right away.
                        checkForSubmit(selected, 0, new View(submission), AUTO_SUBMIT);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With several assignments, each object is added to the adapter in array
                    // order, which keeps row positions matching assignmentArr indexes for the
                    // click listener.
                    for (int j = 0; j < assignmentArr.length(); j++) {
                        classes_adapter.add(assignmentArr.getJSONObject(j));
                    }
                    classes_adapter.notifyDataSetChanged();
                    classes.invalidate();
                    classes.refreshDrawableState();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (callBackSource == CallBackSource.SUBMISSION) {
            //onSubmit callback
            Toast.makeText(this, getString(R.string.str_submit_success), Toast.LENGTH_LONG).show();
            finish();

        }

    }

    @Override
    public void onFailure(String status, CallBackSource callBackSource) {
        // Stays -1 for any status not listed below, so an unknown status shows no snackbar.
        int action = -1;
        // Submission failures show the raw status in a toast, map it to a snackbar message, and
        // then close the screen either way.
        if (callBackSource == CallBackSource.SUBMISSION) {

            Toast.makeText(submission, "STATUS " + status, Toast.LENGTH_SHORT).show();
            //onSubmit call back
            switch (status) {
                // Status "0" is mapped to the socket-timeout message; the other keys are HTTP
                // status codes.
                case "0":
                    action = 0;
                    break;
                case "400":
                    action = 1;
                    break;
                case "401":
                    action = 2;
                    break;
                case "404":
                    action = 3;
                    break;
                case "500":
                    action = 4;
                    break;
                case "502":
                    action = 5;
                    break;
                case "504":
                    action = 6;
                    break;
            }

            switch (action) {
                case 0:
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case 1:
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case 2:
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case 3:
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                // Codes 500, 502 and 504 all show the bad-gateway message.
                case 4:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case 5:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case 6:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }
            finish();

        } else if (callBackSource == CallBackSource.CLASSES) {
            // classes callBack
            switch (status) {
                case "0":
                    action = 0;
                    break;
                case "400":
                    action = 1;
                    break;
                case "401":
                    action = 2;
                    break;
                case "404":
                    action = 3;
                    break;
                case "500":
                    action = 4;
                    break;
                case "502":
                    action = 5;
                    break;
                case "504":
                    action = 6;
                    break;
            }

            switch (action) {
                case 0:
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case 1:
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case 2:
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case 3:
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case 4:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case 5:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case 6:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }
        }
    }

    @Override
    public void onStart(String callOrder, CallBackSource callBackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    @Override
    public void onScroll(CallBackSource callBackSource) {

    }

    /**
     * Shows a long red snackbar pinned full-width to the top of submitRoot. The cast requires the
     * snackbar view's layout params to be FrameLayout.LayoutParams.
     */
    public void showSnack(String msg) {
        Snackbar snackbar = Snackbar
                .make(submitRoot, msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER;
        sbView.setBackgroundColor(Color.parseColor("#fe003c"));
        sbView.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * Every refusal goes through this dialog, and its OK button closes the whole screen, so after
     * a refused choice the user cannot pick another assignment.
     */
    private void showCustomDialog(String msg){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialog.setMessage(msg);
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submission.finish();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

}
