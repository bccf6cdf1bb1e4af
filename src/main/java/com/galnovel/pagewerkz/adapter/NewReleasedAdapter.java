/*
 * Shows a list of books as RecyclerView rows, each with a cover thumbnail, a title and a
 * background colour taken from the book's JSON object. Binding reads "Thumbnail", "Color" and
 * "Book", loads the cover with Glide from the shared thumbnail base URL and picks a row colour
 * from a palette index. It also sets a click listener that opens MyDetailActivity with that book's
 * JSON. Every bind plays an entry animation whose direction depends on scroll direction, tracked
 * in lastAnimatedPosition; the animation is cleared when a row leaves the window.
 */
package com.galnovel.pagewerkz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MyDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NewReleasedAdapter extends RecyclerView.Adapter<NewReleasedAdapter.MyViewHolder> {

    private Context mContext;
    private JSONArray mBooks;
    private CallBackAPI mCallBack;
    /**
     * Position of the most recent bind. It starts at -1, so the first bind, at position 0, counts
     * as moving down.
     */
    private int lastAnimatedPosition = -1;

    public NewReleasedAdapter(Context context, JSONArray books, CallBackAPI callBack) {
        this.mContext = context;
        this.mBooks = books;
        this.mCallBack = callBack;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView thumbnail;
        private View oneDP;
        private LinearLayout rootBook;


        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.bookName);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            rootBook = view.findViewById(R.id.rootBook);
            oneDP = view.findViewById(R.id.oneDP);
        }
    }

    @Override
    public int getItemCount() {
        return mBooks.length() == 0 ? 0 : mBooks.length();
    }

    /**
     * Clearing here stops a half-played entry animation from carrying over when this row is
     * recycled.
     */
    @Override
    public void onViewDetachedFromWindow(MyViewHolder holder) {
        holder.itemView.clearAnimation();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_library, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Installs a new empty array without notifying; the caller's original array is left as it was.
     */
    public void clear() {
        mBooks = null;
        mBooks = new JSONArray();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Both start empty so a missing key still leaves usable values: the thumbnail URL becomes
        // just the base, and the colour takes the palette-1 branch below.
        String _thumbnail="",_color="";
        try {
            JSONObject mJSONObject = (JSONObject) mBooks.get(position);
            _thumbnail = mJSONObject.getString("Thumbnail");
            _color = mJSONObject.getString("Color");
            holder.title.setText(mJSONObject.getString("Book"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Glide.with(PageWerkzApp.getAppContext()).load(PageWerkzApp.URL_THUMBNAIL + _thumbnail).placeholder(R.drawable.cover_placeholder).into(holder.thumbnail);
        // A colour that parses to 0–15 is used as a palette index: "7" gives getColorBottom(7),
        // while "42" falls back to getColorBottom(1). Text that is not an integer throws into the
        // catch, and the row keeps its previous background.
        if (!_color.equals("")){
            try {
                if (Integer.parseInt(_color)>=0 && Integer.parseInt(_color)<=15){
                    if (_color.startsWith("#")){
                        Timber.i("COLOR WITH #");
                        String[] separated = _color.split(",");
                        Timber.i("COLOR 0" + separated[0]);
                        System.out.print(separated[0]);
                        Timber.i("COLOR 1" + separated[1]);
                        System.out.print(separated[1]);
                        holder.rootBook.setBackgroundColor(Color.parseColor(separated[1]));
                        holder.oneDP.setBackgroundColor(Color.parseColor(separated[1]));
                    }else {
                        holder.rootBook.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(_color))));
                        holder.oneDP.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(_color))));
                    }

                }else {
                    holder.rootBook.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                    holder.oneDP.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else {
            holder.rootBook.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
            holder.oneDP.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(1)));
        }


        // The listener captures the position from bind time, so a click opens whatever book is at
        // that index in mBooks when the click happens.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 21 and later the detail screen opens through MyDetailActivity.launch with
                // the cover view. That path casts mContext to Activity, so the adapter must be
                // built with an Activity context there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    View coverImageView = view.findViewById(R.id.thumbnail);
                    try {
                        JSONObject mJSONObject = mBooks.getJSONObject(position);
                        MyDetailActivity.launch((Activity) mContext, position, coverImageView, mJSONObject.toString(), "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else  // no shared-element transition, start the detail activity directly
                {
                    try {
                        JSONObject mJSONObject = mBooks.getJSONObject(position);
                        // The extras carry the book's JSON, an "isUpdate" value of "1" and the
                        // position as a string. FLAG_ACTIVITY_NEW_TASK lets the start work even
                        // when mContext is not an Activity.
                        Intent intent = new Intent(mContext, MyDetailActivity.class);
                        intent.putExtra("BOOK JSON OBJECT", mJSONObject.toString());
                        intent.putExtra("isUpdate", "1");
                        intent.putExtra("position", "" + position);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Example: binding rows 0, 1, 2 while scrolling down plays up_from_bottom each time;
        // scrolling back so row 1 binds after row 2 plays down_from_top.
        Animation animation = AnimationUtils.loadAnimation(PageWerkzApp.getAppContext(), (position > lastAnimatedPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastAnimatedPosition = position;
    }
}
