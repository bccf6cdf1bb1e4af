package com.galnovel.library;

import com.gzsll.jsbridge.WVJBWebView;

/**
 * Told when a photo upload ends: the uploaded image's URL, or "FAIL", for the page that asked.
 */
public interface PhotoCallBack {
    /**
     * Both outcomes arrive here, so check for "FAIL" before using url as an address.
     */
    void onPhotoUploadComplete(String url, WVJBWebView.WVJBResponseCallback callbackContext);
}
