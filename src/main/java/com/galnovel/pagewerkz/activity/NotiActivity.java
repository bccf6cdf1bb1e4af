/*
 * Shows the account's notifications in a vertical list. onCreate binds the views, then asks
 * PageWerkzApp.getNOTI for the data with this activity as the CallBackAPI listener. The reply
 * comes back through onSuccess tagged CallBackSource.NOTI. The spinner is hidden there, the JSON
 * array is parsed, and a NotiAdapter is attached only if the array has entries. The remaining
 * callbacks have empty bodies.
 */
package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.adapter.NotiAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class NotiActivity extends AppCompatActivity implements CallBackAPI {

    RecyclerView notiList;
    NotiAdapter adapter;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound by initIDs before initNOTI runs, because initNOTI touches
        // progressBar.
        setContentView(R.layout.activity_third);

        initIDs();
        initNOTI();
    }

    private void initNOTI() {
        // Passing this registers the activity as the listener, so the reply arrives in onSuccess
        // with source NOTI.
        PageWerkzApp.getNOTI(this);
        progressBar.setVisibility(View.VISIBLE);
    }


    private void initIDs() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        notiList = (RecyclerView) findViewById(R.id.notiList);
        // The list needs a layout manager before it can show rows; this gives a top-to-bottom list
        // that is not reversed.
        notiList.setLayoutManager(new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public void onStart(String response, CallBackSource callBackSource) {

    }

    @Override
    public void onSuccess(String response, CallBackSource callBackSource) {
        // Replies from other sources are ignored here, so the spinner is hidden only for the NOTI
        // reply.
        if (callBackSource == CallBackSource.NOTI) {
            // The spinner is hidden before parsing, so it goes away even when the body is not
            // valid JSON.
            progressBar.setVisibility(View.INVISIBLE);
            try {
                JSONArray responseJson = new JSONArray(response);
                // With an empty array no adapter is attached, and the list stays blank.
                if (responseJson.length() > 0) {
                    adapter = new NotiAdapter(this, responseJson, this);
                    notiList.setAdapter(adapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProgress(long progress, long max, String msgTitle, CallBackSource callBackSource) {

    }

    /**
     * The body is empty, so after a failed request the spinner stays visible.
     */
    @Override
    public void onFailure(String msg, CallBackSource callBackSource) {

    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }

    @Override
    public void onScroll(CallBackSource callBackSource) {

    }
}
