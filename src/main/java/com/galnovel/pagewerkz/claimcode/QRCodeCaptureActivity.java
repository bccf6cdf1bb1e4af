/*
 * Scans a claim code with the camera, or takes one typed by hand, and has it checked by the
 * server. onCreate sets up the views and starts continuous decoding into callback. A scan or the
 * Done key shows checkDialog and calls PageWerkzApp.checkClaimCode with this activity as the
 * CallBackAPI. onSuccess either sends guests to ClaimCodeActivity or starts a second, per-class
 * check; a PUT_CLAIM_CODE success shows a short dialog and returns to MainActivity, and onFailure
 * maps error codes to messages. scanContent, classname and type carry state between these
 * callbacks, and a connectivity receiver held between onResume and onPause pauses and resumes the
 * scanner.
 */
package com.galnovel.pagewerkz.claimcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.utils.Utality;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Receives the outcome of the claim-code requests it starts through its CallBackAPI methods, and
 * connection changes through onNetworkConnectionChanged.
 */
public class QRCodeCaptureActivity extends Activity implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * classname and type are filled from the check response and forwarded later. scanContent holds
     * the last scanned or typed text and stays null until the first code, which the 5-second hint
     * in onCreate tests.
     */
    String type, classname, scanContent;
    /**
     * Built once by prepareDialog and shown before each request; showSuccessFeedback,
     * showErrorFeedback and showErrorDialog each dismiss it if it is showing.
     */
    Dialog checkDialog;
    /**
     * Holds this activity so the editor listener and the anonymous barcode callback can pass it to
     * PageWerkzApp as the receiver of results.
     */
    CallBackAPI callBackAPI;

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    private ImageButton switchFlashlightOnButton, switchFlashlightOffButton,
            keyboardBtn, closeBtn, errCloseBtn, frontCameraButton;
    private TextView txtInfo, txtErrInfo, tvCancel;
    private ConstraintLayout infoView, infoErrorView;

    private FrameLayout qrFocus;

    private RelativeLayout inputBox;
    private EditText inputCode;
    private Button backButton;

    /**
     * Replaced by a fresh instance on every onResume, so this first instance is never the one
     * registered.
     */
    private ConnectivityReceiver connectivityReceiver=new ConnectivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_layout);

        callBackAPI = this;

        initUI();

        // Starts on camera id 0. The front-camera toggle reads this id to pick 1 or 0, so any
        // other starting value would make the toggle always choose 0.
        barcodeScannerView.getBarcodeView().getCameraSettings().setRequestedCameraId(0);
        // decodeContinuous keeps delivering results after each decode, which is why barcodeResult
        // pauses the view itself.
        barcodeScannerView.decodeContinuous(callback);

        // After 5000 ms the hint banner appears only if nothing has been scanned or typed yet and
        // the manual input box is hidden. If the user opened manual entry, the hint stays away.
        new Handler().postDelayed(() -> {

            if (scanContent == null) {

                if (inputBox.getVisibility() == View.GONE) {

                    infoView.setVisibility(View.VISIBLE);

                }

            }

        }, 5000);

        // The capture manager must exist before onResume runs, because the lifecycle overrides
        // below forward to it unconditionally.
        capture = new CaptureManager(this, barcodeScannerView);

        prepareDialog();
    }

    /**
     * Builds a non-cancelable progress dialog from the success layout with only its check section
     * visible. showSuccessFeedback builds a second dialog from the same layout with the sections
     * swapped.
     */
    private void prepareDialog(){
        checkDialog = new Dialog(this);
        checkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkDialog.setContentView(R.layout.custom_success_dialog);
        checkDialog.setCancelable(false);
        LinearLayout successLayout = checkDialog.findViewById(R.id.success_layout);
        LinearLayout checkLayout = checkDialog.findViewById(R.id.check_layout);
        successLayout.setVisibility(View.GONE);
        checkLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Looks up every view and wires the listeners. It must run before any use of
     * barcodeScannerView, including the camera id set in onCreate.
     */
    private void initUI() {
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        infoView = findViewById(R.id.info_view);
        infoErrorView = findViewById(R.id.info_error_view);

        txtInfo = findViewById(R.id.tv_info);
        txtErrInfo = findViewById(R.id.tv_err_info);

        switchFlashlightOnButton = findViewById(R.id.btnFlashOn);
        switchFlashlightOffButton = findViewById(R.id.btnFlashOff);

        keyboardBtn = findViewById(R.id.btnKeyboard);
        closeBtn = findViewById(R.id.btn_qr_close);
        errCloseBtn = findViewById(R.id.btn_qr_err_close);

        frontCameraButton = findViewById(R.id.btnFrontCamera);
        backButton = findViewById(R.id.btnBack);

        tvCancel = findViewById(R.id.tvCancel);

        inputBox = findViewById(R.id.input_box);

        qrFocus = findViewById(R.id.qr_focus);

        inputCode = findViewById(R.id.input_code);

        backButton.setOnClickListener(view -> onBackPressed());

        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight buttons...
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            switchFlashlightOffButton.setVisibility(View.GONE);
            switchFlashlightOnButton.setVisibility(View.GONE);
        }

        // With a single camera the toggle is made INVISIBLE, so it keeps its layout space, and no
        // click listener is attached.
        if (Camera.getNumberOfCameras() == 1) {
            frontCameraButton.setVisibility(View.INVISIBLE);
        } else {
            frontCameraButton.setOnClickListener(view -> {

                // if the camera settings was backfacing, then set it to front facing...
                // vice versa...
                CameraSettings settings = barcodeScannerView.getBarcodeView().getCameraSettings();

                // The preview is paused before the settings change, and the resume at the end
                // reopens the camera with the new id.
                if (barcodeScannerView.getBarcodeView().isPreviewActive()) {
                    barcodeScannerView.pause();
                }

                if (settings.getRequestedCameraId() == 0) {
                    // use front camera
                    settings.setRequestedCameraId(1);
                    barcodeScannerView.getBarcodeView().setCameraSettings(settings);

                    // Both torch buttons are hidden for the front camera. Switching back shows
                    // only the On button.
                    switchFlashlightOnButton.setVisibility(View.GONE);
                    switchFlashlightOffButton.setVisibility(View.GONE);

                } else {
                    // use back camera
                    settings.setRequestedCameraId(0);
                    barcodeScannerView.getBarcodeView().setCameraSettings(settings);

                    switchFlashlightOnButton.setVisibility(View.VISIBLE);
                }

                barcodeScannerView.resume();
            });
        }

        // The On and Off buttons swap visibility, so only the action that can currently be taken
        // is shown.
        switchFlashlightOnButton.setOnClickListener(view -> {
            switchFlashlightOffButton.setVisibility(View.VISIBLE);
            switchFlashlightOnButton.setVisibility(View.GONE);
            barcodeScannerView.setTorchOn();
        });

        switchFlashlightOffButton.setOnClickListener(view -> {
            switchFlashlightOffButton.setVisibility(View.GONE);
            switchFlashlightOnButton.setVisibility(View.VISIBLE);
            barcodeScannerView.setTorchOff();
        });

        closeBtn.setOnClickListener(view -> {
            infoView.setVisibility(View.INVISIBLE);
        });

        errCloseBtn.setOnClickListener(view -> {
            infoErrorView.setVisibility(View.INVISIBLE);
        });

        // Handles only the Done action and returns true for it even when nothing is sent, so the
        // key is consumed. Any other action returns false for default handling.
        inputCode.setOnEditorActionListener((textView, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                if (Utality.isNetworkAvailable()) {

                    // The empty check runs on the untrimmed text, so text made only of spaces
                    // passes here and is sent as an empty string after trim.
                    if (!String.valueOf(inputCode.getText()).equals("")) {

                        checkDialog.show();
                        // Stored untrimmed. It is trimmed when sent here and again when read in
                        // onSuccess.
                        scanContent = String.valueOf(inputCode.getText());
                        PageWerkzApp.checkClaimCode(scanContent.trim(), callBackAPI);

                    }

                } else {
                    showErrorFeedback(getString(R.string.str_internet_problem));
                }
                return true;
            }

            return false;
        });

        // When the keyboard closes, the scan layout is restored and the typed text cleared. Unlike
        // tvCancel, this path shows the flash and camera buttons without checking device features.
        KeyboardVisibilityEvent.setEventListener(this, opened -> {

            if (!opened) {

                inputBox.setVisibility(View.GONE);
                inputCode.setText("");
                qrFocus.setVisibility(View.VISIBLE);
                switchFlashlightOnButton.setVisibility(View.VISIBLE);
                keyboardBtn.setVisibility(View.VISIBLE);
                frontCameraButton.setVisibility(View.VISIBLE);

            }
        });

        // Switches to manual entry: scan controls and hints are hidden, the torch is turned off,
        // and the keyboard is opened on the input field.
        keyboardBtn.setOnClickListener(view -> {

            inputBox.setVisibility(View.VISIBLE);
            qrFocus.setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
            switchFlashlightOnButton.setVisibility(View.GONE);
            switchFlashlightOffButton.setVisibility(View.GONE);
            keyboardBtn.setVisibility(View.GONE);
            frontCameraButton.setVisibility(View.GONE);

            barcodeScannerView.setTorchOff();

            inputCode.requestFocus();
            UIUtil.showKeyboard(this, inputCode);
        });

        // Restores the scan layout. The flash button returns only if the device reports a flash.
        tvCancel.setOnClickListener(view -> {

            inputBox.setVisibility(View.GONE);
            inputCode.setText("");

            qrFocus.setVisibility(View.VISIBLE);

            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                switchFlashlightOnButton.setVisibility(View.VISIBLE);
            } else {
                switchFlashlightOffButton.setVisibility(View.GONE);
                switchFlashlightOnButton.setVisibility(View.GONE);
            }

            keyboardBtn.setVisibility(View.VISIBLE);
            frontCameraButton.setVisibility(View.VISIBLE);

            UIUtil.hideKeyboard(this);

        });

    }

    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {
            // The scanner is paused in both branches so the same code is not decoded again while a
            // request or error banner is active; an answer's showErrorFeedback resumes it, and
            // offline the return of the connection does (playView).
            if(result.getText() != null){
                // Overwrites scanContent, so onSuccess and the success dialog always use the most
                // recent code decoded.
                scanContent=result.getText();
                if (Utality.isNetworkAvailable()) {
                    checkDialog.show();
                    barcodeScannerView.pause();
                    PageWerkzApp.checkClaimCode(scanContent.trim(), callBackAPI);
                } else {
                    showErrorFeedback(getString(R.string.str_internet_problem));
                    barcodeScannerView.pause();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * A new receiver is created and registered for CONNECTIVITY_ACTION on every resume, matched by
     * the unregister in onPause. capture.onResume runs after registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);

        IntentFilter connectionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectionFilter);
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view sees each key first; only keys it does not handle reach the default
        // activity handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);

    }

    /**
     * count arrives already worded, for example "3 books". The scanner is paused and the banners
     * and input box are hidden so nothing else is decoded or shown while the success dialog is up.
     */
    private void showSuccessFeedback(Context context, String count, String courseName, String type, String token) {

        infoView.setVisibility(View.GONE);
        inputBox.setVisibility(View.GONE);
        infoErrorView.setVisibility(View.GONE);

        barcodeScannerView.pause();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_success_dialog);
        dialog.setCancelable(false);
        LinearLayout successLayout = dialog.findViewById(R.id.success_layout);
        LinearLayout checkLayout = dialog.findViewById(R.id.check_layout);
        successLayout.setVisibility(View.VISIBLE);
        checkLayout.setVisibility(View.GONE);
        TextView success_msg = dialog.findViewById(R.id.txt_msg);

        // With count "1 book" this reads "1 book has been added on Reading Room."
        String msg = String.format("%s has been added on Reading Room.", count);
        success_msg.setText(msg);

        dialog.show();
        final Handler handler = new Handler();
        // After 1200 ms the dialog closes, MainActivity is opened with FLAG_ACTIVITY_CLEAR_TOP,
        // and this activity finishes.
        final Runnable runnable = () -> {
            if (dialog.isShowing())
                dialog.dismiss();
            Intent intent = new Intent(QRCodeCaptureActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();

        };
        // If the dialog is dismissed by any other path before the delay ends, the pending
        // navigation is removed and the user stays on this screen.
        dialog.setOnDismissListener(dialogInterface -> handler.removeCallbacks(runnable));
        handler.postDelayed(runnable, 1200);
        if (checkDialog.isShowing()){
            checkDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {

        // Hides the input box before the default back handling, which finishes the activity.
        inputBox.setVisibility(View.GONE);
        super.onBackPressed();

    }

    /**
     * Shows the red error banner with errMsg and hides it after 3000 ms if it is still visible. It
     * resumes the scanner and closes the progress dialog, so each request failure reported here
     * returns the user to scanning.
     */
    private void showErrorFeedback(String  errMsg) {

        infoErrorView.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.GONE);

        txtErrInfo.setText(errMsg);
        txtErrInfo.setTextColor(getResources().getColor(R.color.white_normal));
        errCloseBtn.setBackground(getResources().getDrawable(R.drawable.white_cross));
        infoErrorView.setBackgroundColor(getResources().getColor(R.color.color_invalid));

        new Handler().postDelayed(() -> {
            if (infoErrorView.getVisibility() == View.VISIBLE) {
                infoErrorView.setVisibility(View.INVISIBLE);
            }
        }, 3000);
        barcodeScannerView.resume();
        if (checkDialog.isShowing()){
            checkDialog.dismiss();
        }
    }
    /**
     * Status 3 is treated as an error and shown as a banner. Any other status opens
     * ClaimCodeActivity with the stored classname and type and the given token, then finishes.
     */
    private void showGuestErrorFeedback(String token, int status, String msg) {
        Timber.e("POST CODE STATUS CHECK" + status);
        // if something wrong, show error feedback
        if (status == 3) {
            showErrorFeedback(msg);
        }
        else {

            // else (if everything's fine),
            // open the claim code screen
            Intent intent = new Intent(QRCodeCaptureActivity.this, ClaimCodeActivity.class);
            intent.putExtra("key_course_name", classname);
            intent.putExtra("key_claim_code", token);
            intent.putExtra("key_type", type);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onStart(String tag, CallBackSource source) {

    }

    @Override
    public void onSuccess(String response, CallBackSource source) {
        if (source == CallBackSource.CHECK_CLAIM_CODE) {

            try {
                Timber.d("amm: RES %s", response);
                JSONObject json = new JSONObject(response);

                // classname is optional and becomes "" when absent. type is required: if it is
                // missing, getString throws, and the catch below shows the bad-request banner.
                if (json.has("classname")) {
                    classname = json.getString("classname");
                } else {
                    classname = "";
                }
                type = json.getString("type");

                // Guests skip the per-class check and go straight to the claim screen with the
                // trimmed scanned text.
                if (PageWerkzApp.getIsGuest()) {
                    // Guests go straight to the claim code screen

                    Intent intent = new Intent(QRCodeCaptureActivity.this, ClaimCodeActivity.class);
                    intent.putExtra("key_course_name", classname);
                    intent.putExtra("key_claim_code", scanContent.trim());
                    intent.putExtra("key_type", type);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                } else {

                    // To check condition whether the token valid for specific course

                    String token = scanContent.trim();
                    // For signed-in users a second request checks the code against its class,
                    // using the same trimmed text and type. checkDialog stays showing until that
                    // request's result arrives.
                    PageWerkzApp.checkClaimCodeforClass(token, json.getString("type"), callBackAPI);

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON from either response shows the generic bad-request banner, which
                // also resumes the scanner.
                showErrorFeedback(getString(R.string.str_bad_request));
            }

        } else if (source == CallBackSource.PUT_CLAIM_CODE) {

            Timber.d("RES POST CLAIM " + response);

            try {

                JSONObject json = new JSONObject(response);

                // count is required. 1 gives "1 book"; 0 or 2 give "0 books" or "2 books".
                int count = json.getInt("count");

                String countText = (count == 1) ? count + " book" : count + " books";

                // scanContent is passed untrimmed, and classname and type come from the earlier
                // check response.
                showSuccessFeedback(this, countText, classname, type, scanContent);

            } catch (JSONException e) {
                e.printStackTrace();
                showErrorFeedback(getString(R.string.str_bad_request));
            }
        }

    }

    /**
     * The failure text is read as comma-separated fields: the first is a code, the second is
     * logged as a status, and for code 400 the third is shown as the server's message. For example
     * "404,x" shows the URL-not-found message, and 500, 502 and 504 share the bad-gateway text.
     */
    @Override
    public void onFailure(String response, CallBackSource source) {

        if (source == CallBackSource.CHECK_CLAIM_CODE) {

            String parts[] = response.split(",");
            Timber.e("CODE " + parts[0]);
            Timber.e("STATUS CODE " + parts[1]);

            // Codes not listed here get a general message.
            switch (parts[0]) {
                case "0":
                    showErrorFeedback(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showErrorFeedback(parts[2]);
                    break;
                case "401":
                    showErrorFeedback(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showErrorFeedback(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showErrorFeedback(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showErrorFeedback(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showErrorFeedback(getString(R.string.str_bad_gateway));
                    break;
                default:
                    showErrorFeedback(getString(R.string.str_bad_request));
                    break;
            }

        } else if (source == CallBackSource.PUT_CLAIM_CODE) {

            // Uses the same code mapping as the check request. Here only 400 uses the banner with
            // the server text; every other code opens a modal dialog.
            String parts[] = response.split(",");
            Timber.e("POST CODE " + response);
            Timber.e("POST CODE STATUS" + parts[1]);
            // The dialog path does not resume the scanner, so scanning stays paused after these
            // errors until a banner or a connectivity change resumes it.
            switch (parts[0]) {
                case "0":
                    showErrorDialog(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showErrorFeedback(parts[2]);
                    break;
                case "401":
                    showErrorDialog(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showErrorDialog(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showErrorDialog(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showErrorDialog(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showErrorDialog(getString(R.string.str_bad_gateway));
                    break;
                default:
                    showErrorDialog(getString(R.string.str_bad_request));
                    break;
            }
        }

    }

    /**
     * The OK button only closes the alert. The progress dialog is dismissed, and the scanner state
     * is left as it was.
     */
    private void showErrorDialog(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(android.R.string.ok), (dialogInterface, i) -> { });
        builder.create().show();
        if (checkDialog.isShowing()) {
            checkDialog.dismiss();
        }
    }

    /**
     * The remaining CallBackAPI hooks are not needed on this screen and do nothing.
     */
    @Override
    public void onProgress(long bytesRead, long contentLength, String url, CallBackSource source) {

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

    /**
     * Called by the registered ConnectivityReceiver; all handling is in playView.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        Timber.e("CONNECTED"+isConnected);
        playView(isConnected);
    }
    /**
     * When connected, the scanner resumes and both banners are hidden. When offline, the error
     * banner is shown and then the scanner is paused. The order matters: showErrorFeedback resumes
     * the scanner itself, so the pause must follow it to leave scanning stopped.
     */
    private void playView(boolean isConnected) {

        if (isConnected) {

            barcodeScannerView.resume();
            infoView.setVisibility(View.INVISIBLE);
            infoErrorView.setVisibility(View.INVISIBLE);

        } else {
            showErrorFeedback(getResources().getString(R.string.str_internet_problem));
            barcodeScannerView.pause();
        }
    }
}
