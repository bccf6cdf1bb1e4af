/*
 * Password step: the presenter registers a name and password; the view toggles Continue and shows
 * success.
 */
package com.galnovel.pagewerkz.claimcode.password;

public interface PasswordContract {

    interface myView {

        void enableContinue();

        void disableContinue();

        void showSuccessDialog(String count);
    }

    interface myPresenter {

        void registerUser(String preferPassword, String preferName);
    }
}
