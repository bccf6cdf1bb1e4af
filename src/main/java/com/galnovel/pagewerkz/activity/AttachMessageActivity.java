package com.galnovel.pagewerkz.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.pagewerkz.R;

/**
 * Reminder to the students who have not submitted an assignment yet. Started with the extras
 * "ActivityName", "DueDate", "idAssignment" and "Students" (their user ids, a String[]).
 */
public class AttachMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_message);
        TextView txtActivityName = findViewById(R.id.txtAttachActivityName);
        txtActivityName.setText(getIntent().getStringExtra("ActivityName"));
    }
}
