/*
 * Splits the photo screen into two roles: View lists the UI steps the activity carries out when
 * asked, and Presenter lists the user actions the activity passes on from its clicks and exit
 * paths.
 */
package com.galnovel.pagewerkz.phototaking.contract;

import android.content.Context;

public interface PhotoTakingContract {

    interface View {

        void showImagePickerDialog();

        void showUploadProgress(long progress, long maxSize);

        void hideProgress();

        void hideUploadButton();

        void showUploadButton();

        void closeActivity();

        void showDownloadContainer();

        void hideDownloadContainer();

        void lockOrientation();

        void unLockOrientation();

        /**
         * PhotoTakingActivity treats this argument as a status code such as "404" or "0" and looks
         * up the message itself.
         */
        void showUploadError(String errorMsg);

        void enablePhotoView();

        void disablePhotoView();

        void showSelectPhotoMsg();

        void enableUploadButton();

        void disableUploadButton();
    }

    interface Presenter {

        void onImageClick();

        void uploadPhoto();

        void deletePhoto();

        /**
         * The activity passes its base context here.
         */
        void cancelUpload(Context context);
    }
}
