/*
 * Declares the two interfaces the registration screen and its presenter share: the presenter takes
 * the form fields, and the view shows the outcome.
 */
package com.galnovel.pagewerkz.register.contract;

public interface RegisterContract {

    interface Presenter {
        void doRegister(String displayName, String userName, String password,String confirmPassword, String schoolCode);

    }


    interface View {
        void showLoading();
        void hideKeyboard();
        void hideLoading();
        void gotoReadingRoom();
        void closeRegister();
        void showDialog(String message);

    }
}
