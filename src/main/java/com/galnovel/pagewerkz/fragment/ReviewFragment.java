/*
 * Shows a teacher's list of student submissions grouped by assignment: it fetches them from the
 * server, downloads each one and then shows the cached offline copy. onCreateView sets up the
 * views, and InitReview asks PageWerkzApp for awaiting students. If that returns "200", the
 * submission list is read, flattened into downloadList with one entry per student submission, and
 * each entry is either downloaded or counted as already present. Each DOWNLOAD_SUBMISSION success
 * raises currentSubmit until it equals totalSubmit, and then the offline list is bound to a new
 * ReviewAdapter. The static fields let the static methods reach the most recently created view, so
 * onCreateView must run before setAdapter or InitReview.
 */
package com.galnovel.pagewerkz.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.review.Review;
import com.galnovel.pagewerkz.review.ReviewAdapter;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * All network results come back through the CallBackAPI methods, and onSuccess is the only one
 * that acts, branching on the CallBackSource.
 */
public class ReviewFragment extends Fragment implements CallBackAPI {

    private View rootView;
    private RelativeLayout rootReview;
    private Button btnDownloadAll;
    private TextView txtTitle;
    private TextView txtTotalCount;
    /**
     * Set in onCreateView to this instance, so the static methods and the download callbacks act
     * on whichever fragment view was created last.
     */
    public static ReviewFragment root;
    /**
     * Reassigned to the list returned by readSubmissionsOffline rather than refilled in place, so
     * anyone holding the old reference keeps the stale list.
     */
    public static ArrayList<Review> subList = new ArrayList<>();
    public static RecyclerView submission;
    public static MaterialProgressBar progressBar;
    public static int SUBMIT_COUNT = 0;
    public static int SUBMISSION_SIZE = 0;
    public static ReviewAdapter mAdapter;
    public static CallBackAPI callback;
    /**
     * totalSubmit is the number of entries queued by the last READ_SUBMISSIONS result, and
     * currentSubmit counts the finished ones; the list is bound when they become equal, and
     * submitFinish sets both back to zero.
     */
    public static int totalSubmit = 0;
    public static int currentSubmit = 0;

    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * Flattened queue with one JSONObject per student submission, each carrying a copy of its
     * assignment's fields.
     */
    public JSONArray downloadList = new JSONArray();
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa");
    /**
     * -1 means no parent row is expanded; bindSubmission resets it because positions belong to the
     * adapter it replaces.
     */
    private int lastExpandedPosition = -1;

    private Button btnCollapse;
    public static TextView txtDownloading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.review_demo, container, false);
        rootReview = (RelativeLayout) rootView.findViewById(R.id.rootReview);
        root = this;
        callback = this;
        MainActivity.setStatusBarColor("#E0E0E0");


        // The null check must run before equalsIgnoreCase, so a missing token skips the logout
        // check instead of throwing.
        if (Utality.isNetworkAvailable() && !(PageWerkzApp.getToken() == null) && !PageWerkzApp.getToken().equalsIgnoreCase("")) {

            Utality.checkForLogout();
        }

        // initUI must come first: InitReview reads the static submission and progressBar views,
        // and catchEvents needs the buttons that initUI looks up.
        initUI();

        InitReview();

        catchEvents();

        return rootView;
    }


    private void catchEvents() {

        btnDownloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-reads the submission list from the server; the list stays hidden behind the
                // spinner until the READ_SUBMISSIONS result rebinds it.
                if (Utality.isNetworkAvailable()) {

                    submission.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    PageWerkzApp.readSubmissions(callback);

                } else {

                    showDialog(getActivity(), getString(R.string.str_network_error_text));

                }

            }
        });

        btnCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is collapsed while no parent has been expanded since the last bind.
                if (lastExpandedPosition != -1)
                    mAdapter.collapseParent(lastExpandedPosition);

            }
        });

    }

    /**
     * Rebuilds the list from the offline store and binds a new adapter. Any exception, such as
     * mAdapter still being null, is printed and swallowed, and the list is left in whatever state
     * it had reached.
     */
    public static void setAdapter() {

        try {

            mAdapter.clear();
            subList.clear();
            subList = PageWerkzApp.readSubmissionsOffline();
            // bindSubmission replaces mAdapter, so the notify on the next line reaches the new
            // adapter.
            root.bindSubmission(subList);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Online, the awaiting-students request answers in onSuccess with AWAITING. Offline, only the
     * error dialog is shown and the spinner stays visible over the hidden list.
     */
    public static void InitReview() {

        submission.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        if (Utality.isNetworkAvailable()) {
            PageWerkzApp.getAwaitingStudents(callback);
        } else {


            showDialog(root.getActivity(), PageWerkzApp.getAppContext().getString(R.string.str_network_error_text));

        }


    }

    /**
     * Clears both counters so the next batch counts from zero, puts back the label without counts,
     * and cancels the timer if one was started.
     */
    public void submitFinish() {

        totalSubmit = 0;
        currentSubmit = 0;
        txtDownloading.setText(getString(R.string.str_downloading));

        if (timer != null) {

            timer.cancel();
            timer = null;
        }
    }

    private void initUI() {

        submission = (RecyclerView) rootView.findViewById(R.id.submissionRecycler);
        submission.setLayoutManager(new LinearLayoutManager(root.getActivity()));

        progressBar = (MaterialProgressBar) rootView.findViewById(R.id.progressReview);
        btnDownloadAll = (Button) rootView.findViewById(R.id.btnDownloadAllSub);
        btnCollapse = (Button) rootView.findViewById(R.id.btnCollapse);
        btnCollapse.setTypeface(PageWerkzApp.roboMedium);



        txtDownloading = (TextView) rootView.findViewById(R.id.txtDownloading);
        txtDownloading.setTypeface(PageWerkzApp.roboLight);

        txtTitle = (TextView) rootView.findViewById(R.id.reviewTitle);
        // Drops the last four characters of the string resource, so a 14-character string shows
        // its first 10.
        txtTitle.setText(getString(R.string.str_reviewlite).substring(0, getString(R.string.str_reviewlite).length() - 4));
        txtTotalCount = (TextView) rootView.findViewById(R.id.totalCount);


    }


    public static void showDialog(Context context, String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyDialogTheme);

        builder.setMessage(msg);

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    @Override
    public void onStart(String message, CallBackSource from) {


    }

    @Override
    public void onSuccess(String result, CallBackSource from) {

        // Only the result "200" goes on to read submissions; any other result returns here and
        // leaves the spinner showing.
        if (from == CallBackSource.AWAITING) {

            if (result.equals("200")) {
                PageWerkzApp.readSubmissions(callback);
            } else {
                return;
            }


        } else if (from == CallBackSource.DOWNLOAD_SUBMISSION && isAdded()) {

            // Each finished download, whether fetched or skipped, adds one. The list is bound only
            // when the count reaches totalSubmit. A download that ends after the tab has gone is
            // left to the tab's next list, which counts again from zero.
            ++currentSubmit;

            // Example: with totalSubmit 3, the third finished download brings currentSubmit to 3
            // and the list is bound. After the first one, currentSubmit is 1 and the label reads
            // "(2 of 3)", the number of the next item.
            if (totalSubmit == currentSubmit) {

                submitFinish();

                progressBar.setVisibility(View.INVISIBLE);

                subList = PageWerkzApp.readSubmissionsOffline();
                txtDownloading.setVisibility(View.INVISIBLE);

                bindSubmission(subList);



            } else {

                txtDownloading.setText(String.format(getString(R.string.str_downloading) + "(%d of %d)", currentSubmit + 1, totalSubmit));
            }


        } else if (from == CallBackSource.READ_SUBMISSIONS) {


            // Skipped once the fragment is detached, since getString and the views need it to be
            // attached.
            if (isAdded()) {

                SpannableStringBuilder builder = new SpannableStringBuilder();
                String checkText = getString(R.string.str_check_and_download) + "\n";
                SpannableString checkSpannable = new SpannableString(checkText);
                checkSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, checkText.length(), 0);
                builder.append(checkSpannable);

                // The saved time has its am/pm uppercased, so "10:05:00 pm" becomes "10:05:00 PM".
                String lastCheckedText = getString(R.string.str_lastchecked) + " " + PageWerkzApp.getSubmissionSaveTime().replace("am", "AM").replace("pm", "PM");
                SpannableString lastCheckedSpannable = new SpannableString(lastCheckedText);
                lastCheckedSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#A4AAB3")), 0, lastCheckedText.length(), 0);
                builder.append(lastCheckedSpannable);

                btnDownloadAll.setText(builder, TextView.BufferType.SPANNABLE);

                try {

                    JSONArray jsonArray = new JSONArray(result);

                    // An empty result queues nothing, and the check after the loop binds the
                    // offline list directly.
                    if (jsonArray.length() <= 0) {

                        downloadList = new JSONArray();
                        txtDownloading.setText("No Submissions have been Submitted");

                        progressBar.setVisibility(View.INVISIBLE);

                    } else {

                        // Example: two assignments with 3 and 0 submissions give 3 queue entries.
                        // Assignments without submissions add nothing.
                        downloadList = new JSONArray();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            String idAssignment = jsonArray.getJSONObject(i).getString("idAssignment");
                            String idClass = jsonArray.getJSONObject(i).getString("idClass");
                            String className = jsonArray.getJSONObject(i).getString("classname");
                            String color = jsonArray.getJSONObject(i).getString("color");
                            String idActivity = jsonArray.getJSONObject(i).getString("idActivity");
                            String activityName = jsonArray.getJSONObject(i).getString("activityName");
                            String dueDate = jsonArray.getJSONObject(i).getString("dueDate");
                            String closeDate = jsonArray.getJSONObject(i).getString("closeDate");
                            String idBook = jsonArray.getJSONObject(i).getString("idBook");
                            String zip = jsonArray.getJSONObject(i).getString("zip");
                            String bookName = jsonArray.getJSONObject(i).getString("bookname");


                            // The "submissions" field holds a JSON array as text, so it is read as
                            // a string and parsed a second time.
                            JSONArray submissions = new JSONArray(jsonArray.getJSONObject(i).getString("submissions"));
                            Timber.e("WHOLE OBJ " + jsonArray.getJSONObject(i).toString());
                            Timber.i("ID ASSIGNMENT " + idAssignment, "CHILD COUNT " + submissions.length());
                            if (submissions.length() > 0) {

                                for (int j = 0; j < submissions.length(); j++) {

                                    JSONObject item = new JSONObject();
                                    // a malformed submission is skipped, the others are still queued
                                    try {
                                        item.put("idAssignment", idAssignment);
                                        item.put("idClass", idClass);
                                        item.put("classname", className);
                                        item.put("color", color);
                                        item.put("idActivity", idActivity);
                                        item.put("activityName", activityName);
                                        item.put("dueDate", dueDate);
                                        item.put("closeDate", closeDate);
                                        item.put("idBook", idBook);
                                        item.put("zip", zip);
                                        item.put("bookname", bookName);
                                        item.put("idUser", submissions.getJSONObject(j).getString("idUser"));
                                        item.put("studentname", submissions.getJSONObject(j).getString("studentname"));
                                        item.put("submittedDate", submissions.getJSONObject(j).getString("submittedDate"));
                                        item.put("idSubmission", submissions.getJSONObject(j).getString("idSubmission"));
                                        item.put("base", submissions.getJSONObject(j).getString("base"));
                                        item.put("score", submissions.getJSONObject(j).getString("score"));
                                        // The boolean is stored as the text "true" or "false",
                                        // which the check further down compares against.
                                        item.put("feedback", String.valueOf(submissions.getJSONObject(j).getBoolean("feedback")));
                                        item.put("url", submissions.getJSONObject(j).getString("url"));

                                        downloadList.put(item);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Counts only the entries that were queued, so malformed submissions
                        // skipped above do not hold back the finish check.
                        totalSubmit = downloadList.length();
                        Timber.e("CHECKKK SYNCCC" + PageWerkzApp.totalSync);

                        currentSubmit = 0;
                        // The label starts at "(1 of N)" before any download has finished.
                        txtDownloading.setText(String.format(getString(R.string.str_downloading) + "(%d of %d)", currentSubmit + 1, totalSubmit));

                    }

                    // Each entry is downloaded again when it is missing from the database (isDone
                    // 0) or its answers file is absent. Otherwise it counts as finished through a
                    // direct onSuccess call, so when every entry is already present the list is
                    // bound inside this loop.
                    for (int i = 0; i < downloadList.length(); i++) {

                        String idSubmission = downloadList.getJSONObject(i).getString("idSubmission");
                        String idActivity = downloadList.getJSONObject(i).getString("idActivity");
                        String base = downloadList.getJSONObject(i).getString("base");
                        String score = downloadList.getJSONObject(i).getString("score");
                        String feedback = downloadList.getJSONObject(i).getString("feedback");
                        String idAssignment = downloadList.getJSONObject(i).getString("idAssignment");
                        String closeDate = downloadList.getJSONObject(i).getString("closeDate");


                        // Answers file path: sync dir, then zip, user id, "Grading", student id,
                        // and finally "Answers_" plus the upper-cased activity id plus ".db".
                        File file = new File(PageWerkzApp.getSyncDir() + downloadList.getJSONObject(i).getString("zip") + File.separator + PageWerkzApp.getUserID() + File.separator + "Grading" + File.separator + downloadList.getJSONObject(i).getString("idUser") + File.separator + "Answers_" + idActivity.toUpperCase() + ".db");

                        int isDone = PageWerkzApp.isSubmitinDB(idSubmission, idActivity);

                        Timber.e("FILE " + file.getAbsolutePath());

                        Timber.e("idSubmission " + idSubmission, "IN DB " + isDone + file.exists());

                        Timber.e("FILE CHECK " + !file.exists() + "");

                        Timber.e("CHECK COND " + (isDone == 0 || !file.exists()));
                        if (isDone == 0 || !file.exists()) {


                            Timber.e("THIS IS NEWDOWNLOAD AGAIN");

                            PageWerkzApp.downloadSubmission(downloadList.getJSONObject(i), callback, i);


                        } else {

                            Timber.e("THIS IS ALREADYDOWNLOADED");
                            // The whole queue, not just this entry, is passed each time an entry
                            // is found already downloaded.
                            PageWerkzApp.updateDueDate(downloadList);
                            callback.onSuccess("", CallBackSource.DOWNLOAD_SUBMISSION);

                        }

                        // When the server reports feedback but the local record still has its
                        // feedback flag at "false", the local base and score are overwritten with
                        // the server's values.
                        if (feedback.equals("true")) {

                            if (isDone == 1 && PageWerkzApp.getFeedbackFlag(idSubmission, idActivity).equals("false")) {

                                Timber.i(idSubmission, base + "///" + score);
                                PageWerkzApp.updateBaseScore(idSubmission, base, score);
                                if (mAdapter != null) {

                                    mAdapter.notifyDataSetChanged();
                                }

                            }

                        }

                        // getString returns the text "null" for a JSON null, so only real close
                        // dates are stored.
                        if (!closeDate.equals("null")) {

                            PageWerkzApp.updateCloseDate(idAssignment, closeDate);
                        }

                    }

                    // With nothing queued no download callback will arrive, so the spinner is
                    // hidden and the offline list is bound here.
                    if (downloadList.length() == 0) {

                        progressBar.setVisibility(View.INVISIBLE);
                        txtDownloading.setVisibility(View.INVISIBLE);
                        subList.clear();
                        subList = PageWerkzApp.readSubmissionsOffline();
                        bindSubmission(subList);

                    }


            }catch(
            JSONException e)

            {
                e.printStackTrace();

            }

        }


    }

        // After a feedback upload the list is rebuilt from offline storage.
        if(from ==

    CallBackSource.UPLOAD_FEEDBACK)

    {

        ReviewFragment.setAdapter();

    }


}

@Override
    public void onProgress(long bytesWritten, long totalSize, String message, CallBackSource from) {

    }

    @Override
    public void onFailure(String error, CallBackSource from) {

    }

    @Override
    public void onScroll(CallBackSource from) {

    }

    @Override
    public void onScrollTop(CallBackSource from) {

    }

    @Override
    public void onScrollBottom(CallBackSource from) {

    }

    private void downloadError() {

        Toast.makeText(PageWerkzApp.getAppContext(), "SUBMIT DOWNLOAD UNSUCCESSFUL", Toast.LENGTH_LONG).show();
    }


    /**
     * Each bind creates a fresh adapter and resets the expanded position, so the Collapse button
     * cannot act on a row of the previous adapter.
     */
    private void bindSubmission(ArrayList<Review> reviewList) {

        submission.setVisibility(View.VISIBLE);


        mAdapter = new ReviewAdapter(root.getActivity(), reviewList);
        lastExpandedPosition = -1;
        mAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onParentExpanded(int position) {

                // Works like an accordion: expanding a different parent first collapses the one
                // expanded before, so at most one stays open.
                if (lastExpandedPosition != -1 && position != lastExpandedPosition) {
                    mAdapter.collapseParent(lastExpandedPosition);
                }

                lastExpandedPosition = position;

                Timber.i("Parent " + position, "Expanded");

            }

            @Override
            public void onParentCollapsed(int position) {

                Timber.i("Parent " + position, "Collapsed");
            }
        });

        submission.setAdapter(mAdapter);

        // The first label counts assignments (parents). The title counts submissions across all
        // parents, so 2 parents with 3 and 1 children give "ReviewLite(4)".
        txtTotalCount.setText(String.format(getString(R.string.str_active_assignment), reviewList.size()));

        int count = 0;
        for (int i = 0; i < reviewList.size(); i++) {
            count = count + reviewList.get(i).getChildList().size();
        }

        txtTitle.setText(String.format("ReviewLite(%s)", count));

    }


    /**
     * Shows a red, full-width snackbar pinned to the top. The cast requires the snackbar view's
     * layout params to be FrameLayout.LayoutParams.
     */
    public void showSnack(String msg) {


        final Snackbar snack = Snackbar.make(rootReview, msg, Snackbar.LENGTH_LONG);
        View view = snack.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        view.setBackgroundColor(Color.parseColor("#fe003c"));
        view.setLayoutParams(params);

        snack.show();


    }


}
