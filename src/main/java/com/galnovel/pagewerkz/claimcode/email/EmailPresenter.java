/*
 * Sends an entered email to PageWerkzApp.registerEmail and turns the numeric status it reports
 * into view actions. checkEmailIsValid locks the email box and Continue, keeps the address, and
 * passes this presenter as the callback. onSuccess and onFailure then read the status, pick a
 * message or the next screen, and unlock the controls for the statuses they handle.
 */
package com.galnovel.pagewerkz.claimcode.email;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

public class EmailPresenter implements EmailContract.MyPresenter, CallBackAPI {
    private EmailContract.MyView view;
    /**
     * Kept so onFailure can hand the checked address to the password screen.
     */
    private String targetEmail;

    public EmailPresenter(EmailContract.MyView view) {
        this.view = view;
    }


    @Override
    public void checkEmailIsValid(String targetEmail) {
        view.disableEmailBox();
        view.disableContinue();
        this.targetEmail = targetEmail;
        PageWerkzApp.registerEmail(targetEmail, this);
    }

    @Override
    public void onStart(String message, CallBackSource source) {


    }

    @Override
    public void onSuccess(String result, CallBackSource source) {
        if (source.equals(CallBackSource.EMAIL_REGISTER)) {
            // result must be a numeric status string; 200 leads to the existing-user message.
            if (Integer.parseInt(result) == 200) {
                view.showUserExist();
                view.enableEmailBox();
                view.enableContinue();
            }

        }
    }

    @Override
    public void onFailure(String result, CallBackSource source) {
        if (source.equals(CallBackSource.EMAIL_REGISTER)) {
            // Status 400 moves on to password registration with the stored address, -1 shows the
            // connection message, and any other status only unlocks the controls; each branch
            // unlocks them.
            if (Integer.parseInt(result) == 400) {
                view.showPasswordRegister(targetEmail);
                view.enableEmailBox();
                view.enableContinue();
            } else if (Integer.parseInt(result) == -1) {
                view.showInternetConnection();
                view.enableEmailBox();
                view.enableContinue();
            } else {
                view.enableEmailBox();
                view.enableContinue();
            }

        }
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
