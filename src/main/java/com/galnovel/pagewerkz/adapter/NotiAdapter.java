/*
 * Renders a list of notifications. Each JSON object's "type" picks which of four sections inside a
 * single row_noti row is visible. onBindViewHolder reads the type and passes the object and holder
 * to a show method. The assignment, others and feedbackReturn methods each make their own section
 * visible, hide the other three and fill it from top-level fields, plus a nested "details" object
 * for assignment and feedback. Because every holder contains all four sections, each show method
 * must set all four visibilities. A "submit" type reaches a method that sets nothing, and an
 * unknown type matches no case, so such rows keep whatever a recycled holder last showed.
 */
package com.galnovel.pagewerkz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NotiAdapter extends RecyclerView.Adapter<NotiAdapter.MyViewHolder> {

    private JSONArray notiList;
    private final LayoutInflater inflater;
    private Context mContext;
    private CallBackAPI mCallBack;

    public NotiAdapter(Context context, JSONArray notiList, CallBackAPI callBack) {
        inflater = LayoutInflater.from(context);
        this.notiList = notiList;
        this.mContext = context;
        this.mCallBack = callBack;
    }

    @Override
    public int getItemCount() {
        return notiList.length();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        try {
            // A missing "type" key throws into the catch, and the row is left unbound.
            JSONObject object = (JSONObject) notiList.get(position);
            String type = object.getString("type");
            switch (type) {
                case "assignment":
                    showAssignNoti(object, holder);
                    break;
                case "submit":
                    showSubmitNoti(object, holder);
                    break;
                case "others":
                    showOthersNoti(object, holder);
                    break;
                case "feedbackReturn":
                    showFeedbackNoti(object, holder);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The section is made visible before the fields are read, so it shows even if reading fails.
     * All keys, including unused ones such as "_id", "idUser" and "dueDate", are read first, so a
     * single missing key skips every text and image update below. Example: a score of 8 and a
     * baseScore of 10 give "8 / 10 You have unlocked achievement".
     */
    private void showFeedbackNoti(JSONObject object, MyViewHolder holder) {
        holder.feedbackLayout.setVisibility(View.VISIBLE);
        holder.submitLayout.setVisibility(View.GONE);
        holder.warningLayout.setVisibility(View.GONE);
        holder.assignLayout.setVisibility(View.GONE);
        try {
            String notificationId = object.getString("_id");
            String _message = object.getString("message");
            String _date = object.getString("date");
            String idUser = object.getString("idUser");
            String idOrganization = object.getString("idOrganization");
            JSONObject _details = object.getJSONObject("details");
            String bookName = _details.getString("book");
            String idBook = _details.getString("idBook");
            String bookCover = _details.getString("bookCover");
            String activityId = _details.getString("activityId");
            String activityName = _details.getString("activity");
            String fromUser = _details.getString("displayName");
            String dueDate = _details.getString("dueDate");
            String grade = _details.getString("score");
            String totalGrade = _details.getString("baseScore");

            holder.txtFeedbackDate.setText(_date);
            Glide.with(PageWerkzApp.getAppContext()).load(PageWerkzApp.URL_THUMBNAIL + bookCover).placeholder(R.drawable.cover_placeholder).into(holder.feedbackCover);
            holder.txtGradeFrom.setText("Teacher " + fromUser + " has graded activity:");
            holder.feedbackActivityName.setText(activityName);
            holder.feedBackBookName.setText(bookName);
            holder.feedbackGrade.setText(grade + " / " + totalGrade + " You have unlocked achievement");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "date" and "message" are displayed, but "_id", "idUser" and "idOrganization" must also
     * be present or the whole fill is skipped.
     */
    private void showOthersNoti(JSONObject object, MyViewHolder holder) {
        holder.warningLayout.setVisibility(View.VISIBLE);
        holder.submitLayout.setVisibility(View.GONE);
        holder.assignLayout.setVisibility(View.GONE);
        holder.feedbackLayout.setVisibility(View.GONE);
        try {
            String notificationId = object.getString("_id");
            String _message = object.getString("message");
            String _date = object.getString("date");
            String idUser = object.getString("idUser");
            String idOrganization = object.getString("idOrganization");
            holder.txtWarningDate.setText(_date);
            holder.warningMsg.setText(_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves visibilities and text untouched, so the holder keeps its previous section and
     * content.
     */
    private void showSubmitNoti(JSONObject object, MyViewHolder holder) {
    }

    /**
     * Every top-level key and every "details" key must be present; a single missing key jumps to
     * the catch before any view is filled. The due date and message are shown as the raw strings
     * from the JSON.
     */
    private void showAssignNoti(JSONObject object, MyViewHolder holder) {
        holder.assignLayout.setVisibility(View.VISIBLE);
        holder.submitLayout.setVisibility(View.GONE);
        holder.warningLayout.setVisibility(View.GONE);
        holder.feedbackLayout.setVisibility(View.GONE);
        try {
            String notificationId = object.getString("_id");
            String _message = object.getString("message");
            String _date = object.getString("date");
            String idUser = object.getString("idUser");
            String idOrganization = object.getString("idOrganization");
            JSONObject _details = object.getJSONObject("details");
            String bookName = _details.getString("book");
            String idBook = _details.getString("idBook");
            String bookCover = _details.getString("bookCover");
            String activityId = _details.getString("activityId");
            String activityName = _details.getString("activity");
            String fromUser = _details.getString("displayName");
            String dueDate = _details.getString("dueDate");

            holder.txtAssignDate.setText(_date);
            Glide.with(PageWerkzApp.getAppContext()).load(PageWerkzApp.URL_THUMBNAIL + bookCover).placeholder(R.drawable.cover_placeholder).into(holder.imgCover);
            holder.txtFrom.setText("Teacher " + fromUser + " has assigned activity:");
            holder.activtyName.setText(activityName);
            holder.bookName.setText(bookName);
            holder.dueDate.setText(dueDate);
            holder.message.setText(_message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated with all four sections; the show methods then choose which one is
        // visible.
        View _view = inflater.inflate(R.layout.row_noti, parent, false);
        return new MyViewHolder(_view);
    }

    /**
     * Looks up the views of every section once per holder, so binding only toggles visibility and
     * sets content.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout assignLayout, submitLayout, warningLayout, feedbackLayout;
        TextView txtAssignDate;
        ImageView imgCover;
        TextView txtFrom, activtyName, bookName, dueDate, message;
        TextView txtSubmitDate, submitSuccess, txtSubmitBook;
        TextView txtWarningDate, warningMsg;
        TextView txtFeedbackDate;
        ImageView feedbackCover;
        TextView txtGradeFrom, feedBackBookName, feedbackActivityName, feedbackGrade;
        Button btnGoBook;

        public MyViewHolder(View _view) {
            super(_view);
            assignLayout = (RelativeLayout) _view.findViewById(R.id.assignLayout);
            submitLayout = (RelativeLayout) _view.findViewById(R.id.submitLayout);
            warningLayout = (RelativeLayout) _view.findViewById(R.id.warningLayout);
            feedbackLayout = (RelativeLayout) _view.findViewById(R.id.feedbackLayout);
            txtAssignDate = (TextView) _view.findViewById(R.id.txtDateTime);

            imgCover = (ImageView) _view.findViewById(R.id.imgCover);

            txtFrom = (TextView) _view.findViewById(R.id.txtFrom);

            activtyName = (TextView) _view.findViewById(R.id.txtAssignActivityName);

            bookName = (TextView) _view.findViewById(R.id.txtAssignBookName);

            dueDate = (TextView) _view.findViewById(R.id.txtDueDate);

            message = (TextView) _view.findViewById(R.id.txtMessage);

            txtSubmitDate = (TextView) _view.findViewById(R.id.txtSubmitDate);

            submitSuccess = (TextView) _view.findViewById(R.id.txtSubmitText);

            txtSubmitBook = (TextView) _view.findViewById(R.id.txtSubmitBook);

            txtWarningDate = (TextView) _view.findViewById(R.id.txtWarningDate);

            warningMsg = (TextView) _view.findViewById(R.id.txtWarningMsg);

            txtFeedbackDate = (TextView) _view.findViewById(R.id.txtFeedbackDate);

            feedbackCover = (ImageView) _view.findViewById(R.id.feedbackCover);

            txtGradeFrom = (TextView) _view.findViewById(R.id.txtFeedBackFrom);

            feedBackBookName = (TextView) _view.findViewById(R.id.txtFeedBackBookName);

            feedbackActivityName = (TextView) _view.findViewById(R.id.txtFeedbackActivityName);

            feedbackGrade = (TextView) _view.findViewById(R.id.txtGraded);
            btnGoBook = (Button) _view.findViewById(R.id.btnGoAssignment);
        }
    }

    /**
     * Installs a new empty array without notifying the RecyclerView, then logs it.
     */
    public void clear() {
        notiList = null;
        notiList = new JSONArray();
        Timber.e("LOCAL BOOK CLEAR" + notiList);
    }


}
