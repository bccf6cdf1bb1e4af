/*
 * Binds one assignment-review header row in an expandable list. bind fills the titles, the due
 * date, the grading status and three action buttons from a Review and from app-wide lookups keyed
 * by the assignment id, and wires each button's click handler. Every handler checks the network
 * first. It then confirms and closes the assignment, uploads feedback for each marked submission,
 * or opens a message screen for the students still awaiting submission. setExpanded applies the
 * expanded or collapsed look at once, while onExpansionToggled animates the arrow and swaps
 * colors. The holder's own failure handler only reacts to feedback-upload failures, showing a red
 * snackbar on the row.
 */
package com.galnovel.pagewerkz.review;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.google.android.material.snackbar.Snackbar;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.AttachMessageActivity;
import com.galnovel.pagewerkz.utils.ButtonBackGroundDrawable;
import com.galnovel.pagewerkz.utils.Utality;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ReviewViewHolder extends ParentViewHolder implements CallBackAPI {
    /**
     * Arrow angles in degrees: 0 when collapsed and 90 when expanded, used both by setRotation and
     * as RotateAnimation endpoints.
     */
    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 90f;
    private TextView bookName, chapterName, className, dueDate, classStatus;
    private ImageView imgArrow;
    private Button btnEndAssignment,btnSendReminder;
    private Button btnReturn;
    private RelativeLayout reviewLayout;
    private ButtonBackGroundDrawable btnDrawable;
    private Review myReview;
    private RelativeLayout headerView;
    /**
     * Display format for the due date. The "aa" marker yields the am/pm text, which bind
     * uppercases afterwards. No time zone is set, so the UTC instant read by readFormat is shown
     * in the formatter's default zone.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss aa");
    /**
     * The literal 'Z' is matched as text; the time zone is set to UTC in the constructor, so the
     * due date is read as the UTC time it is.
     */
    SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Marked submissions for the bound review. The return-button listener reads this field when it
     * is clicked, not when it is created, so it always uses the array from the latest bind.
     */
    private JSONArray subArray = new JSONArray();
    private View bottomDivider;

    /**
     * Looks up every child view once and sets its font. readFormat's zone is set here so that
     * every later parse in bind reads UTC. btnDrawable is created once and recolored on each
     * collapse toggle.
     */
    public ReviewViewHolder(View itemView) {
        super(itemView);
        readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        bookName = (TextView) itemView.findViewById(R.id.bookName);
        bookName.setTypeface(PageWerkzApp.roboRegular);
        chapterName = (TextView) itemView.findViewById(R.id.chapterName);
        chapterName.setTypeface(PageWerkzApp.roboRegular);
        className = (TextView) itemView.findViewById(R.id.className);
        className.setTypeface(PageWerkzApp.roboRegular);
        dueDate = (TextView) itemView.findViewById(R.id.dueDate);
        dueDate.setTypeface(PageWerkzApp.roboRegular);
        imgArrow = (ImageView) itemView.findViewById(R.id.imgArrow);
        btnEndAssignment = (Button) itemView.findViewById(R.id.btnEndAssignment);
        btnEndAssignment.setTypeface(PageWerkzApp.roboMedium);
        reviewLayout = (RelativeLayout) itemView.findViewById(R.id.reviewParent);
        btnDrawable = new ButtonBackGroundDrawable();
        headerView = (RelativeLayout)itemView.findViewById(R.id.menuGroup);
        btnReturn = (Button)itemView.findViewById(R.id.btnReturnGraded);
        btnReturn.setTypeface(PageWerkzApp.roboMedium);
        classStatus = (TextView) itemView.findViewById(R.id.classStatus);
        classStatus.setTypeface(PageWerkzApp.roboMedium);
        btnSendReminder = (Button)itemView.findViewById(R.id.btnSendRemider);
        btnSendReminder.setTypeface(PageWerkzApp.roboMedium);
        bottomDivider = itemView.findViewById(R.id.bottomDivider);
    }

    /**
     * All steps run inside one try. If any step throws, for example an unparsable due date, a
     * non-numeric color or count, or malformed JSON, the remaining steps are skipped and the later
     * views keep whatever text and listeners they had before.
     */
    public void bind(final Review myReview, final CallBackAPI callback, final Context mContext) {
        this.myReview = myReview;
        btnReturn.setText("");
        subArray = null;
        try {
            bookName.setText(myReview.getBookname());
            chapterName.setText(myReview.getActivityName());
            className.setText("( " + myReview.getClassname() + " )");
            // Collects the user ids of children whose type is AWAIT_TYPE. Their count sets the
            // reminder label and whether the button is enabled. For example, three awaiting
            // students give a label formatted with 3 and an enabled button; none gives a disabled
            // button.
            ArrayList<String> student = new ArrayList<>();
            for (int i = 0; i < this.myReview.getChildList().size(); i++) {
                if (this.myReview.getChildList().get(i).getType() == Student.AWAIT_TYPE) {
                    student.add(this.myReview.getChildList().get(i).getIdUser());
                }
            }
            String[] students = student.toArray(new String[student.size()]);
            btnSendReminder.setText(String.format(mContext.getString(R.string.str_sendreminder),students.length));
            if(students.length == 0){
                btnSendReminder.setEnabled(false);
            }
            else {
                btnSendReminder.setEnabled(true);
            }
            // Parses the stored UTC due date and appends the display form to the localized "due"
            // prefix.
            Date date = readFormat.parse(myReview.getDueDate());
            dueDate.setText(mContext.getString(R.string.str_due)+formatter.format(date).replace("am", "AM").replace("pm","PM"));
            // The review's color is a numeric string used as an index into PageWerkzApp's palette,
            // and the resulting color string goes through Color.parseColor.
            reviewLayout.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorRight(Integer.parseInt(myReview.getColor()))));
            Timber.e("isClose %s",myReview.getIsClose() +"Date Check " +Utality.checkDate(myReview.getCloseDate()));
            // The assignment counts as finished when isClose is exactly "true" or when
            // Utality.checkDate accepts the close date. Both cases show the completed label;
            // otherwise the end-assignment label is shown.
            if (myReview.getIsClose().equals("true")) {
                Timber.e("CLass %s","CLOSE");
                btnEndAssignment.setText(mContext.getString(R.string.str_completed_assignment));
            }
            else if(Utality.checkDate(myReview.getCloseDate())){
                Timber.e("CLass %s","OVER");
                btnEndAssignment.setText(mContext.getString(R.string.str_completed_assignment));
            }
            else {
                btnEndAssignment.setText(mContext.getString(R.string.str_end_assignment));
            }
            Timber.e("ACtivityName %s",this.myReview.getActivityName());
            // The counts arrive as strings and are parsed. With both counts above zero, the full
            // status is shown. Otherwise the two ifs run in turn: ungraded 0 with graded 5 shows
            // all-graded with 5, and graded 0 with ungraded 2 shows to-grade with 2. When both are
            // 0, both ifs fire and the to-grade text with 0 wins because it is set last.
            int ungradedCount = Integer.parseInt(PageWerkzApp.getAllUnGradedCount(this.myReview.getIdAssignment()));
            int gradedCount = Integer.parseInt(PageWerkzApp.getAllGradedCount(this.myReview.getIdAssignment()));
            if(ungradedCount >0 &&gradedCount > 0)
                classStatus.setText(String.format(mContext.getString(R.string.str_full_status),ungradedCount,gradedCount));
            else {
                if(ungradedCount ==0)
                    classStatus.setText(String.format(mContext.getString(R.string.str_all_graded),gradedCount));
                if(gradedCount == 0)
                    classStatus.setText(String.format(mContext.getString(R.string.str_to_grade),ungradedCount));
            }
            // Opening the confirmation dialog requires a connection; without one, a plain message
            // dialog is shown instead.
            btnEndAssignment.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (Utality.isNetworkAvailable()) {
                        Timber.e("CHECKINGEND ASSIGNMENT");
                        showEndAssignmentDialog(mContext, callback);
                    } else {
                        showDialog(mContext, PageWerkzApp.getAppContext().getString(R.string.str_require_connection));
                    }
                }
            });
            // Parses the marked submissions for this assignment as a JSON array. The button
            // background's filter is cleared, then tinted with the review's top color in SRC_ATOP
            // mode, so the tint follows the drawable's shape.
            String allMarkedSubmission = PageWerkzApp.getAllMarkedSubmission(this.myReview.getIdAssignment());
                subArray = new JSONArray(allMarkedSubmission);
                Timber.e("MARKED SUB %d %s",subArray.length(),subArray.toString());
                btnReturn.getBackground().clearColorFilter();
                btnReturn.getBackground().setColorFilter(Color.parseColor(PageWerkzApp.getColorTop(Integer.parseInt(this.myReview.getColor()))), PorterDuff.Mode.SRC_ATOP);
            // At least one marked submission enables the button at full opacity. An empty array
            // disables it and dims it to 0.7 alpha.
            if(subArray.length() >0)
            {
                Timber.i("SUB LENGTH NOT ZERO "+subArray.length());
                Timber.e("DATA "+subArray.toString());
                btnReturn.setEnabled(true);
                btnReturn.setAlpha(1f);
            }
            else {
                Timber.i("SUB LENGTH ZERO "+subArray.length());
                btnReturn.setEnabled(false);
                btnReturn.setAlpha(0.7f);
            }
            btnReturn.setText(String.format(mContext.getString(R.string.str_return_graded),subArray.length()));
            Timber.i("GRADED COUNT %s %s",this.myReview.getActivityName(),btnReturn.getText().toString());
            // On click, each marked submission is uploaded separately. Every object must carry
            // idSubmission, idUser, BookDir, idActivity and idAssignment. A missing key throws
            // inside the per-item try, so that entry is logged and the loop moves on to the next
            // one. Each upload reports to the callback passed into bind.
            btnReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utality.isNetworkAvailable()) {
                        try {
                            if (subArray.length() > 0) {
                                for (int i = 0; i < subArray.length(); i++) {
                                    try {
                                        JSONObject obj = subArray.getJSONObject(i);
                                        Timber.e("SUB OBJECT"+obj.toString());
                                        String idSubmission = obj.getString("idSubmission");
                                        String idUser = obj.getString("idUser");
                                        String bookDir = obj.getString("BookDir");
                                        String idActivity = obj.getString("idActivity");
                                        String idAssignment = obj.getString("idAssignment");
                                        Timber.i("CHECK BOOK" + bookDir);
                                        PageWerkzApp.uploadFeedback(idUser, bookDir, idActivity, idSubmission, idAssignment, callback);
                                    } catch (Exception e) {
                                        Timber.i("Review" + e.getMessage());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Timber.i("ReviewSubmit All");
                    }
                    else
                    {
                        showDialog(mContext,mContext.getString(R.string.str_network_error_text));
                    }

                }
            });
            // Recomputes the awaiting-student list from myReview at click time and relabels the
            // button. It then opens AttachMessageActivity with the activity name, due date,
            // assignment id and student ids as extras. FLAG_ACTIVITY_NEW_TASK allows starting it
            // from a context that is not an Activity.
            btnSendReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Utality.isNetworkAvailable()) {
                        ArrayList<String> student = new ArrayList<>();
                        for (int i = 0; i < ReviewViewHolder.this.myReview.getChildList().size(); i++) {
                            if (ReviewViewHolder.this.myReview.getChildList().get(i).getType() == Student.AWAIT_TYPE) {
                                student.add(ReviewViewHolder.this.myReview.getChildList().get(i).getIdUser());
                            }
                        }
                        String[] students = student.toArray(new String[student.size()]);
                        btnSendReminder.setText(String.format(mContext.getString(R.string.str_sendreminder), students.length));
                        mContext.startActivity(new Intent(mContext, AttachMessageActivity.class).putExtra("ActivityName", ReviewViewHolder.this.myReview.getActivityName()).putExtra("DueDate", ReviewViewHolder.this.myReview.getDueDate()).putExtra("idAssignment",ReviewViewHolder.this.myReview.getIdAssignment()).putExtra("Students",students).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    else
                    {
                        showDialog(mContext,mContext.getString(R.string.str_network_error_text));
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Message dialog whose single OK button only dismisses it.
     */
    private void showDialog(Context mContext, String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext,R.style.MyDialogTheme);
        builder.setMessage(message);
        builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Titled dialog with a fixed English title and an OK button that only dismisses it.
     */
    private void showNoSubmitDialog(Context context) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context,R.style.MyDialogTheme);
        builder.setTitle("No Submissions");
        builder.setMessage(context.getString(R.string.str_no_submission));
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Only OK closes the assignment; Cancel just dismisses the dialog. The assignment id is read
     * from the myReview field when OK is tapped, and the result goes to the callback given to
     * bind.
     */
    private void showEndAssignmentDialog(final Context mContext, final CallBackAPI callBack) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext,R.style.MyDialogTheme);
        builder.setTitle(mContext.getString(R.string.str_confirmation));
        builder.setMessage(mContext.getString(R.string.str_confirm_end));
        builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PageWerkzApp.closeAssignment(callBack,myReview.getIdAssignment());
            }
        });
        builder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Sets the resting state without animation, and only on API 11 and up, where setRotation
     * exists. When collapsed, the header goes GONE and frees its space, while the end button goes
     * INVISIBLE and keeps its space.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (expanded) {
                imgArrow.setRotation(ROTATED_POSITION);
                btnEndAssignment.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                bottomDivider.setVisibility(View.INVISIBLE);
            } else {

                imgArrow.setRotation(INITIAL_POSITION);
                btnEndAssignment.setVisibility(View.INVISIBLE);
                headerView.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * With expanded true, the arrow animates from 90 to 0 and the row takes the light color with
     * review-colored text. With expanded false, it animates from -90 to 0 and the row takes the
     * bottom color with white text, and the end button is shown on the recolored drawable.
     * fillAfter keeps the arrow at the animation's last frame.
     */
    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);
        Timber.i("CHECK TOOGLE" + String.valueOf(expanded));
        RotateAnimation rotateAnimation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (expanded) { // rotate counterclockwise
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                reviewLayout.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorRight(Integer.parseInt(myReview.getColor()))));
                bookName.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
                chapterName.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
                className.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
                dueDate.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
                classStatus.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
            } else { // rotate clockwise
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                reviewLayout.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(myReview.getColor()))));
                btnEndAssignment.setVisibility(View.VISIBLE);
                // Reuses the one drawable from the constructor, recolored with the review's top
                // color.
                btnDrawable.setColor(PageWerkzApp.getColorTop(Integer.parseInt(myReview.getColor())));
                btnEndAssignment.setBackground(btnDrawable);
                headerView.setVisibility(View.VISIBLE);
                bookName.setTextColor(Color.WHITE);
                chapterName.setTextColor(Color.WHITE);
                dueDate.setTextColor(Color.WHITE);
                classStatus.setTextColor(Color.WHITE);
                className.setTextColor(Color.WHITE);
            }
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            imgArrow.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void onStart(String code, CallBackSource source) {

    }

    @Override
    public void onSuccess(String code, CallBackSource source) {

    }

    /**
     * Only UPLOAD_FEEDBACK failures are handled here. The code is a status string: "0" shows the
     * timeout message, and 500, 502 and 504 all share the bad-gateway text. Any other code, or any
     * other source, shows nothing.
     */
    @Override
    public void onFailure(String code, CallBackSource source) {
        if (source == CallBackSource.UPLOAD_FEEDBACK) {

            switch (code) {

                case "0":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onProgress(long total, long uploadedSize, String fileName, CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    /**
     * Shows a long red snackbar anchored to this row, stretched to full width and pinned to the
     * top. The cast requires the snackbar view's layout params to be FrameLayout params; otherwise
     * it throws a ClassCastException.
     */
    public void showSnack(String message) {

        Snackbar snackbar = Snackbar
                .make(itemView, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
        snackbarView.setLayoutParams(params);
        snackbar.show();
    }
}
