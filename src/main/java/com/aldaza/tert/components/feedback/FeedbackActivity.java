/*
 * Collects a title, a description and a category from a form and posts them together as one
 * feedback item through the cloud helper. The send only happens once both text fields are
 * non-empty. When the returned event reports back, the activity closes itself and hands its caller
 * a result code plus a message under the "data" extra. On success that is RESULT_OK with the
 * server's message or a default text. On failure it is RESULT_CANCELED with a fixed failure note.
 */
package com.aldaza.tert.components.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.cloud.CloudEvent;
import com.aldaza.tert.components.commons.cloud.GeneralCloudApp;
import com.aldaza.tert.models.API.APIResponse;
import com.aldaza.tert.models.Feedback;

public class FeedbackActivity extends AppCompatActivity {
    private EditText titleEt;
    private EditText descEt;
    private Spinner spinner;
    private Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedack);

        titleEt = findViewById(R.id.title_et);
        descEt = findViewById(R.id.desc_et);
        spinner = findViewById(R.id.spinner);
        btn = findViewById(R.id.send_btn);

        btn.setOnClickListener(v -> {
            onSend(v);
        });


        // The three category labels are fixed here, and the text of whichever one is selected is
        // what gets sent as the feedback type.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Report a Bug", "Request a Feature", "General"});
        spinner.setAdapter(adapter);
    }

    private void onSend(View v) {
        EditText ets[] = new EditText[]{titleEt, descEt};
        // Marks from an earlier tap are removed first, so after this tap only fields that are
        // still empty carry an error.
        clearErrors(ets);
        // Missing fields get an error mark and nothing is sent.
        if (!checkEmpty(ets)) {
            return;
        }

        CloudEvent<Boolean, APIResponse> event = GeneralCloudApp.postFeedback(new Feedback(
                titleEt.getText().toString(),
                descEt.getText().toString(),
                spinner.getSelectedItem().toString()
        ));

        // The callback only receives a success flag, so the response is read from the event
        // itself; a successful event with no data falls back to "Feedback Sent".
        event.subscribe((success) -> {
            if (success) {
                APIResponse res = event.getData();
                finishUp(true, res == null ? "Feedback Sent" : res.getMessage());
            } else {
                finishUp(false, "Could not send feedback");
            }
        });
    }

    /**
     * Every field is checked instead of stopping at the first empty one, so all of them get
     * marked. For example, title "Crash" with an empty description marks only the description and
     * returns false.
     */
    private boolean checkEmpty(EditText... ets) {
        boolean filled = true;
        for (EditText et : ets) {
            if (et.getText().toString().isEmpty()) {
                showError(et, "Field is required");
                filled = false;
            }
        }
        return filled;
    }

    private void clearErrors(EditText... ets) {
        for (EditText et : ets) {
            et.setError(null);
        }
    }

    private void showError(EditText et, String err) {
        et.setError(err);
    }

    /**
     * Ends this screen and returns the outcome to the caller; the message always travels under the
     * "data" extra, whichever result code is set.
     */
    private void finishUp(boolean success, String message) {
        Intent retIntent = new Intent();
        retIntent.putExtra("data", message);
        setResult(success ? RESULT_OK : RESULT_CANCELED, retIntent);
        finish();
    }
}
