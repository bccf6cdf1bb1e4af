/*
 * Binds a JSON array of organisations to rows and keeps one shared selected index. A tap stores
 * the row's position, redraws every row so only that one shows the checked image, and then reports
 * the position to the listener, if one is set.
 */
package com.galnovel.pagewerkz.adapter;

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

/**
 * Organisations of a login reply, one row each with its name; the tapped row is checked and its
 * position handed to the listener.
 */
public class OrganizationRVAdapter extends RecyclerView.Adapter<OrganizationRVAdapter.MyViewHolder> {

    private JSONArray organizations;
    /**
     * A value of -1 matches no position, so no row is checked until the first tap.
     */
    private int selected = -1;
    private OnImageClickListener onImageClickListener;

    public interface OnImageClickListener {
        void onClick(int position);
    }

    public OrganizationRVAdapter(JSONArray organizations) {
        this.organizations = organizations;
    }

    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView txtOrganizationName;
        ImageView imgChecked;

        public MyViewHolder(View view) {
            super(view);
            txtOrganizationName = view.findViewById(R.id.txtOrganizationName);
            imgChecked = view.findViewById(R.id.iv_check_image);
        }
    }

    @Override
    public int getItemCount() {
        // The count is the length of the array the constructor stored. Changes to that array show
        // only after a notify.
        return organizations.length();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_organization, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        try {
            // If a row's object lacks OrganizationName, the catch only logs it. The recycled view
            // then keeps whatever name it showed before.
            holder.txtOrganizationName.setText(organizations.getJSONObject(position).getString("OrganizationName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The image is set on every bind, so a recycled view does not keep another row's check
        // mark.
        holder.imgChecked.setBackgroundResource(position == selected ? R.drawable.ic_checked : R.drawable.ic_oval);

        holder.itemView.setOnClickListener(view -> {
            // The position is read when the tap happens rather than taken from the bind. The
            // listener outlives the bind, and rows can move in between.
            selected = holder.getAdapterPosition();
            // A full refresh is needed so the row that was checked before redraws as an oval.
            notifyDataSetChanged();
            if (onImageClickListener != null) {
                onImageClickListener.onClick(selected);
            }
        });
    }
}
