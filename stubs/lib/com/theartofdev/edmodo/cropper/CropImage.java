// Stand-in for the unserved image cropper (com.theartofdev.edmodo:android-image-cropper): starts
// CropImageActivity with the crop options and reads the cropped image's result back.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE_URI = "com.theartofdev.edmodo.cropper.SOURCE_URI";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_COMPRESS_FORMAT = "com.theartofdev.edmodo.cropper.COMPRESS_FORMAT";
    static final String EXTRA_BORDER_LINE_COLOR = "com.theartofdev.edmodo.cropper.BORDER_LINE_COLOR";
    static final String EXTRA_GUIDELINES_COLOR = "com.theartofdev.edmodo.cropper.GUIDELINES_COLOR";
    static final String EXTRA_BORDER_LINE_THICKNESS = "com.theartofdev.edmodo.cropper.BORDER_LINE_THICKNESS";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR";

    private CropImage() {
    }

    /** @param uri the image to crop, or null to let the user pick one first */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result CropImageActivity sent back, or null when it sent none (cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        private ActivityBuilder(Uri uri) {
            options.putExtra(EXTRA_SOURCE_URI, uri);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putExtra(EXTRA_GUIDELINES, guidelines);
            return this;
        }

        // RECTANGLE, the only shape, is the one CropImageView crops.
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            // The shape argument is ignored, so crops are always rectangular. The library can also
            // crop to an oval.
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.putExtra(EXTRA_COMPRESS_FORMAT, format);
            return this;
        }

        public ActivityBuilder setBorderLineColor(int color) {
            options.putExtra(EXTRA_BORDER_LINE_COLOR, color);
            return this;
        }

        public ActivityBuilder setGuidelinesColor(int color) {
            options.putExtra(EXTRA_GUIDELINES_COLOR, color);
            return this;
        }

        public ActivityBuilder setBorderLineThickness(float thickness) {
            options.putExtra(EXTRA_BORDER_LINE_THICKNESS, thickness);
            return this;
        }

        /** Starts CropImageActivity; the result arrives with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(options).setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image file. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
