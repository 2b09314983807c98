/*
 * Resets the lock PIN from a form with the account password, a new PIN and its confirmation. Each
 * field has a FieldValidator. The reset button runs all three validators, then checks the
 * connection, disables the form and sends a ResetPinRequest through lockAuth.resetPin. If the
 * response is valid, the returned pin token and the new PIN are saved locally and a snackbar
 * closes the screen. Otherwise the form is enabled again and an error is shown. The subtitle
 * follows the user LiveData.
 */
package com.aldaza.tert.components.auth;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.models.API.ResetPinRequest;
import com.aldaza.tert.utils.validator.EmptyFieldValidation;
import com.aldaza.tert.utils.validator.FieldValidator;
import com.aldaza.tert.utils.validator.IntegerFieldValidation;
import com.aldaza.tert.utils.validator.SimpleValidation;

public class ForgotPinActivity extends AppCompatActivity {
    private ViewGroup viewGroup;

    private TextInputLayout pwdLyt;
    private TextInputLayout pinLyt;
    private TextInputLayout confPinLyt;

    private TextInputEditText pinEt;
    private TextInputEditText confPinEt;
    private TextInputEditText pwdEt;

    private Button resetBtn;

    private FieldValidator pwdFieldValidator;
    private FieldValidator pinValidator;
    private FieldValidator confPinValidator;

    private ProgressBar progress;
    private TextView subtitleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_pin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        pinLyt = findViewById(R.id.pin_lyt);
        confPinLyt = findViewById(R.id.conf_pin_lyt);
        pwdLyt = findViewById(R.id.pwd_lyt);

        pinEt = findViewById(R.id.pin_et);
        confPinEt = findViewById(R.id.conf_pin_et);
        pwdEt = findViewById(R.id.pwd_et);

        resetBtn = findViewById(R.id.reset_btn);
        progress = findViewById(R.id.progress_horizontal);
        subtitleTv = findViewById(R.id.subtitle);

        // Observables
        TertApp.instance.getUserLiveData().observe(this, user -> {
            if (null != user) {
                subtitleTv.setText(getString(R.string.forgot_pin_subtitle, user.getFirstName()));
            }
        });

        init();
    }

    private void init() {
        createValidators();
        resetBtn.setOnClickListener(this::resetPin);
    }

    private void resetPin(View view) {
        // The fields are checked before the connection, so field errors show even when offline.
        if (!validateFields()) {
            showError(getString(R.string.missing_field_error_message));
            return;
        }

        if (!TertApp.instance.hasConnection()) {
            showError(getString(R.string.no_connection_error_message));
            return;
        }

        showProgress(true);
        // The inputs and the button stay disabled until the response arrives, which stops a second
        // request from being sent.
        setEnable(false, pinEt, confPinEt, pwdEt, resetBtn);
        // The request takes the password, the new PIN and the confirmation, in that order.
        ResetPinRequest requestObj = new ResetPinRequest(pwdEt.getText().toString(), pinEt.getText().toString(), confPinEt.getText().toString());

        // Observed with this activity as owner, so no callback arrives after the activity is
        // destroyed.
        TertApp.instance.lockAuth.resetPin(requestObj).observe(this, pinTokenResponse -> {
            setEnable(true, pinEt, confPinEt, pwdEt, resetBtn);
            showProgress(false);

            if (pinTokenResponse.isValidPin()) {
                // Both the token from the response and the PIN the user typed are stored before
                // the screen closes.
                TertApp.instance.lockAuth.savePinToken(pinTokenResponse.getPin());
                TertApp.instance.lockAuth.savePin(requestObj.getPin());

                // The screen finishes when the snackbar is dismissed, whether it times out or
                // Close is tapped.
                Snackbar.make(viewGroup, R.string.pin_reset_success_message, Snackbar.LENGTH_SHORT)
                        .addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);
                                finish();
                            }
                        })
                        .setAction("Close", v -> ForgotPinActivity.this.finish())
                        .show();
            } else {
                String message = pinTokenResponse.getMessage();
                // The server's message is shown when there is one; otherwise a default text is
                // shown.
                showError(message == null ? getString(R.string.error_message_pin_reset) : message);
            }
        });
    }

    private void createValidators() {
        EmptyFieldValidation emptyFieldValidation = new EmptyFieldValidation(getString(R.string.empty_field_prompt));

        SimpleValidation pinLengthValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String text) {
                return text.length() == 4;
            }

            @Override
            public String getError() {
                return getString(R.string.invalid_pin_length_prompt);
            }
        };

        // Compares with the PIN field as it is when validation runs, so changing the first PIN can
        // make an already checked confirmation fail on the next check.
        SimpleValidation pinMatchValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String val) {
                if (pinEt.getText() == null) {
                    return false;
                } else {
                    return val.equals(pinEt.getText().toString());
                }
            }

            @Override
            public String getError() {
                return getString(R.string.error_message_pin_mismatch);
            }
        };

        IntegerFieldValidation integerFieldValidation = new IntegerFieldValidation(getString(R.string.invalid_pin_content_message));

        // Turns on text-change validation for a field the first time the listener fires for it;
        // later calls change nothing.
        FieldValidator.ValidationListener validationListener = (text, validation, validator) -> {
            if (!validator.isTextChangeValidationEnabled()) {
                validator.enableTextChangeValidation();
            }
        };

        this.pwdFieldValidator = new FieldValidator(pwdEt, null, validationListener);
        pwdFieldValidator.setValidations(emptyFieldValidation);
        
        this.pinValidator = new FieldValidator(pinEt, null, validationListener);
        // The length and integer validation objects are shared by both PIN fields.
        pinValidator.setValidations(pinLengthValidation, integerFieldValidation);

        this.confPinValidator = new FieldValidator(confPinEt, null, validationListener);
        confPinValidator.setValidations(pinLengthValidation, integerFieldValidation, pinMatchValidation);
    }

    private boolean validateFields() {
        // All three validators run before their results are combined, so each field shows its own
        // error; e.g. an empty password and a three-digit PIN are flagged at the same time.
        boolean pwd = pwdFieldValidator.validate();
        boolean pin = pinValidator.validate();
        boolean confPin = confPinValidator.validate();

        return pwd && pin && confPin;
    }

    private void showError(String error) {
        Snackbar.make(viewGroup, error, Snackbar.LENGTH_LONG).show();
    }

    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Applies the same enabled state to each view passed in.
     */
    private void setEnable(boolean enable, View... views) {
        for (View view : views) {
            view.setEnabled(enable);
        }
    }


}
