/*
 * Shows a selectable list of class names from a JSONArray, marking one row with a check icon and
 * blue text. While first-time mode is on, every row draws unselected in black; once setFirstTime
 * is called, the row whose index equals selected is highlighted and the others turn grey.
 * setSelected redraws the old and new rows. add and clear change the backing array without
 * notifying the adapter, so refreshing the list is left to the caller.
 */
package com.galnovel.pagewerkz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.pagewerkz.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ClassCellAdapter extends RecyclerView.Adapter<ClassCellAdapter.MyViewHolder> {
    private Context context;
    private JSONArray classes;
    private ClassCellAdapter adapter;
    /**
     * This starts at 0, so row 0 is highlighted once first-time mode is off unless setSelected
     * picked another row.
     */
    private int selected;
    private String Book = "";
    private String SelectedClass = "";
    private boolean isFirstTime = true;


    public ClassCellAdapter(Context ctx, JSONArray classes) {
        this.context = ctx;
        this.classes = classes;
        adapter = this;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView txtClassName;

        ImageView imgChecked;


        public MyViewHolder(View view) {
            super(view);

            txtClassName = view.findViewById(R.id.txtClassName);
            imgChecked = view.findViewById(R.id.iv_check_image);

        }

    }

    /**
     * Both the previous and new positions are notified, so the old row loses its check and the new
     * one gains it. When the two are equal, the same row is simply redrawn twice.
     */
    public void setSelected(int position) {

        int previous = selected;
        selected = position;
        notifyItemChanged(previous);
        notifyItemChanged(selected);
    }

    public void setFirstTime(boolean isFirst) {
        isFirstTime = false;
    }

    public void setBookID(String id) {
        Book = id;
    }


    @Override
    public int getItemCount() {
        return classes.length();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_class, parent, false);

        return new MyViewHolder(view);
    }

    /**
     * Replaces the backing array with a new empty one instead of emptying the existing array, so
     * any outside reference to the old array keeps its contents.
     */
    public void clear() {
        classes = null;
        classes = new JSONArray();
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        String Class = "";
        try {
            // Each element must be a JSONObject with a classname key; a missing key is caught and
            // leaves the recycled row's previous text.
            JSONObject myClass = (JSONObject) classes.get(position);
            Class = myClass.getString("classname");

            holder.txtClassName.setText(Class);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first-time branch ignores selected entirely, so no row shows the check until
        // setFirstTime has been called.
        if (isFirstTime) {
            holder.txtClassName.setTextColor(Color.parseColor("#" + "000000"));
            holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);

        } else {
            Timber.e("SELECTED " + selected + "POSITION" + position);
            if (selected == position) {
                holder.txtClassName.setTextColor(Color.parseColor("#" + "3878de"));
                holder.imgChecked.setBackgroundResource(R.drawable.ic_checked);
            } else {
                holder.txtClassName.setTextColor(Color.parseColor("#" + "393939"));
                holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);
            }
        }

    }

    /**
     * Add class at the end of JSONArray
     *
     * @param aClasses JSONObject class
     */
    public void add(JSONObject aClasses) {
        // JSONArray.put appends, so the new class takes the last position.
        classes.put(aClasses);
    }


}
