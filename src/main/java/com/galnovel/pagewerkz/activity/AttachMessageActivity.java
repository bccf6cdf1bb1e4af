/*
 * Sends a reminder from the page's message box to the students listed in the "Students" extra and
 * reports the result. On Send, the assignment id, the student ids and the trimmed message go to
 * PageWerkzApp.sendReminder, with this activity as the CallBackAPI listener; only its outcome
 * callbacks do anything.
 */
package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;

/**
 * Reminder to the students who have not submitted an assignment yet. Started with the extras
 * "ActivityName", "DueDate", "idAssignment" and "Students" (their user ids, a String[]); the
 * message goes to them as a notification.
 */
public class AttachMessageActivity extends AppCompatActivity implements CallBackAPI {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_message);
        TextView txtActivityName = findViewById(R.id.txtAttachActivityName);
        txtActivityName.setText(getIntent().getStringExtra("ActivityName"));
        EditText etMessage = findViewById(R.id.etAttachMessage);
        // The extras and the text are read again at each tap, so each tap starts its own send.
        findViewById(R.id.btnAttachSend).setOnClickListener(view -> PageWerkzApp.sendReminder(getIntent().getStringExtra("idAssignment"),
                getIntent().getStringArrayExtra("Students"), etMessage.getText().toString().trim(), this));
    }

    /**
     * Start, progress and scroll events from the send are not used.
     */
    @Override
    public void onStart(String url, CallBackSource source) {
    }

    @Override
    public void onSuccess(String result, CallBackSource source) {
        Toast.makeText(this, R.string.str_reminder_sent, Toast.LENGTH_SHORT).show();
        // The screen closes only after a successful send.
        finish();
    }

    @Override
    public void onFailure(String error, CallBackSource source) {
        // On failure the screen stays open with the typed message, so the user can tap Send again.
        Toast.makeText(this, R.string.str_internet_problem, Toast.LENGTH_SHORT).show();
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
