/*
 * Supplies spinner rows from a JSON array of users, each row showing an avatar image and a display
 * name. getCount follows the array length, and getView builds each row from the object at that
 * index, reading its "avatar" and "displayname" keys. The index stored through setSelectedItem is
 * compared with each row's position, so only the matching row gets a grey background. Call
 * setSelectedItem before the spinner redraws so the highlight follows the choice.
 */
package com.galnovel.pagewerkz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.utils.Utality;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomSpinnerAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's array, so later changes to that array show
     * up in the spinner.
     */
    JSONArray userList = new JSONArray();
    Context context;
    LayoutInflater inflter;
    /**
     * Side length, in pixels, passed to Glide's override. getView recomputes it on every call: 50
     * on tablets, 30 otherwise.
     */
    int avatarSize = 0;
    /**
     * Defaults to 0 as an int field, so the first row is highlighted until setSelectedItem is
     * called.
     */
    private int selected;

    public CustomSpinnerAdapter(Context applicationContext, JSONArray userList) {
        this.context = applicationContext;
        this.userList = userList;
        inflter = (LayoutInflater.from(applicationContext));
    }

    public void setSelectedItem(int itemSelected){
        selected = itemSelected;
    }

    @Override
    public int getCount() {
        return userList.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call instead of reusing the passed-in view, so a grey
        // background from an earlier selection never carries over to another row.
        view = inflter.inflate(R.layout.custom_spinner_items, null);
        ImageView icon = (ImageView) view.findViewById(R.id.imageView);
        TextView names = (TextView) view.findViewById(R.id.textView);
        names.setTypeface(PageWerkzApp.roboLight);
        if (PageWerkzApp.isTablet()){
            avatarSize = 50;
        }else {
            avatarSize = 30;
        }
        try {
            // With no network the avatar URL is not requested, and the bundled default profile
            // picture is shown instead.
            if (Utality.isNetworkAvailable()){
                Glide.with(context).load(userList.getJSONObject(i).getString("avatar")).override(avatarSize,avatarSize).fitCenter().placeholder(R.mipmap.ic_launcher).into(icon);
            }else {
                Glide.with(context).load(R.drawable.profile_default).override(avatarSize,avatarSize).fitCenter().placeholder(R.drawable.profile_default).into(icon);
            }
            // A missing "avatar" or "displayname" key throws into the catch. The row is then
            // returned with the name unset and the highlight check skipped.
            names.setText(PageWerkzApp.getFileNameWithoutAtSign(userList.getJSONObject(i).getString("displayname")));
            if (selected==i){
                view.setBackgroundColor(Color.parseColor("#EBEAEA"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
