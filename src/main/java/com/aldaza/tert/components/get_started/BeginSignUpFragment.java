/*
 * First sign-up page. It takes an email, a password and a confirmation, checks them with
 * FieldValidator rules, and hands a TertUser holding the email and password to the hosting
 * activity. The activity must implement the listener interface, or attaching throws. The activity
 * answers with a LiveData<Boolean> that works as a busy flag: true disables every input and the
 * button, and false enables them again. Validators are built in onCreateView after the views are
 * looked up, because each one wraps an EditText.
 */
package com.aldaza.tert.components.get_started;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.textfield.TextInputLayout;
import com.aldaza.tert.R;
import com.aldaza.tert.TextUtils;
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.utils.validator.EmptyFieldValidation;
import com.aldaza.tert.utils.validator.FieldValidator;
import com.aldaza.tert.utils.validator.SimpleValidation;

public class BeginSignUpFragment extends Fragment {
    private OnBeginFragmentInteractionListener mListener;
    private EditText emailEt;
    private EditText pwdEt;
    private EditText confirmPwdEt;
    private TextInputLayout emailLyt;
    private TextInputLayout pwdLyt;
    private TextInputLayout confirmPwdLyt;
    private Button nextBtn;

    private FieldValidator emailFieldValidator;
    private FieldValidator pwdFieldValidator;
    private FieldValidator confPwdFieldValidator;

    /**
     * The host starts the sign-up step with the given user and returns a status in which true
     * means work is in progress.
     */
    public interface OnBeginFragmentInteractionListener {
        MutableLiveData<Boolean> onBegin(TertUser user);
    }

    public BeginSignUpFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_up_1, container, false);

        emailLyt = view.findViewById(R.id.email_lyt);
        emailLyt.setTag(false);

        pwdLyt = view.findViewById(R.id.pwd_lyt);
        pwdLyt.setTag(false);

        confirmPwdLyt = view.findViewById(R.id.conf_pwd_lyt);
        confirmPwdLyt.setTag(false);

        emailEt = view.findViewById(R.id.email_et);
        pwdEt = view.findViewById(R.id.pwd_et);
        confirmPwdEt = view.findViewById(R.id.conf_pwd_et);
        nextBtn = view.findViewById(R.id.next_btn);


        nextBtn.setOnClickListener(v -> {
            onNext();
        });
        // This must come after the findViewById calls above, because each FieldValidator is built
        // around one of those EditTexts.
        createValidators();


        return view;
    }

    private void createValidators() {
        // One empty-field rule instance is shared by the email and password validators.
        EmptyFieldValidation emptyFieldValidation = new EmptyFieldValidation(getString(R.string.empty_field_prompt));
        SimpleValidation emailValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String tx) {
                return TextUtils.isEmail(tx);
            }
            @Override
            public String getError() {
                return getString(R.string.invalid_email_construction_prompt);
            }
        };

        SimpleValidation pwdValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String tx) {
                // The minimum is parsed from a string resource on every check, so that resource
                // must hold plain integer text or parseInt throws. If it held "8", a
                // seven-character password would fail here.
                return tx.length() >= Integer.parseInt(getString(R.string.min_pwd_length));
            }
            @Override
            public String getError() {
                return getString(R.string.invalid_pwd_length_prompt);
            }
        };

        SimpleValidation containsValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String tx) {
                return TextUtils.isValidPwd(tx);
            }

            @Override
            public String getError() {
                return getString(R.string.invalid_pwd_construction_prompt);
            }
        };

        SimpleValidation confPwdValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String tx) {
                // Compares against the password field's current text at the moment of validation,
                // so editing the password afterwards changes the result of the next check.
                return tx.contentEquals(pwdEt.getText());
            }

            @Override
            public String getError() {
                return getString(R.string.password_not_match_prompt);
            }
        };

        // Whenever a FieldValidator reports to this listener, text-change validation is switched
        // on for that field if it is still off, so later edits are rechecked as they are typed.
        FieldValidator.ValidationListener vl = (text, rule, validator) -> {
            if (!validator.isTextChangeValidationEnabled()) {
                validator.enableTextChangeValidation();
            }
        };

        this.emailFieldValidator = new FieldValidator(emailEt, null, vl);
        this.emailFieldValidator.setValidations(emptyFieldValidation, emailValidation);

        this.pwdFieldValidator = new FieldValidator(pwdEt, null, vl);
        this.pwdFieldValidator.setValidations(emptyFieldValidation, pwdValidation, containsValidation);

        this.confPwdFieldValidator = new FieldValidator(confirmPwdEt,null, vl);
        // The confirmation field only has the match rule and no empty check.
        this.confPwdFieldValidator.setValidations(confPwdValidation);
    }

    private void onNext() {
        if (validateFields()) {
            TertUser tertUser = new TertUser();

            tertUser.setEmail(emailEt.getText().toString());
            tertUser.setPwd(pwdEt.getText().toString());

            // The host returns the LiveData that drives the enabled state of this form.
            MutableLiveData<Boolean> onBeginStatus = mListener.onBegin(tertUser);
            if (getActivity() == null) {
                return;
            }
            // Each tap adds another observer that lives as long as this page's view.
            onBeginStatus.observe(getViewLifecycleOwner(), this::updateVisibility);
        }
    }

    /**
     * Maps the busy flag onto the form: true disables the three fields and the button, false
     * enables them, and a null value leaves them unchanged.
     */
    private void updateVisibility(Boolean status) {
        if (status == null) {
            return;
        }
        status = !status; //visible is false if status is true
        emailEt.setEnabled(status);
        pwdEt.setEnabled(status);
        confirmPwdEt.setEnabled(status);
        nextBtn.setEnabled(status);
    }

    private boolean validateFields() {
        // both validators run so each field shows its own error
        boolean emailValid = emailFieldValidator.validate();
        boolean pwdValid = pwdFieldValidator.validate();
        boolean valid = emailValid && pwdValid;
        // The confirmation is only checked once email and password both pass, so a mismatch error
        // never appears alongside errors on the earlier fields.
        if (!valid) return false;
        else if (!confPwdFieldValidator.validate()) return false;
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to this page always re-enables the form, the same as receiving a false
        // status.
        updateVisibility(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener, or attaching fails with a
        // RuntimeException naming the context.
        if (context instanceof OnBeginFragmentInteractionListener) {
            mListener = (OnBeginFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnBeginFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach drops the reference to the activity.
        mListener = null;
    }
}
