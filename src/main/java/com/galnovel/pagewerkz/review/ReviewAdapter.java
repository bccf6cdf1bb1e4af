/*
 * Shows reviews as expandable rows with their students as child rows, and handles the network
 * replies triggered from those rows. Each bind hands the view holder this adapter as callback, so
 * requests the holders start come back to onSuccess tagged by source. A closed assignment is saved
 * and the fragment's adapter reset. An uploaded feedback leads to a submission-count request,
 * whose reply may prompt a download. A fetched book opens the detail screen. mReviewList mirrors
 * the list given to the parent adapter so that children can find their review by position.
 */
package com.galnovel.pagewerkz.review;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.fragment.ReviewFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReviewAdapter extends ExpandableRecyclerAdapter<Review, Student, ReviewViewHolder, StudentViewHolder> implements CallBackAPI {

    private List<Review> mReviewList;
    private LayoutInflater mInflater;
    private CallBackAPI callback;
    private Context mContext;
    private StudentViewHolder studentHolder;
    private ReviewViewHolder reviewHolder;
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa");

    public ReviewAdapter(Context context, List<Review> reviewList) {
        // Child data is passed to super as a nested List within each Parent object.
        super(reviewList);
        mReviewList = reviewList;
        mInflater = LayoutInflater.from(context);
        callback = this;
        mContext = context;
    }

    /**
     * Swaps in a new empty list for both mReviewList and the parent adapter, so they stay the same
     * list, as onBindChildViewHolder requires.
     */
    public void clear() {
        mReviewList = null;
        mReviewList = new ArrayList<>();
        setParentList(mReviewList, false);
    }

    @Override
    public ReviewViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        View reviewView = mInflater.inflate(R.layout.review_viewholder, parentViewGroup, false);

        return new ReviewViewHolder(reviewView);
    }

    @Override
    public StudentViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View studentView = mInflater.inflate(R.layout.studentview_holder, childViewGroup, false);
        return new StudentViewHolder(studentView);
    }


    @Override
    public void onBindParentViewHolder(ReviewViewHolder reviewViewHolder, int position, Review review) {
        reviewViewHolder.bind(review, callback, mContext);

    }


      @Override
    public void onBindChildViewHolder(StudentViewHolder studentViewHolder, int parentPosition, int childPosition, Student student) {
        // The parent is looked up in mReviewList by position, so this list must stay in the same
        // order as the list given to super.
        Review review = mReviewList.get(parentPosition);
          Timber.i("CHILD POSITION "+childPosition);
          Timber.i("idAssignment "+review.getIdAssignment(),review.getChildList().size() +" CHILD");
        // Passes the review's total child count alongside the child position.
        studentViewHolder.bind(review, student, callback, childPosition, mContext,review.getChildList().size());

    }

    @Override
    public void onStart(String url, CallBackSource source) {

    }

    @Override
    public void onSuccess(String response, CallBackSource source) {
        Timber.i("SOURCE " + source.toString());
        // Stores the close reply and has the fragment rebuild its adapter through a static call.
        if (source == CallBackSource.CLOSE_ASSIGNMENT) {
            PageWerkzApp.setAssignmentClose(response);
            ReviewFragment.setAdapter();
        } else if (source == CallBackSource.UPLOAD_FEEDBACK) {
            // A feedback upload is followed by a count request with this adapter as callback, so
            // its answer returns here as SUBMIT_COUNT.
            PageWerkzApp.readSubmissionsCount(response, callback);
        } else if (source == CallBackSource.SUBMIT_COUNT) {

            try {
                // The reply is "serverCount,key", and the first field is compared with
                // PageWerkzApp's local count for the second. For example, "5,..." against a local
                // 3 prompts the download dialog, while an equal or lower count shows nothing. A
                // missing comma or a non-numeric count is caught and ignored.
                String[] submissionParsed = response.split(",");

                int submssionCnt = Integer.parseInt(submissionParsed[0]);
                int localSubmissionsCnt = PageWerkzApp.getSubmissionCount(submissionParsed[1]);

                if (submssionCnt > localSubmissionsCnt) {
                    ReviewFragment.showDialog(mContext, "You need to do 'Check & download submissions'");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (source == CallBackSource.GET_BOOK_BY_ID) {
            // The shared progress dialog is dismissed before parsing, so it closes even when the
            // book JSON is invalid.
            PageWerkzApp.progressDialog.dismiss();
            try {
                JSONObject bookJson = new JSONObject(response);
                // All extras are strings, and bookContents comes from the shared
                // PageWerkzApp.contentObj rather than from this reply.
                Intent detailIntent=new Intent(mContext, MyDetailActivity.class);
                detailIntent.putExtra("BOOK JSON OBJECT", bookJson.toString());
                detailIntent.putExtra("position", "0");
                detailIntent.putExtra("reviewDownload", "true");
                detailIntent.putExtra("bookContents", PageWerkzApp.contentObj.toString());
                // Needed because mContext may not be an Activity, and Android refuses to start an
                // activity from a non-Activity context without a new task.
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(detailIntent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Failures from any source are ignored here, so this adapter shows the user no message for
     * them.
     */
    @Override
    public void onFailure(String error, CallBackSource source) {

    }

    @Override
    public void onProgress(long progress, long maxVal, String message, CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }


}
