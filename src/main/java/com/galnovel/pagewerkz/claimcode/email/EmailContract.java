/*
 * Pairs the view callbacks and presenter entry for the email step: the presenter checks an
 * address, and the view toggles input and reports results.
 */
package com.galnovel.pagewerkz.claimcode.email;

public interface EmailContract {

    interface MyView {
        void showLoading();

        void hideLoading();

        void showPasswordRegister(String email);

        void showUserExist();

        void enableEmailBox();

        void disableEmailBox();

        void disableContinue();

        void enableContinue();

        void showInternetConnection();
    }

    interface MyPresenter {

        void checkEmailIsValid(String email);
    }
}
