/*
 * Lists users as rows of avatar and display name taken from a JSON array, and every row opens the
 * same book for the tapped user. The book arrives as a JSON string through the constructor and the
 * section id through setClassID; both are read only when a row is clicked. A click starts
 * BookActivity only when the book's content folder exists and PageWerkzApp.isBookinDB finds its
 * idBook; otherwise nothing opens.
 */
package com.galnovel.pagewerkz.livebook.livebookfragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder>
{

    private Context mContext;
    private JSONArray mUserList;
    /**
     * The book JSON as a string, parsed again on every click.
     */
    String bookObj = "";
    /**
     * Stays empty until setClassID is called; it is passed on as LiveBookClassID.
     */
    String classID = "";


    public UserAdapter(@NonNull Context context, @NonNull JSONArray userArray, String bookObject)
    {
        if (context == null)
        {
            throw new NullPointerException("context can not be NULL");
        }
        if (userArray == null)
        {
            throw new NullPointerException("data list can not be NULL");
        }
        mContext = context ;
        mUserList = userArray ;
        bookObj = bookObject;
    }

    @Override
    public UserAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(UserAdapter.ViewHolder holder, int position)
    {
        // set the data in items
        try {
            // Each element needs "displayname" and "avatar". A missing key stops the binding after
            // whatever was already set, and the avatar value is loaded by Glide as a complete URL.
            JSONObject jsonObj = mUserList.getJSONObject(position);
            String name = jsonObj.getString("displayname");
            holder.txtAvatarName.setText(name);
            String url = jsonObj.getString("avatar");
            Glide.with(mContext).load(url).into(holder.userImg);
        } catch(JSONException je){
            je.printStackTrace();
        }

        // implement setOnClickListener event on item view.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //show Book directly here through comparison of some Id

                Timber.d("BOOK "+bookObj);
               Intent intent = new Intent(mContext, BookActivity.class);
                try
                {
                    JSONObject jsonObj = new JSONObject(bookObj);
                    Timber.d("BOOK "+jsonObj.toString());
                    String str_book_dir = PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(jsonObj.getString("Url"));
                    File folder = new File(str_book_dir);
                    Timber.d("BOOK EXIST "+folder.exists());

                    // Two checks must both pass before the book opens: a folder must exist under
                    // the contents directory, named after the "Url" file name without its
                    // extension, and the database must contain the book's "idBook".
                    if (folder.exists() && PageWerkzApp.isBookinDB(jsonObj.getString("idBook")))
                    {
                        intent.putExtra("book", jsonObj.toString());
                        intent.putExtra("isLiveBook","true");
                        // getAdapterPosition is read at click time, so it gives the row's current
                        // position. The same index selects the "id" and "username" sent along with
                        // the whole user array.
                        intent.putExtra("userPosition", holder.getAdapterPosition());
                        intent.putExtra("userArray", mUserList.toString());
                        intent.putExtra("idUser", mUserList.getJSONObject(holder.getAdapterPosition()).getString("id"));
                        intent.putExtra("LVUserName", mUserList.getJSONObject(holder.getAdapterPosition()).getString("username"));
                        intent.putExtra("LiveBookClassID",getClassID());
                        Timber.e("CHECK BOOK OBJ" + jsonObj.toString());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }

                }
                catch (Exception e)
                {
                    // Any exception, such as unparsable book JSON or a missing user key, ends the
                    // click without starting an activity.
                    intent.putExtra("book", "");
                }

            }
        });
    }


    @Override
    public int getItemCount() {
        // One row per array element.
        return mUserList.length();
    }

    // nested class to hold a reference to each item of RecyclerView
    public static class ViewHolder extends RecyclerView.ViewHolder
    {

        ImageView userImg ;
        TextView txtAvatarName;

        public ViewHolder(View itemView)
        {
            super(itemView);

            userImg = (ImageView) itemView.findViewById(R.id.list_avatar);
            txtAvatarName = (TextView)itemView.findViewById(R.id.txtAvatarName);
        }
    }

    /**
     * Call this before rows are clicked; otherwise the empty default is sent as the class id.
     */
    public void setClassID(String classID){
        this.classID = classID;
    }
    public String getClassID(){
        return classID;
    }
}
