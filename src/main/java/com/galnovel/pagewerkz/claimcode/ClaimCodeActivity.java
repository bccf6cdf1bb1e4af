/*
 * Reads the claim code and type from the intent, then opens the email step with the course name.
 * startPasswordRegFragment replaces that step with the password step and passes it the email,
 * claim code and type. It puts the change on the back stack, so Back returns to the email step.
 * killMyself ends the flow.
 */
package com.galnovel.pagewerkz.claimcode;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.claimcode.email.FragmentEmailRegister;
import com.galnovel.pagewerkz.claimcode.password.FragmentPasswordRegister;

/**
 * Sign-up with a claim code, for guests: the email step, then the name and password step.
 */
public class ClaimCodeActivity extends AppCompatActivity {

    private String claimCode;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_code);
        // Both extras are read again on every onCreate, so they survive recreation through the
        // intent. Only the password step uses them.
        claimCode = getIntent().getStringExtra("key_claim_code");
        type = getIntent().getStringExtra("key_type");

        // This runs only on first creation. On recreation, the fragment the manager restored is
        // kept rather than replaced by a fresh email step.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.claim_code_container, FragmentEmailRegister.getInstance(getIntent().getStringExtra("key_course_name")))
                    .commit();
        }
    }

    public void startPasswordRegFragment(String email) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.claim_code_container, FragmentPasswordRegister.getInstance(email, claimCode, type))
                .addToBackStack(null)
                .commit();
    }

    public void killMyself() {
        finish();
    }
}
