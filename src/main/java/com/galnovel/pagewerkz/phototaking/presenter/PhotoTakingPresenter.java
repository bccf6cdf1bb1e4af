/*
 * Uploads one photo file from the app data directory to a photo endpoint, then reports the result
 * both to a view and to a photo callback registered statically. A caller registers the photo
 * callback and the bridge response context through setPhotoCallBack. uploadPhoto then checks
 * connectivity and, if the file exists, posts it as multipart with username, token and API key
 * headers. The asynchronous handler moves the view through start, progress, success and failure
 * states and also reports each stage to this object's own CallBackAPI methods, which are empty.
 * The view, photo callback, bridge context and HTTP client are static, so handlers and
 * cancelUpload use whatever values were stored most recently.
 */
package com.galnovel.pagewerkz.phototaking.presenter;

import android.content.Context;

import com.gzsll.jsbridge.WVJBWebView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.PhotoCallBack;
import com.galnovel.pagewerkz.phototaking.contract.PhotoTakingContract;
import com.galnovel.pagewerkz.utils.Utality;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PhotoTakingPresenter implements PhotoTakingContract.Presenter, CallBackAPI, PhotoCallBack {

    /**
     * Static, so each new presenter replaces the view used by every presenter, including upload
     * handlers still in flight.
     */
    private static PhotoTakingContract.View view;
    private CallBackAPI callBackAPI;
    private PhotoTakingPresenter presenter;

    /**
     * Must be registered through setPhotoCallBack before an upload completes, because both the
     * success and the failure handlers call it.
     */
    private static PhotoCallBack photoCallBack;
    private static WVJBWebView.WVJBResponseCallback callbackContext;
    /**
     * Recreated on each upload, so cancelUpload shuts down the connection manager of the client
     * from the most recent upload.
     */
    public static AsyncHttpClient client;

    public PhotoTakingPresenter(PhotoTakingContract.View view) {
        this.view = view;
        // Both fields refer to this object, so upload stages are reported to its empty CallBackAPI
        // methods and deletePhoto runs on this instance.
        this.callBackAPI = this;
        this.presenter = this;
    }

    /**
     * Stores the receiver and the bridge context that are handed back together in
     * onPhotoUploadComplete after an upload succeeds or fails; a later call overwrites both.
     */
    public static void setPhotoCallBack(PhotoCallBack callBack, WVJBWebView.WVJBResponseCallback callBackContext) {
        photoCallBack = callBack;
        callbackContext = callBackContext;
        Timber.d("CBC 3" + callbackContext + " ZZZ");
    }

    @Override
    public void onImageClick() {

        view.showImagePickerDialog();
    }


    @Override
    public void uploadPhoto() {
        // When offline, the upload button is re-enabled and the code "100" is shown instead of a
        // server status code.
        if (Utality.isNetworkAvailable()) {
            uploadPhotoFile(callBackAPI);
        } else {
            view.enableUploadButton();
            view.showUploadError("100");
        }
    }

    @Override
    public void deletePhoto() {

        // Uses the same fixed path that uploadPhotoFile sends, so a completed or cancelled upload
        // removes the file that was sent; a missing file is skipped.
        File filePath = new File(PageWerkzApp.getDataDirectory() + "test.png");
        if (filePath.exists()) {
            filePath.delete();
        }
    }


    /**
     * With no file present, the user is asked to select a photo. Otherwise the request is sent
     * asynchronously and this method returns before any handler runs. Exceptions thrown while the
     * request is built are printed and swallowed, so the view stays as it was.
     */
    private void uploadPhotoFile(final CallBackAPI callBackAPI) {
        try {
            File filePath = new File(PageWerkzApp.getDataDirectory() + "test.png");

            if (filePath.exists()) {
                client = new AsyncHttpClient();
                client.setUserAgent(DeviceInfo.getUserAgent());
                RequestParams params = new RequestParams();

                Timber.i("CHECKING PHOTO FILE" + filePath.exists());
                String username = PageWerkzApp.getUsername();
                String token = PageWerkzApp.getToken();

                // The photo goes in the multipart field named "file".
                params.put("file", filePath);
                String url = PageWerkzApp.getUrlPhotoTaking();

                client.addHeader("USERNAME", username);
                // The stored token is sent in the PASSWORD header.
                client.addHeader("PASSWORD", token);
                client.addHeader("APIKEY", PageWerkzApp.getApiKey());
                client.addHeader("x-user-agent", DeviceInfo.getUserAgent());

                client.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {

                        // Orientation stays locked for the upload and is unlocked again on success
                        // or in cancelUpload.
                        view.lockOrientation();
                        view.disablePhotoView();
                        callBackAPI.onStart("Start", CallBackSource.UPLOAD_PHOTO);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        Timber.d("STAUTS CODE " + statusCode);

                        try {
                            // The body is decoded with the platform default charset. It must be a
                            // JSON object with a "url" string, which is passed to the photo
                            // callback together with the stored bridge context.
                            String result = new String(responseBody);

                            JSONObject jsonObject = new JSONObject(result);

                            photoCallBack.onPhotoUploadComplete(jsonObject.getString("url"), callbackContext);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs whether or not JSON parsing succeeded, so the uploaded file is
                        // deleted and the screen closes even when no URL was reported.
                        presenter.deletePhoto();
                        view.unLockOrientation();
                        view.hideProgress();
                        view.enablePhotoView();
                        view.enableUploadButton();
                        view.closeActivity();

                        callBackAPI.onSuccess(String.valueOf(statusCode), CallBackSource.UPLOAD_PHOTO);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        view.showUploadError(String.valueOf(statusCode));
                        view.showDownloadContainer();
                        view.showUploadButton();
                        view.hideProgress();
                        view.enableUploadButton();
                        // On failure the callback receives the literal "FAIL" in place of a URL,
                        // after the view has shown the status code.
                        photoCallBack.onPhotoUploadComplete("FAIL", callbackContext);
                        view.closeActivity();

                        callBackAPI.onFailure(Integer.toString(statusCode), CallBackSource.UPLOAD_PHOTO);
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                        Timber.e("RETRY " + retryNo);
                        // The screen is closed at the first retry notice, while super.onRetry
                        // keeps the library's default retry handling.
                        view.closeActivity();
                        super.onRetry(retryNo);
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        Timber.d("Upload on %d PHOTO Progress %d", bytesWritten, totalSize);
                        view.hideUploadButton();
                        // Each progress event hides the upload button again and passes the raw
                        // byte counts to the view.
                        view.showUploadProgress(bytesWritten, totalSize);

                        callBackAPI.onProgress(bytesWritten, totalSize, "", CallBackSource.UPLOAD_PHOTO);

                    }


                    @Override
                    public void onCancel() {

                        Timber.d("CALL CANCEL");
                        Timber.i("CALL CANCEL");
                        Timber.e("CALL CANCEL");

                        super.onCancel();
                    }

                    @Override
                    public void onFinish() {
                        Timber.i("Upload PHOTO Finish");
                        // The library calls onFinish after onSuccess or onFailure, so the controls
                        // end up enabled on both paths.
                        view.enableUploadButton();
                        view.enablePhotoView();
                    }
                });
            } else {
                view.enableUploadButton();
                view.showSelectPhotoMsg();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * These CallBackAPI and PhotoCallBack methods are empty, so the stage reports made during an
     * upload have no effect here.
     */
    @Override
    public void onStart(String msg, CallBackSource callBackSource) {

    }

    @Override
    public void onProgress(long value, long totalSize, String msg, CallBackSource callBackSource) {

    }

    @Override
    public void onSuccess(String msg, CallBackSource callBackSource) {

    }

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

    @Override
    public void onPhotoUploadComplete(String msg, WVJBWebView.WVJBResponseCallback callbackContext) {

    }

    @Override
    public void cancelUpload(final Context context) {

        try {
            Timber.e("CANCEL CALL");
            // Shutting down the static client's connection manager aborts the in-flight request.
            // If no upload has run yet, client is null, and the exception is caught and printed
            // before any view cleanup happens.
            client.getHttpClient().getConnectionManager().shutdown();
            view.unLockOrientation();
            view.enableUploadButton();
            presenter.deletePhoto();
            view.closeActivity();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
