/*
 * Shows a web page in this fragment and mirrors its load progress on a progress bar. onCreateView
 * inflates the layout and styles the bar, then, only when the network is available, runs a logout
 * check for a non-empty stored token, builds a URL from the API base URL plus user name, token and
 * API key, and loads it with JavaScript enabled. ProgressChromeClient forwards each progress
 * update to setValue, which updates the bar and hides it once loading completes. Without a network
 * nothing loads and the bar stays visible.
 */
package com.galnovel.pagewerkz.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.utils.Utality;

/**
 * Shows the teacher portal in a web view inside this fragment.
 */
public class PortalFragment extends Fragment {
    /**
     * Assigned only on the network-available path, so it stays null otherwise.
     */
    private WebView webView;
    private ProgressBar mprogressbar ;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_four,container,false);
        mprogressbar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar); // get drawable reference
        mprogressbar.setProgressDrawable(drawable);
        if(Utality.isNetworkAvailable()) {

            // The null check comes first so equalsIgnoreCase cannot throw; an empty token skips
            // the logout check.
            if (PageWerkzApp.getToken() != null && !PageWerkzApp.getToken().equalsIgnoreCase("")) {
                Utality.checkForLogout();
            }
            // The query is appended after '#/', so it lies inside the URL fragment, e.g.
            // ...index.html#/?username=a&token=b&apikey=c, and is read by the page's own scripts.
            String strbaseurl = PageWerkzApp.getApiBaseUrl() + "teacherportal/index.html#/";
            // query values are encoded so that characters like '&' or '#' cannot alter the URL
            String strUrl = strbaseurl + "?username=" + Uri.encode(PageWerkzApp.getUsername()) + "&token=" + Uri.encode(PageWerkzApp.getToken()) + "&apikey=" + Uri.encode(PageWerkzApp.getApiKey());
            webView = (WebView) rootView.findViewById(R.id.setting_webView);
            // The chrome client's only job is forwarding load progress to setValue.
            webView.setWebChromeClient(new ProgressChromeClient());

            // Set before loadUrl so the first load already runs with JavaScript on.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(strUrl);
        }
        return rootView;
    }
    public void setValue(int progress) {

        this.mprogressbar.setProgress(progress);
        // Any value from 100 up hides the bar; INVISIBLE keeps its layout space, so surrounding
        // views do not shift.
        if(progress >= 100){
            this.mprogressbar.setVisibility(View.INVISIBLE);
        }

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            setValue(newProgress);
            // The bar is updated before the default handling runs.
            super.onProgressChanged(view, newProgress);
        }
    }
}
