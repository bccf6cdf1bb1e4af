/*
 * Reads the typed email, asks PageWerkzApp to send the reset request with this activity as the
 * callback, and shows the outcome in the message text. The start, progress and scroll callbacks
 * are left empty here.
 */
package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;

/**
 * Password reset screen, opened from the account tab: the server sends the account's owner a
 * link to reset the password.
 */
public class ForgetPasswordActivity extends AppCompatActivity implements CallBackAPI {

    EditText etEmail;
    Button btnSend;
    TextView txtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        etEmail = findViewById(R.id.et_forget_email);
        btnSend = findViewById(R.id.btn_send_reset);
        txtMessage = findViewById(R.id.txt_forget_message);
        // The text is trimmed, so spaces around the address are not sent. An empty field is sent
        // as it is.
        btnSend.setOnClickListener(view -> PageWerkzApp.forgetPassword(etEmail.getText().toString().trim(), this));
    }

    @Override
    public void onStart(String url, CallBackSource source) {
    }

    @Override
    public void onSuccess(String result, CallBackSource source) {
        // The field is read again when the reply arrives. If the user edits it after tapping Send,
        // the message shows the edited text rather than the address that was sent.
        txtMessage.setText(getString(R.string.str_reset_link_sent, etEmail.getText().toString().trim()));
    }

    @Override
    public void onFailure(String error, CallBackSource source) {
        // Only the code "404" has its own message. Every other failure code is shown as an
        // internet problem.
        txtMessage.setText(error.equals("404") ? R.string.str_no_account_email : R.string.str_internet_problem);
    }

    @Override
    public void onProgress(long written, long total, String url, CallBackSource source) {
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
