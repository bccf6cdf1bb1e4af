// Stand-in for the unserved WVJB web-view bridge (com.gzsll.jsbridge): a WebView whose pages call
// registered Java handlers by name through window.WebViewJavascriptBridge.callHandler.
package com.gzsll.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;

public class WVJBWebView extends WebView {

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    private static final String INTERFACE_NAME = "WVJBInterface";

    // Injected into every loaded page. callHandler(name, data, responseCallback) sends the data as
    // JSON text to callHandlerFromJs; the answer comes back through _handleResponse. Functions a
    // page queued in window.WVJBCallbacks before the bridge existed are called with it.
    private static final String BRIDGE_JS = "(function() {"
            + "if (window.WebViewJavascriptBridge) return;"
            + "var callbacks = {}, uid = 0;"
            + "window.WebViewJavascriptBridge = {"
            + "callHandler: function(name, data, responseCallback) {"
            + "if (typeof data === 'function') { responseCallback = data; data = null; }"
            + "var id = null;"
            + "if (responseCallback) { id = 'cb_' + (++uid); callbacks[id] = responseCallback; }"
            + INTERFACE_NAME + ".callHandlerFromJs(name, data == null ? null : JSON.stringify(data), id);"
            + "},"
            + "_handleResponse: function(id, value) {"
            + "var cb = callbacks[id]; delete callbacks[id]; if (cb) cb(value);"
            + "}"
            + "};"
            + "var queued = window.WVJBCallbacks; window.WVJBCallbacks = [];"
            + "if (queued) for (var i = 0; i < queued.length; i++) queued[i](window.WebViewJavascriptBridge);"
            + "})();";

    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(BRIDGE_JS, null);
            }
        });
    }

    public void registerHandler(String name, WVJBHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * What the page's callHandler calls: runs the named handler on the UI thread with the data
     * decoded from JSON text (null when the page sent none). The handler's answer goes back to the
     * page's response callback when the page gave one (callbackId not null).
     */
    @JavascriptInterface
    public void callHandlerFromJs(final String name, final String data, final String callbackId) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                WVJBHandler handler = handlers.get(name);
                if (handler == null) {
                    Log.w("WVJBWebView", "no handler registered for " + name);
                    return;
                }
                handler.request(decode(data), new WVJBResponseCallback() {
                    @Override
                    public void callback(Object answer) {
                        if (callbackId != null) {
                            respond(callbackId, answer);
                        }
                    }
                });
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            mainHandler.post(dispatch);
        }
    }

    private void respond(String callbackId, Object answer) {
        final String script = "window.WebViewJavascriptBridge._handleResponse("
                + JSONObject.quote(callbackId) + "," + encode(answer) + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    // JSON text to a String, Number, Boolean, JSONObject, JSONArray or null.
    private static Object decode(String data) {
        if (data == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(data).nextValue();
            return value == JSONObject.NULL ? null : value;
        } catch (JSONException e) {
            return data;
        }
    }

    // A handler's answer as a JavaScript value.
    private static String encode(Object answer) {
        if (answer == null) {
            return "null";
        }
        if (answer instanceof Boolean || answer instanceof Number
                || answer instanceof JSONObject || answer instanceof JSONArray) {
            return answer.toString();
        }
        return JSONObject.quote(answer.toString());
    }
}
