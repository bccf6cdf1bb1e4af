/*
 * Final step of claiming a code, where the user sets a preferred name and password. The email,
 * claim code and type arrive as arguments and are passed into a PasswordPresenter. Focus listeners
 * tint each field, and Continue validates all three fields before asking the presenter to
 * register. On success the presenter calls showSuccessDialog, which shows the added count briefly,
 * then opens MainActivity and closes the host ClaimCodeActivity.
 */
package com.galnovel.pagewerkz.claimcode.password;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.claimcode.ClaimCodeActivity;
import com.galnovel.pagewerkz.utils.Utality;

public class FragmentPasswordRegister extends Fragment implements PasswordContract.myView {
    private EditText nameEditText, passwordEditText, confirmEditText;
    private TextView nameTitle, passwordTitle, confirmTitle;
    private Button continueButton;
    private PasswordPresenter presenter;
    private TextInputLayout nameInputLayout, passwordInputLayout, confirmInputLayout;
    /**
     * Argument keys written by getInstance and read back in onViewCreated; both sides must use
     * these same constants.
     */
    private static final String KEY_CLAIM_PASSWORD = "key_claim_password";
    private static final String KEY_TYPE_PASSWORD = "key_type_password";
    private static final String KEY_EMAIL_PASSWORD = "key_email_password";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching; the fragment manager adds the returned view, and
        // onViewCreated wires listeners to these references.
        View view = inflater.inflate(R.layout.fragment_password_registaration, container, false);
        nameEditText = (EditText) view.findViewById(R.id.et_pref_name);
        passwordEditText = (EditText) view.findViewById(R.id.et_new_password);
        confirmEditText = (EditText) view.findViewById(R.id.et_password_reg_confirm);

        nameTitle = (TextView) view.findViewById(R.id.tv_pref_name_title);
        passwordTitle = (TextView) view.findViewById(R.id.tv_new_password_title);
        confirmTitle = (TextView) view.findViewById(R.id.tv_password_reg_confirm_title);

        continueButton = (Button) view.findViewById(R.id.btn_continue_password);
        nameInputLayout = (TextInputLayout) view.findViewById(R.id.til_et_pref_name);
        passwordInputLayout = (TextInputLayout) view.findViewById(R.id.til_new_password);
        confirmInputLayout = (TextInputLayout) view.findViewById(R.id.til_password_reg_confirm);
        return view;

    }

    /**
     * The email, claim code and type are stored as arguments and read back unconditionally in
     * onViewCreated, so this factory must be used.
     */
    public static FragmentPasswordRegister getInstance(String email, String claimCode, String type) {
        Bundle args = new Bundle();
        args.putString(KEY_CLAIM_PASSWORD, claimCode);
        args.putString(KEY_TYPE_PASSWORD, type);
        args.putString(KEY_EMAIL_PASSWORD, email);
        FragmentPasswordRegister passwordReg = new FragmentPasswordRegister();
        passwordReg.setArguments(args);
        return passwordReg;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment does not use these values itself; they only pass through to the presenter,
        // which sends them with the registration.
        String claimCode = getArguments().getString(KEY_CLAIM_PASSWORD);
        String claimType = getArguments().getString(KEY_TYPE_PASSWORD);
        String claimEmail = getArguments().getString(KEY_EMAIL_PASSWORD);


        presenter = new PasswordPresenter(this, claimCode, claimType, claimEmail);


        // All three focus listeners follow one pattern: title and underline switch between
        // selected and unselected colors, and any error on that field is cleared on both gaining
        // and losing focus.
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    changeSelectedColor(nameTitle);
                    // set the name editText color selected
                    nameEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.selected_text_color), PorterDuff.Mode.SRC_ATOP);
                    nameInputLayout.setError(null);
                } else {
                    changeUnselectedColor(nameTitle);
                    // set the name editText color unselected
                    nameEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.unselected_text_color), PorterDuff.Mode.SRC_ATOP);
                    nameInputLayout.setError(null);
                }
            }
        });

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    changeSelectedColor(passwordTitle);
                    // set the password editText color selected
                    passwordEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.selected_text_color), PorterDuff.Mode.SRC_ATOP);
                    passwordInputLayout.setError(null);
                } else {
                    changeUnselectedColor(passwordTitle);
                    // set the password editText color unselected
                    passwordEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.unselected_text_color), PorterDuff.Mode.SRC_ATOP);
                    passwordInputLayout.setError(null);
                }
            }
        });

        confirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    changeSelectedColor(confirmTitle);
                    // set the confirm editText color selected
                    confirmEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.selected_text_color), PorterDuff.Mode.SRC_ATOP);
                    confirmInputLayout.setError(null);
                } else {
                    changeUnselectedColor(confirmTitle);
                    // set the confirm editText color unselected
                    confirmEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.unselected_text_color), PorterDuff.Mode.SRC_ATOP);
                    confirmInputLayout.setError(null);
                }
            }
        });

        continueButton.setOnClickListener(v -> {
            // Fields are read at click time and not trimmed, so a name of only spaces counts as
            // filled.
            String username = nameEditText.getText().toString();
            String password = passwordEditText.getText().toString();
            String comfirmPassword = confirmEditText.getText().toString();

            // Each field is checked on its own so every empty one shows its error in the same
            // click, rather than stopping at the first.
            if (username.isEmpty()) {
                nameInputLayout.setError(getString(R.string.str_check_nameformat));
                nameTitle.setTextColor(getResources().getColor(R.color.red_normnal));
            } else {
                nameInputLayout.setError(null);
                nameTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
            }

            if (password.isEmpty()) {
                passwordInputLayout.setError(getString(R.string.str_check_newpwdformat));
                passwordTitle.setTextColor(getResources().getColor(R.color.red_normnal));
            } else {
                passwordInputLayout.setError(null);
                passwordTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
            }

            if (comfirmPassword.isEmpty()) {
                // The confirm field reuses the new-password message.
                confirmInputLayout.setError(getString(R.string.str_check_newpwdformat));
                confirmTitle.setTextColor(getResources().getColor(R.color.red_normnal));
            } else {
                confirmInputLayout.setError(null);
                confirmTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
            }

            // don't register while a required field is still empty
            if (username.isEmpty() || password.isEmpty() || comfirmPassword.isEmpty()) {
                return;
            }

            // Only once all three are filled are the passwords compared exactly; "abc" against
            // "abd" puts the mismatch error on the confirm field and sends nothing.
            if (password.equals(comfirmPassword)) {
                // Without a network only a toast appears and Continue stays enabled, since the
                // presenter is never called.
                if (Utality.isNetworkAvailable()) {
                    // Password goes first, then name, matching registerUser(preferPassword,
                    // preferName); the presenter disables Continue until the request returns.
                    presenter.registerUser(password, username);
                } else {
                    Toast.makeText(getActivity(), "No internet connection!", Toast.LENGTH_LONG).show();
                }
            } else {
                confirmInputLayout.setError(getString(R.string.str_check_mismatch_format));
                confirmTitle.setTextColor(getResources().getColor(R.color.red_normnal));
            }


        });
    }

    /**
     * Both color helpers use getContext(), so they need the fragment attached.
     */
    private void changeSelectedColor(TextView view) {
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_text_color));
    }

    private void changeUnselectedColor(TextView view) {
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.unselected_text_color));
    }

    @Override
    public void enableContinue() {
        // enableContinue and disableContinue are called by the presenter around each registration
        // request.
        continueButton.setEnabled(true);
    }

    @Override
    public void disableContinue() {
        continueButton.setEnabled(false);
    }

    @Override
    public void showSuccessDialog(String count) {
        // Built on getContext(), so it must run while the fragment is attached.
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_success_dialog);

        // set the dialog message text
        TextView text = (TextView) dialog.findViewById(R.id.txt_msg);
        // count is inserted as given, for example "3" yields "3 has been added on Reading Room.".
        String message = String.format("%s has been added on Reading Room.", count);
        text.setText(message);

        dialog.show();

        final Handler handler = new Handler();
        // After the delay the runnable closes the dialog, starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP so activities above an existing MainActivity in the task are
        // removed, and then closes the host via killMyself.
        final Runnable r = () -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            killMyself();
        };

        // Dismissing the dialog before the delay, for example with back, removes the pending
        // runnable so no navigation follows; when the runnable itself dismisses, the removal has
        // no effect because it is already running.
        dialog.setOnDismissListener(dialogInterface -> handler.removeCallbacks(r));

        handler.postDelayed(r, 1000);

    }

    /**
     * Requires the host to be a ClaimCodeActivity and hands closing over to it.
     */
    private void killMyself() {
        ((ClaimCodeActivity) getActivity()).killMyself();

    }
}
