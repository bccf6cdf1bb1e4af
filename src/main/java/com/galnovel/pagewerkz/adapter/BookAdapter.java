/*
 * Binds a JSONArray of book records to grid cards. Each card shows the record's title and a cover
 * loaded with Glide, from the app data directory when the file exists there or otherwise from the
 * thumbnail URL. The card also has a title strip tinted from the record's Color field and a
 * new-addition badge driven by isUpdate. Tapping the cover opens MyDetailActivity. Tapping the
 * title opens BookActivity when the book's extracted folder already exists under the contents
 * directory, and otherwise falls back to MyDetailActivity with the same extras as the cover tap.
 */
package com.galnovel.pagewerkz.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.ItemViewHolder> {

    private String className = "";
    private Context mContext;
    /**
     * Each element is a JSONObject read for Thumbnail, Color, Book and isUpdate when bound, and
     * for Url when its title is tapped; the array is re-read on every bind and click rather than
     * copied.
     */
    private JSONArray mBooks;
    private String classID;

    public BookAdapter(Context context, JSONArray books) {
        mBooks = books;
        mContext = context;
        Timber.d("amm: book list in adapter %s #", new Gson().toJson(mBooks));
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassID() {
        return classID;
    }

    public void setClassID(String classID) {
        this.classID = classID;
    }

    @Override
    public int getItemCount() {
        return mBooks.length();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        // The fields are read in order inside one try, so a missing key leaves that field and
        // every later field empty. An empty color falls through to palette index 1 below, and an
        // empty isUpdate hides the badge.
        String bookTitle = "";
        String isUpdate = "";
        JSONObject jsonObject = null;
        String color = "";
        String bookThumbnail = "";
        try {
            jsonObject = mBooks.getJSONObject(position);
            bookThumbnail = jsonObject.getString("Thumbnail");
            color = jsonObject.getString("Color");
            bookTitle = jsonObject.getString("Book");
            isUpdate = jsonObject.getString("isUpdate");

            holder.tvBookTitle.setText(bookTitle);

            ViewGroup.LayoutParams layoutParams = holder.bookView.getLayoutParams();
            // The card height is the column width (device width divided by the column count)
            // scaled by ITEM_RATIO, less 30 pixels. For example, a width of 1080, 3 columns and a
            // ratio of 1.5 give 1080 / 3 * 1.5 - 30 = 510.
            layoutParams.height = (int) (Utality.getDeviceWidth() / Utality.getBookColumnCount(mContext) * Utality.ITEM_RATIO) - 30;

            Timber.d("amm: book title is %s #", bookTitle);

            // The same Thumbnail value is appended both to the data directory and to
            // URL_THUMBNAIL, so the local file, when present, takes priority over the network
            // copy.
            if (new File(PageWerkzApp.getDataDirectory() + bookThumbnail).exists()) {
                Glide.with(mContext)
                        .load(new File(PageWerkzApp.getDataDirectory() + bookThumbnail))
                        .placeholder(R.drawable.cover_placeholder)
                        .into(holder.imgBookCover);
            } else {
                Glide.with(mContext)
                        .load(PageWerkzApp.URL_THUMBNAIL + bookThumbnail)
                        .placeholder(R.drawable.cover_placeholder)
                        .into(holder.imgBookCover);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Color is parsed as a palette index: values 0 to 15 map through
        // PageWerkzApp.getColorBottom, and any other number uses index 1. For example, "7" picks
        // entry 7 and "20" picks entry 1. A non-numeric value throws NumberFormatException, is
        // caught, and leaves the strip with the background it already had.
        if (!color.equals("")) {
            try {
                int index = Integer.parseInt(color);
                if ((index >= 0 && index <= 15)) {
                    if (color.startsWith("#")) {
                        Timber.i("COLOR WITH #");
                        String lstColor[] = color.split(",");
                        Timber.i("COLOR 0 %s", lstColor[0]);
                        Timber.i("COLOR 1 %s", lstColor[1]);
                        holder.tvBookTitle.setBackgroundColor(Color.parseColor(lstColor[1]));
                    } else {
                        holder.tvBookTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                    }
                } else {
                    holder.tvBookTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.tvBookTitle.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
        }

        // The listener captures the bind-time position and re-reads that row on tap. The extras
        // are all strings: the full record as JSON, its isUpdate flag, localBook fixed at "1", and
        // the position as text. FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored
        // context is not an Activity.
        holder.imgBookCover.setOnClickListener(view -> {
            try {
                JSONObject jsonObjectDetail = null;
                jsonObjectDetail = mBooks.getJSONObject(position);
                Intent intent = new Intent(mContext, MyDetailActivity.class);
                intent.putExtra("BOOK JSON OBJECT", jsonObjectDetail.toString());
                intent.putExtra("isUpdate", jsonObjectDetail.getString("isUpdate"));
                intent.putExtra("localBook", "1");
                intent.putExtra("position", position + "");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        holder.tvBookTitle.setOnClickListener(view -> {
            Intent bookActivity = new Intent(mContext, BookActivity.class);
            try {
                JSONObject json = mBooks.getJSONObject(position);
                Timber.e("Checking URL" + json.getString("Url") + "***");
                // The extract folder is the contents directory plus the Url file name with its
                // extension stripped; whether that folder exists decides if the reader opens
                // directly or the detail screen is shown instead.
                String BOOK_LOC_DIR = PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(json.getString("Url")); // get book extract path
                Timber.e("BOOK LOC DIR" + BOOK_LOC_DIR);

                File bookFolder = new File(BOOK_LOC_DIR);
                Timber.e("CHECK FOLDER" + bookFolder.exists());

                Timber.e("IS UPDATE" + mBooks.getJSONObject(position).getString("isUpdate"));


                if (bookFolder.exists()) {

                    bookActivity.putExtra("book", json.toString());
                    Timber.e("CHECK BOOK OBJ" + json.toString());
                    bookActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(bookActivity);
                } else {
                    // This mirrors the cover-tap handler, so a book that is not yet extracted
                    // leads to the same detail screen with identical extras.
                    try {
                        JSONObject jsonObjectDetail = null;
                        jsonObjectDetail = mBooks.getJSONObject(position);
                        Intent intent = new Intent(mContext, MyDetailActivity.class);
                        intent.putExtra("BOOK JSON OBJECT", jsonObjectDetail.toString());
                        intent.putExtra("isUpdate", jsonObjectDetail.getString("isUpdate"));
                        intent.putExtra("localBook", "1");
                        intent.putExtra("position", position + "");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            } catch (Exception e) {
                // Any failure here, such as a missing Url key, only sets an extra on an intent
                // that is never started, so no screen opens from this tap.
                bookActivity.putExtra("book", "");
            }
        });
        // The comparison ignores case and only "1" shows the badge. INVISIBLE rather than GONE
        // keeps the badge's space, so card layouts stay aligned.
        if (isUpdate.equalsIgnoreCase("1")) {
            holder.txtNewAddition.setVisibility(View.VISIBLE);
        } else {
            holder.txtNewAddition.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_book_item, parent, false);
        return new ItemViewHolder(view);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvBookTitle;
        private final ImageView imgBookCover;

        TextView txtNewAddition;
        CardView bookView;

        ItemViewHolder(View itemView) {
            super(itemView);
            tvBookTitle = (TextView) itemView.findViewById(R.id.item_label);
            imgBookCover = (ImageView) itemView.findViewById(R.id.bookThumbnail);
            txtNewAddition = (TextView) itemView.findViewById(R.id.txtNewAddition);
            bookView = itemView.findViewById(R.id.bookView);
        }
    }
}
