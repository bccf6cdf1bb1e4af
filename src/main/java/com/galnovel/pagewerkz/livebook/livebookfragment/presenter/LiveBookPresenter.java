/*
 * getLiveBooks shows the loading state, then either requests the live books with this presenter as
 * the callback or reports that there is no internet. A successful reply is parsed as a JSON array
 * for the view. A failure passes its code on unchanged. The other callbacks are left empty.
 */
package com.galnovel.pagewerkz.livebook.livebookfragment.presenter;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.livebook.livebookfragment.contract.LiveBookContract;
import com.galnovel.pagewerkz.utils.Utality;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the live books, grouped by class, through PageWerkzApp and hands them or the error code
 * to the view.
 */
public class LiveBookPresenter implements LiveBookContract.Presenter, CallBackAPI {
    private LiveBookContract.View view;

    public LiveBookPresenter(LiveBookContract.View view) {
        this.view = view;
    }

    @Override
    public void getLiveBooks() {
        // Loading is shown before the network check. The offline path then calls showInternetError
        // without hideLoading.
        view.showLoading();
        if (Utality.isNetworkAvailable()) {
            PageWerkzApp.getLiveBooks(this);
        } else {
            view.showInternetError();
        }
    }

    @Override
    public void onStart(String message, CallBackSource source) {

    }

    @Override
    public void onSuccess(String result, CallBackSource source) {
        view.hideLoading();
        try {
            // A reply that is not a JSON array is only logged. Loading is hidden, but showBooks is
            // not called.
            view.showBooks(new JSONArray(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String result, CallBackSource source) {
        view.hideLoading();
        // The code is passed as the server call gave it, with no mapping to a message here.
        view.showLoadError(result);
    }

    @Override
    public void onProgress(long bytesRead, long contentLength, String message, CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }
}
