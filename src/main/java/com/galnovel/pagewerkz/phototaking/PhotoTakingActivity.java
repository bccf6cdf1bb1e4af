/*
 * Shows a dialog-sized screen where the user picks and crops a photo, sees a shrunk preview of it
 * and uploads it, while PhotoTakingPresenter decides what each tap does. Click listeners pass taps
 * to the presenter, which calls back through the PhotoTakingContract.View methods to switch the
 * progress area, buttons and orientation lock. Cropping runs in CropImage's activity, and its
 * result comes back through onActivityResult. That method rescales the bitmap, writes it as
 * test.png in the app data directory and loads it into the thumbnail with Glide. The presenter and
 * both callbacks are static, so setPhotoCallBack can be called before the activity is created.
 */
package com.galnovel.pagewerkz.phototaking;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.gzsll.jsbridge.WVJBWebView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.PhotoCallBack;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.phototaking.contract.PhotoTakingContract;
import com.galnovel.pagewerkz.phototaking.presenter.PhotoTakingPresenter;
import com.galnovel.pagewerkz.utils.OrientationUtils;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class PhotoTakingActivity extends AppCompatActivity implements PhotoTakingContract.View {

    ImageView imgThumbNail;
    TextView txtPercent, txtUploadProgress;
    ProgressBar uploadBar;
    Button btnUpload;
    ImageButton btnCancel;
    RelativeLayout downloadContainer;
    /**
     * Static, so it outlives any one activity instance, and every onCreate replaces it with a new
     * presenter bound to that instance.
     */
    static PhotoTakingPresenter presenter;
    PhotoTakingActivity activity;
    /**
     * Static so that setPhotoCallBack can store both callbacks before the activity exists.
     */
    static PhotoCallBack photoCallBack;
    static WVJBWebView.WVJBResponseCallback callbackContext;
    ScrollView rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_taking);

        activity = this;

        rootView = (ScrollView) findViewById(R.id.rootView);

        presenter = new PhotoTakingPresenter(this);

        Display display = getWindowManager().getDefaultDisplay();

        Point screenSize = new Point();
        display.getSize(screenSize);

        int width = screenSize.x;
        int height = screenSize.y;

        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // Sizes the window to 90% of the display height and 85% of its width and centres it, so
        // the activity looks like a dialog; a 1080x1920 display gives 918x1728.
        wlp.height = (int) (height - (0.1 * height));
        wlp.width = (int) (width - (0.15 * width));

        getWindow().setAttributes(wlp);
        getWindow().setGravity(Gravity.CENTER);

        // Must follow setContentView, because the views are looked up in the inflated layout, and
        // must come before hideDownloadContainer, which uses one of them.
        initIDs();

        hideDownloadContainer();

        imgThumbNail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onImageClick();
            }
        });

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled before the presenter starts, so a second tap cannot start
                // another upload until enableUploadButton is called.
                activity.disableUploadButton();

                presenter.uploadPhoto();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.cancelUpload(activity.getBaseContext());
            }
        });

    }

    /**
     * Stores the upload callback and the bridge response callback in static fields and hands the
     * same pair to PhotoTakingPresenter's static setter, so the activity and the presenter class
     * both hold them.
     */
    public static void setPhotoCallBack(PhotoCallBack callBack, WVJBWebView.WVJBResponseCallback callBackContext) {

        photoCallBack = callBack;
        callbackContext = callBackContext;
        Timber.d("CBC 2 %s", callbackContext);
        PhotoTakingPresenter.setPhotoCallBack(photoCallBack, callbackContext);
    }

    /**
     * Binds the view fields, which every other view method uses, so it has to run in onCreate
     * before any of them.
     */
    private void initIDs() {

        imgThumbNail = (ImageView) findViewById(R.id.thumbnailImg);

        txtPercent = (TextView) findViewById(R.id.txtPercent);

        txtUploadProgress = (TextView) findViewById(R.id.txtuploadProgress);

        uploadBar = (ProgressBar) findViewById(R.id.uploadBar);

        btnUpload = (Button) findViewById(R.id.btnUpload);

        btnCancel = (ImageButton) findViewById(R.id.btnCancel);

        downloadContainer = (RelativeLayout) findViewById(R.id.downloadContainer);

    }

    @Override
    public void showImagePickerDialog() {
        // Starts the crop screen with a null source URI, a rectangular crop, PNG output and
        // coloured borders and guides; the result comes back in onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(null).setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .setBorderLineColor(Color.RED)
                .setGuidelinesColor(Color.GREEN)
                .setBorderLineThickness(getResources().getDimensionPixelSize(R.dimen.smallphonepadding))
                .start(this);
    }

    @Override
    public void showUploadProgress(long progress, long maxSize) {
        // All integer division: 3,145,728 bytes of 5,242,880 gives 60% and 3072 whole KB, because
        // the fraction is dropped before the float conversion; a maxSize of 0 makes this division
        // throw.
        long percent = (progress * 100) / maxSize;
        float uploadedSizeInKB = progress / 1024;
        float totalSizeInMB = maxSize / (1024 * 1024.0f);
        String uploadingMsg = uploadedSizeInKB + " KB/" + String.format("%.2f", totalSizeInMB) + " MB";

        // Above 2048 KB the text switches to MB, so the example above shows "3.00 MB/5.00 MB"
        // rather than "3072.0 KB/5.00 MB".
        if (uploadedSizeInKB > (1024 * 2)) {

            uploadingMsg = String.format("%.2f", (uploadedSizeInKB / 1024.0f)) + " MB/" + String.format("%.2f", totalSizeInMB) + " MB";
        }

        txtPercent.setVisibility(View.VISIBLE);

        txtPercent.setText("Uploading..." + percent + "%");

        txtUploadProgress.setVisibility(View.VISIBLE);

        txtUploadProgress.setText(uploadingMsg);

        uploadBar.setVisibility(View.VISIBLE);

        // The bar works in raw byte counts, and a value above Integer.MAX_VALUE makes parseInt
        // throw NumberFormatException.
        uploadBar.setMax(Integer.parseInt("" + maxSize));

        uploadBar.setProgress(Integer.parseInt("" + progress));

        btnCancel.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {

        // INVISIBLE keeps the space these views take, so the layout does not shift when the
        // progress area is hidden.
        txtPercent.setVisibility(View.INVISIBLE);

        txtUploadProgress.setVisibility(View.INVISIBLE);

        uploadBar.setVisibility(View.INVISIBLE);

        btnCancel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideUploadButton() {

        btnUpload.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showUploadButton() {

        btnUpload.setVisibility(View.VISIBLE);

    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void showDownloadContainer() {

        downloadContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDownloadContainer() {

        // GONE, unlike the INVISIBLE used for the progress views, takes the container out of the
        // layout.
        downloadContainer.setVisibility(View.GONE);
    }

    @Override
    public void lockOrientation() {
        // On API 26 and 27 (Android 8.0 and 8.1) the lock is skipped, so the screen can still
        // rotate on those releases.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
            OrientationUtils.lockOrientation(this);
        }
    }

    @Override
    public void unLockOrientation() {
        // Uses the same version check as lockOrientation, so locking and unlocking are skipped on
        // the same releases.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
            OrientationUtils.unlockOrientation(this);
        }
    }

    @Override
    public void showUploadError(String errorCode) {

        String errorMsg = "";

        // 500, 502 and 504 share the bad gateway text; any code not listed leaves the message
        // empty, and a null code makes the switch throw NullPointerException.
        switch (errorCode) {

            case "404":
                errorMsg = getString(R.string.str_url_not_found);
                break;
            case "502":
                errorMsg = getString(R.string.str_bad_gateway);
                break;
            case "401":
                errorMsg = getString(R.string.str_unauthorzed);
                break;
            case "504":
                errorMsg = getString(R.string.str_bad_gateway);
                break;
            case "500":
                errorMsg = getString(R.string.str_bad_gateway);
                break;
            case "400":
                errorMsg = getString(R.string.str_bad_request);
                break;
            case "0":
                errorMsg = getString(R.string.str_socket_timeout);//SocketTimeoutException
                break;
            case "100": //Network Unavailable
                errorMsg = getString(R.string.str_require_connection);
                break;
        }

        hideDownloadContainer();

        Timber.d("Error Msg %s", errorMsg);

        Snackbar.make(this.rootView, errorMsg, Snackbar.LENGTH_LONG).show();

    }

    @Override
    public void enablePhotoView() {
        imgThumbNail.setClickable(true);
    }

    @Override
    public void disablePhotoView() {
        imgThumbNail.setClickable(false);
    }

    @Override
    public void showSelectPhotoMsg() {
        Snackbar.make(this.rootView, "Please select photo", Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void enableUploadButton() {
        btnUpload.setEnabled(true);
    }

    @Override
    public void disableUploadButton() {
        btnUpload.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes are ignored. showDownloadContainer runs for every crop result,
        // including a cancelled crop, before resultCode is checked.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            showDownloadContainer();

            if (resultCode == RESULT_OK) {

                imgThumbNail.setImageURI(result.getUri());

                // The bitmap is read back from the ImageView rather than decoded on its own, and
                // this cast throws ClassCastException if the drawable set from the URI is not a
                // BitmapDrawable.
                BitmapDrawable drawable = (BitmapDrawable) imgThumbNail.getDrawable();

                Bitmap bitmap = drawable.getBitmap();

                scaleAndSave(bitmap);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Limits the width to 900 pixels, keeping the height/width ratio through
     * Utality.getRatioDimen, saves the result as PNG and shows a 400-wide preview of the saved
     * file.
     */
    private void scaleAndSave(Bitmap bitmap) {

        int width = bitmap.getWidth();

        int height = bitmap.getHeight();

        double ratio = (double) height / (double) width;

        Timber.i("RATIO " + ratio);

        // Only wider images are shrunk: 1800x1200 gives a ratio of 0.667 and a width of 900, while
        // a 700-wide image keeps its size.
        if (width > 900) {

            height = Utality.getRatioDimen(ratio, 900);

            width = 900;
        }

        Timber.d("WIDTH %d HEIGHT %d", width, height);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // PNG is lossless, so Bitmap.compress ignores the quality value 72.
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 72, stream);

        // The path is built by string concatenation, so getDataDirectory must end with a
        // separator; the fixed name means each crop replaces the one before, so the old file is
        // deleted first.
        File file = new File(PageWerkzApp.getDataDirectory() + "test.png");

        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();

            FileOutputStream fo = new FileOutputStream(file);

            fo.write(stream.toByteArray());

            fo.close();

        } catch (IOException ex) {
            ex.getLocalizedMessage();
            ex.printStackTrace();
            // Deleting the file on failure makes the exists check below skip the preview, which
            // leaves the image set from the URI in the thumbnail.
            file.delete();
        }

        Timber.d("RESZE WIDTH %d RESIZE HEIGHT %d", 400, Utality.getRatioDimen(ratio, 400));

        if (file.exists()) {

            // Clears the old image first; caching is off because the file name never changes, and
            // a cached copy would show the previous crop.
            imgThumbNail.setImageBitmap(null);
            if (PageWerkzApp.isTablet()) {
                Glide.with(this).load(new File(PageWerkzApp.getDataDirectory() + "test.png"))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .fitCenter()
                        .override(400, Utality.getRatioDimen(ratio, 400))
                        .into(imgThumbNail);
            } else {
                Glide.with(this).load(new File(PageWerkzApp.getDataDirectory() + "test.png"))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .fitCenter()
                        .override(400, Utality.getRatioDimen(ratio, 400))
                        .into(imgThumbNail);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // deletePhoto runs here and again in onDestroy once back finishes the activity, so it can
        // run twice for one exit.
        presenter.deletePhoto();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        presenter.deletePhoto();
        super.onDestroy();
    }

}
