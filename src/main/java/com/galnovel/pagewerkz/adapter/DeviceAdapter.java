/*
 * Lists the devices a user has signed in from, one RecyclerView row per JSON object with "name",
 * "firstLoginDate" and "os". Each row shows an icon chosen from the os string, a serial number
 * counted from 1 and shown only on tablets, the device name, and the first login date reformatted
 * for display. Selection is a single index. While isFirstTime is true every row is drawn
 * unselected; once setFirstTime has been called, the row at the selected index is drawn blue with
 * a check mark. add and clear change the array without notifying, so the caller must notify the
 * adapter before the list redraws.
 */
package com.galnovel.pagewerkz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> {

    private JSONArray devices;
    private boolean isFirstTime = true;
    /**
     * Reads year-month-day, a literal T, then 24-hour time down to seconds.
     * DateFormat.parse(String) stops there and ignores any trailing text, such as fractions or a
     * zone suffix.
     */
    SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * outFormat gives a short day-month-year date for phones; fullFormat adds 12-hour time with an
     * AM/PM marker for tablets.
     */
    SimpleDateFormat outFormat = new SimpleDateFormat("dd MMM yy");
    SimpleDateFormat fullFormat = new SimpleDateFormat("dd MMM yy hh:mm:ss aaa");
    private int selected;
    private DeviceAdapter adapter;
    private Context context;
    public DeviceAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.devices = jsonArray;
        adapter = this;
        selected = 0;

    }

    /**
     * Both the old and the new position are refreshed, so the old row loses its highlight and the
     * new one gains it. The highlight only shows once first-time mode has been turned off.
     */
    public void setSelected(int position) {
        int previousSelectd = selected;
        selected = position;
        notifyItemChanged(previousSelectd);
        notifyItemChanged(selected);
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Any call, whatever the argument, turns first-time mode off. Nothing in this class turns it
     * back on.
     */
    public void setFirstTime(boolean status) {
        this.isFirstTime = false;
    }

    public boolean getFirstTime() {
        return isFirstTime;
    }

    @Override
    public int getItemCount() {
        return devices.length();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Installs a new empty array; the array passed to the constructor is left as it was.
     */
    public void clear() {
        devices = null;
        devices = new JSONArray();
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            JSONObject object = (JSONObject) devices.get(position);
            String deviceName = object.getString("name");
            String loginDate = object.getString("firstLoginDate");
            String osType = object.getString("os");
            Timber.e("OS Type" + osType);
            // The "Android" and "Chrome App" values, and any os value not listed, get the generic
            // device icon. "OS X" and "Darwin" share the desktop icon.
            switch (osType) {
                case "Android_Tablet":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_android_tablet);
                    break;
                case "Android_Phone":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_android_phone);
                    break;
                case "iPhone":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_iphone);
                    break;
                case "iPad":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_ipad);
                    break;
                case "OS X":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_imac);
                    break;
                case "Darwin":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_imac);
                    break;
                case "Windows_NT":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_window);
                    break;
                case "Android":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_device);
                    break;
                case "Chrome App":
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_device);
                    break;
                default:
                    holder.deviceicon.setBackgroundResource(0);
                    holder.deviceicon.setBackgroundResource(R.drawable.ic_device);
                    break;
            }
            // Serial is position + 1, so the top row reads 1. On phones it is INVISIBLE rather
            // than GONE, so it still takes up its space.
            holder.txtSerial.setText("" + (position + 1));
            if (PageWerkzApp.isTablet()){
                holder.txtSerial.setVisibility(View.VISIBLE);
            }else {
                holder.txtSerial.setVisibility(View.INVISIBLE);
            }
            holder.txtDeviceName.setText(deviceName);

            try {
                // If the date fails to parse, txtDate keeps whatever text it had from an earlier
                // binding of this holder.
                Date date = inFormat.parse(loginDate);
                if (PageWerkzApp.isTablet()){
                    holder.txtDate.setText(fullFormat.format(date));
                }else {
                    holder.txtDate.setText(outFormat.format(date));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Timber.i("DEVICE BINDED");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This colour step runs even after a JSON failure above, so every bound row still gets
        // colours and a check image. Example: with first-time mode off and selected = 2, row 2 is
        // blue with the check mark and rows 0, 1 and 3 are dark grey with an empty oval.
        if (isFirstTime) {
            holder.txtDeviceName.setTextColor(Color.parseColor("#000000"));
            holder.txtDate.setTextColor(Color.parseColor("#000000"));
            holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);
        } else {
            Timber.e("SELECTED " + selected, "POSITION" + position);
            if (selected == position) {
                holder.txtDeviceName.setTextColor(Color.parseColor("#3878de"));
                holder.txtDate.setTextColor(Color.parseColor("#3878de"));
                holder.imgChecked.setBackgroundResource(R.drawable.ic_checked);
            } else {
                holder.txtDeviceName.setTextColor(Color.parseColor("#393939"));
                holder.txtDate.setTextColor(Color.parseColor("#393939"));
                holder.imgChecked.setBackgroundResource(R.drawable.ic_oval);
            }
        }
    }

    /**
     * Appends to the end of the array, so the new device appears last once the adapter is
     * notified.
     */
    public void add(JSONObject object) {
        devices.put(object);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtDate, txtDeviceName;

        TextView txtSerial;
        ImageView imgChecked;
        ImageView deviceicon;

        public MyViewHolder(View itemView) {
            super(itemView);
            deviceicon = (ImageView) itemView.findViewById(R.id.deviceicon);
            txtDeviceName = (TextView) itemView.findViewById(R.id.txtDeviceName);
            txtDate = (TextView) itemView.findViewById(R.id.txtLoginDate);
            imgChecked = (ImageView) itemView.findViewById(R.id.iv_check_image);
            txtSerial = (TextView)itemView.findViewById(R.id.txtNumber);
        }
    }
}
