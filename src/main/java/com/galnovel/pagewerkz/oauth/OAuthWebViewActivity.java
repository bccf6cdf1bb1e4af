package com.galnovel.pagewerkz.oauth;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.pagewerkz.R;

/**
 * Shows the OAuth sign-in page given in the "URL" extra. When the page sends the browser to the
 * URL's redirect_uri, the sign-in is done: the result is RESULT_OK and the screen closes.
 */
public class OAuthWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_web_view);
        String url = getIntent().getStringExtra("URL");
        // The "URL" extra is required. Without a redirect_uri query parameter the screen never
        // finishes by itself.
        final String redirectUri = Uri.parse(url).getQueryParameter("redirect_uri");

        WebView webView = findViewById(R.id.wv_oauth);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix match also catches the redirect with query parameters added. No data
                // from that URL is returned.
                if (redirectUri != null && url.startsWith(redirectUri)) {
                    setResult(RESULT_OK);
                    finish();
                    // Returning true stops the WebView from loading the redirect URL.
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(url);
    }
}
