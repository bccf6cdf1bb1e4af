/*
 * Screen where the user types an email while claiming a code. A text watcher checks the format on
 * every edit and enables Continue only for a well-formed address. Continue hands the text to an
 * EmailPresenter, which locks the controls until its callback arrives and then calls back into
 * this fragment's MyView methods. The course name shown on the screen comes from the arguments set
 * by getInstance.
 */
package com.galnovel.pagewerkz.claimcode.email;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.claimcode.ClaimCodeActivity;

public class FragmentEmailRegister extends Fragment implements EmailContract.MyView {
    private EditText emailEditText;
    private Button continueButton;
    /**
     * Argument key under which getInstance stores the course name that onViewCreated reads back.
     */
    private static final String KEY_COURSE_NAME = "key_course_name";
    private TextInputLayout emailInputLayout;
    private TextView emailTitle;
    private EmailPresenter presenter;
    private TextView coureNameTextView;
    private ConstraintLayout containerLayout;

    /**
     * Puts the course name in the arguments so it is restored when the fragment manager recreates
     * the fragment.
     */
    public static FragmentEmailRegister getInstance(String name) {
        Bundle args = new Bundle();
        args.putString(KEY_COURSE_NAME, name);
        FragmentEmailRegister emailReg = new FragmentEmailRegister();
        emailReg.setArguments(args);
        return emailReg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching (false) because the fragment manager adds the returned view
        // to container itself.
        View view = inflater.inflate(R.layout.fragment_email_registeration, container, false);
        continueButton = (Button) view.findViewById(R.id.btn_email_reg);
        emailEditText = (EditText) view.findViewById(R.id.et_email_reg);
        emailInputLayout = (TextInputLayout) view.findViewById(R.id.til_email_reg);
        containerLayout = (ConstraintLayout) view.findViewById(R.id.cl_email_container);
        coureNameTextView = (TextView) view.findViewById(R.id.tv_course_name);
        emailTitle = (TextView) view.findViewById(R.id.tv_email_reg_title);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are absent when the fragment is built without getInstance, in which case the
        // course name stays as laid out.
        if (getArguments() != null) {
            String courseName = getArguments().getString(KEY_COURSE_NAME);
            coureNameTextView.setText(courseName);
        }

        // Created after the views are bound, since the presenter's callbacks write straight to
        // them.
        presenter = new EmailPresenter(this);

        // add a listener to check email is the correct format
        emailEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {

                String email = editable.toString();

                if (isEmailValid(email)) {
                    emailInputLayout.setError(null);
                    continueButton.setEnabled(true);
                    emailTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
                } else {
                    emailInputLayout.setError(getString(R.string.str_check_emailformat));
                    continueButton.setEnabled(false);
                    emailTitle.setTextColor(getResources().getColor(R.color.red_normnal));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Focus recolors the title to the selected or unselected color whatever the current
        // validity of the text.
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    emailTitle.setTextColor(getResources().getColor(R.color.selected_text_color));
                } else {
                    emailTitle.setTextColor(getResources().getColor(R.color.unselected_text_color));
                }
            }
        });

        // The text is re-read on click; an empty box is ignored, otherwise the presenter locks the
        // box and this button until it reports back.
        continueButton.setOnClickListener(v -> {
            String email = emailEditText.getText().toString();
            if (!TextUtils.isEmpty(email)) {
                presenter.checkEmailIsValid(email);
            }

        });

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showPasswordRegister(String email) {
        // The answer may come after the user has left the screen.
        if (!isAdded()) {
            return;
        }
        ((ClaimCodeActivity) getActivity()).startPasswordRegFragment(email);

    }

    @Override
    public void showUserExist() {
        // getString and the Snackbar need an attached fragment, so a late answer is dropped.
        if (!isAdded()) {
            return;
        }
        // Anchored to Continue; Snackbar attaches to the nearest CoordinatorLayout above it, which
        // the CoordinatorLayout.LayoutParams cast below requires.
        Snackbar snackbar = Snackbar.make(continueButton, getString(R.string.str_email_exist), Snackbar.LENGTH_LONG);
        View snackbarLayout = snackbar.getView();
        CoordinatorLayout.LayoutParams param = (CoordinatorLayout.LayoutParams) snackbarLayout.getLayoutParams();
        // Gravity TOP shows the message at the top of that layout instead of the default bottom.
        param.gravity = Gravity.TOP;
        snackbarLayout.setBackgroundColor(Color.parseColor("#ff9500"));
        snackbarLayout.setLayoutParams(param);
        snackbar.show();

    }

    @Override
    public void enableEmailBox() {
        // Unlocks the box after each presenter outcome; disableEmailBox locks it while a check is
        // pending.
        emailEditText.setEnabled(true);

    }

    @Override
    public void disableEmailBox() {
        emailEditText.setEnabled(false);
    }

    @Override
    public void disableContinue() {
        continueButton.setEnabled(false);
    }

    @Override
    public void enableContinue() {
        continueButton.setEnabled(true);
    }

    @Override
    public void showInternetConnection() {
        if (!isAdded()) {
            return;
        }
        // Same layout as showUserExist, differing only in message and background color.
        Snackbar snackbar = Snackbar.make(continueButton, getString(R.string.str_connect_internet), Snackbar.LENGTH_LONG);
        View snackbarLayout = snackbar.getView();
        CoordinatorLayout.LayoutParams param = (CoordinatorLayout.LayoutParams) snackbarLayout.getLayoutParams();
        param.gravity = Gravity.TOP;
        snackbarLayout.setBackgroundColor(Color.parseColor("#fe003c"));
        snackbarLayout.setLayoutParams(param);
        snackbar.show();
    }

    /**
     * Null or empty text is rejected before matching Patterns.EMAIL_ADDRESS, which needs a dot in
     * the domain part.
     */
    private boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
