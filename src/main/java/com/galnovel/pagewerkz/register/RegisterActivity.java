/*
 * Collects a display name, username, password and confirmation, validates them, and passes them to
 * RegisterPresenter along with a claim code from the launching intent. The presenter drives this
 * activity back through the RegisterContract.View methods: the loading dialog, the keyboard,
 * message dialogs and, on success, gotoReadingRoom. gotoReadingRoom resets the main activity's
 * tabs and starts MainActivity again. Every username edit is mirrored into PageWerkzApp at once,
 * and the normalized name is stored again after a successful registration.
 */
package com.galnovel.pagewerkz.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.register.contract.RegisterContract;
import com.galnovel.pagewerkz.register.presenter.RegisterPresenter;
import com.galnovel.pagewerkz.utils.Utality;
import com.galnovel.pagewerkz.utils.UtilFunctions;

import timber.log.Timber;

public class RegisterActivity extends AppCompatActivity implements RegisterContract.View {

    Toolbar toolbar;
    TextInputEditText etDisplayName, etUserName, etPassword, etConfirmPass;
    Button btnRegister;

    RegisterPresenter presenter;
    ProgressDialog dialog;

    /**
     * onCreate replaces this with the CLAIM_CODE extra, which is null when the intent has none;
     * that value goes unchanged to doRegister.
     */
    String claimCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        dialog = new ProgressDialog(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        presenter = new RegisterPresenter(this);

        initIDs();

        claimCode = getIntent().getStringExtra("CLAIM_CODE");

        // catchEvent registers listeners on the views found by initIDs, so it must run after it.
        catchEvent();
    }


    private void catchEvent() {
        etUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Timber.d("REGISTER");
                // Stores the raw, untrimmed text on every keystroke. For example, typing "Bob "
                // leaves "Bob " stored until gotoReadingRoom saves "bob".
                PageWerkzApp.setUsername(s.toString());
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before validation; when offline, only a dialog appears
                // and no field errors are set.
                if (Utality.isNetworkAvailable()) {
                    checkValidate();
                } else {
                    showDialog(getString(R.string.str_internet_problem));
                }


            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRegister();

            }
        });
    }

    private void checkValidate() {
        String displayName = etDisplayName.getText().toString().trim();
        String userName = etUserName.getText().toString().trim().toLowerCase();
        String password = etPassword.getText().toString().trim();
        String confirmPass = etConfirmPass.getText().toString().trim();

        // Clearing the error first means the final getError check reflects this run only, not
        // errors left from an earlier tap.
        etUserName.setError(null);
        if (userName.length() == 0)
            etUserName.setError(getString(R.string.str_username_empty));
        else {
            // PageWerkzApp.checkEmail selects the username rule: 1 requires an email format, and 0
            // requires isValidUserName to return "Valid". With any other value, any non-empty
            // username passes.
            if (PageWerkzApp.checkEmail == 1) {
                if (!Utality.isValidEmail(userName))
                    etUserName.setError(getString(R.string.str_check_emailformat));
            } else if (PageWerkzApp.checkEmail == 0) {
                if (!UtilFunctions.isValidUserName(userName).equals("Valid"))
                    etUserName.setError(getString(R.string.str_username_not_space));
            }
        }

        // The other fields are flagged too, but registration is sent only without a username
        // error.
        if (displayName.length() == 0)
            etDisplayName.setError(getString(R.string.str_displayname_empty));
        else if (password.length() == 0)
            etPassword.setError(getString(R.string.str_password_empty));
        else if (confirmPass.length() == 0)
            etConfirmPass.setError(getString(R.string.str_confirmpassword_empty));
        else if (!etPassword.getText().toString().trim().equals(etConfirmPass.getText().toString().trim())) {
            // The passwords are compared after trimming, so "abc " and "abc" count as a match.
            etConfirmPass.setError(getString(R.string.str_passwordmismatch));
        } else if (etUserName.getError() == null) // do register
        {
            // confirmPass is sent even though at this point it equals password.
            presenter.doRegister(displayName, userName, password, confirmPass, claimCode);
        }
    }


    private void initIDs() {
        etDisplayName = (TextInputEditText) findViewById(R.id.input_displayname);
        etUserName = (TextInputEditText) findViewById(R.id.input_email);
        etPassword = (TextInputEditText) findViewById(R.id.input_password);
        etConfirmPass = (TextInputEditText) findViewById(R.id.input_confirm_password);
        // The username field uses the layout id input_email and the register button uses
        // btn_return_auth.
        btnRegister = (Button) findViewById(R.id.btn_return_auth);
    }

    @Override
    public void showLoading() {
        dialog.setMessage(getString(R.string.str_registering));
        dialog.show();
    }

    @Override
    public void hideLoading() {
        dialog.dismiss();
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etUserName.getWindowToken(), 0);
    }

    @Override
    public void closeRegister() {
        finish();
    }

    @Override
    public void gotoReadingRoom() {
        // Resets and finishes the existing main activity, then starts a new MainActivity in a new
        // task. PageWerkzApp.getMainActivity must return a live instance for these calls to
        // succeed.
        AccountFragment.ShowHideControl();
        MainActivity mainBaseActivity = PageWerkzApp.getMainActivity();
        mainBaseActivity.tabAdapter.notifyDataSetChanged();
        // viewPager is static on MainActivity, so this selects the first page of whichever pager
        // it currently holds.
        MainActivity.viewPager.setCurrentItem(0);
        mainBaseActivity.resetTabs();
        mainBaseActivity.tabAdapter.notifyDataSetChanged();
        mainBaseActivity.setupTabIcons();
        mainBaseActivity.finish();


        Timber.d("REGISTER SAVE");
        // The stored username is the name that was registered: trimmed and lower-cased.
        PageWerkzApp.setUsername(etUserName.getText().toString().trim().toLowerCase());

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void showDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only messages that start with "Provided" send the user to MainActivity
                        // and close this screen; for any other message, OK just dismisses the
                        // dialog.
                        if (message.startsWith("Provided")) {
                            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
        // This local alert shadows the ProgressDialog field, so hideLoading does not dismiss it.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
