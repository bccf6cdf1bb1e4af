/*
 * Lists class sections; each row is a header with the class name and book count above a nested
 * grid that BookAdapter fills with that class's books. The books come per row from
 * PageWerkzApp.getBooksByClassID as a JSON string that is parsed here. A class with no books hides
 * its header. Each nested grid takes its span count from Utality.getBookColumnCount when its
 * holder is built, and re-applies it on every layout pass.
 */
package com.galnovel.pagewerkz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.model.ItemOffsetDecoration;
import com.galnovel.pagewerkz.utils.Utality;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Simple Section Adapter Section which contains items
 */

public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.HeaderViewHolder> {
    /**
     * Each element must carry ClassName and idClass strings; a missing key is caught in
     * onBindViewHolder and leaves the recycled row's previous text.
     */
    private JSONArray mBookList;
    private Context mContext;
    /**
     * mTitle and classID are shared by all rows and are overwritten on every bind; a click handler
     * keeps its own row's title.
     */
    String mTitle;
    String classID;
    GridLayoutManager glm;


    public ClassAdapter(Context context, JSONArray clsBookList) {
        mContext = context;
        mBookList = clsBookList;
    }

    @Override
    public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_book_header, parent, false);
        return new HeaderViewHolder(view);
    }


    @Override
    public void onBindViewHolder(HeaderViewHolder holder, int position) {

        try {
            // Both the title and the class id are read from the same row before the lookups below
            // use classID.
            mTitle = mBookList.getJSONObject(position).getString("ClassName");
            classID = mBookList.getJSONObject(position).getString("idClass");
            // The name zzzz is shown as Catalog, and every other name is shown upper-cased.
            if (mTitle.equals("zzzz")) {
                holder.tvTitle.setText("Catalog");
            } else {
                holder.tvTitle.setText(mTitle.toUpperCase());
            }
            // The book list is fetched and parsed here for the count and again below for the
            // nested adapter, so each bind calls getBooksByClassID twice.
            JSONArray bookArr = new JSONArray(PageWerkzApp.getBooksByClassID(classID));
            holder.txtBookCount.setText(String.valueOf(bookArr.length()));
            // Zero books hides the header and any other count shows it again; the explicit VISIBLE
            // branch matters because holders are recycled between classes.
            if (String.valueOf(bookArr.length()).equals("0")) {
                holder.classHeader.setVisibility(View.GONE);
            } else {
                holder.classHeader.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String title = mTitle;
        holder.txtBookCount.setOnClickListener(view -> {
            Toast.makeText(mContext, String.format("Clicked on more button from the header of Section %s", title), Toast.LENGTH_SHORT).show();
        });
        try {
            // A fresh BookAdapter is built on each bind for the classID just read, so the nested
            // grid always matches the current row.
            holder.bookRecycler.setAdapter(new BookAdapter(mContext, new JSONArray(PageWerkzApp.getBooksByClassID(classID))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return mBookList.length();
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final TextView txtBookCount;
        private final RecyclerView bookRecycler;
        private final LinearLayout classHeader;

        HeaderViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.txtClassTitle);
            txtBookCount = v.findViewById(R.id.txtBookCount);
            bookRecycler = v.findViewById(R.id.bookRecycler);
            classHeader = v.findViewById(R.id.classHeader);
            // glm is a shared field that each new holder reassigns; each grid still keeps its own
            // manager because that instance is handed to setLayoutManager right away.
            glm = new GridLayoutManager(mContext, Utality.getBookColumnCount(mContext));
            bookRecycler.setNestedScrollingEnabled(false);
            bookRecycler.setLayoutManager(glm);

            ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(mContext, R.dimen.item_offset);
            bookRecycler.removeItemDecoration(itemDecoration);
            bookRecycler.addItemDecoration(itemDecoration);

            // This runs on every global layout of the nested grid and resets the span count to the
            // current column count, keeping the column count used for the span and for the card
            // height in BookAdapter the same.
            bookRecycler.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                int columns = Utality.getBookColumnCount(mContext);

                if (bookRecycler.getLayoutManager() != null) {
                    ((GridLayoutManager) bookRecycler.getLayoutManager()).setSpanCount(columns);
                }
            });

        }
    }
}
