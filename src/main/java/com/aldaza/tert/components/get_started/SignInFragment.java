/*
 * Collects an email and password for signing in and checks both fields through FieldValidator
 * instances. When both pass, it hands a TertUser to the hosting activity through
 * OnSignInFragmentInteractionListener, which onAttach requires the activity to implement. The
 * listener returns a MutableLiveData of loading state, and this page observes it to disable its
 * inputs while sign-in runs. The forgot-password button is forwarded to the same listener, and
 * onResume turns the inputs back on each time the page returns.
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
import com.aldaza.tert.utils.validator.Validation;

public class SignInFragment extends Fragment {

    private TextInputLayout emailLyt;
    private EditText emailEt;
    private TextInputLayout pwdLyt;
    private EditText pwdEt;

    private FieldValidator emailFieldValidator;
    private FieldValidator pwdFieldValidator;
    private Button signInBtn;
    private Button forgotPwdBtn;

    private OnSignInFragmentInteractionListener mListener;

    public SignInFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_sign_in, container, false);
        emailLyt = layout.findViewById(R.id.email_lyt);
        emailLyt.setTag(false);
        emailEt = layout.findViewById(R.id.email_et);

        pwdLyt = layout.findViewById(R.id.pwd_lyt);
        pwdLyt.setTag(false);
        pwdEt = layout.findViewById(R.id.pwd_et);

        signInBtn = layout.findViewById(R.id.login_btn);
        signInBtn.setOnClickListener(v -> onSignIn());

        forgotPwdBtn = layout.findViewById(R.id.forgot_pwd_btn);
        forgotPwdBtn.setOnClickListener(this::onForgotPwd);

        // Must run after the view lookups above, because it passes emailEt and pwdEt into the
        // validators it builds.
        createValidators();
        return layout;
    }

    private void onForgotPwd(View v) {
        // mListener is set only between onAttach and onDetach, so this relies on the click
        // arriving while the fragment is attached.
        mListener.onForgotPwd();
    }

    private void onSignIn() {
        // Nothing is sent unless both fields pass. The text is handed over exactly as typed,
        // without trimming.
        if (validateFields()) {
            TertUser user = new TertUser();

            user.setEmail(emailEt.getText().toString());
            user.setPwd(pwdEt.getText().toString());

            MutableLiveData<Boolean> loading = mListener.onSignIn(user);
            // The observer is tied to this page's view, so it is dropped when the view is
            // destroyed. Each click that passes validation adds one more observer to the
            // returned LiveData.
            if (getActivity() != null) {
                loading.observe(getViewLifecycleOwner(), this::updateVisibility);
            }
        }
    }

    /**
     * A true value disables both inputs and the sign-in button, and false enables them again. Null
     * is ignored, so an unset LiveData leaves the controls as they are. The forgot-password button
     * is never touched here.
     */
    private void updateVisibility(Boolean loading) {
        if (loading == null) return;

        Boolean visibility = !loading;
        emailEt.setEnabled(visibility);
        pwdEt.setEnabled(visibility);
        signInBtn.setEnabled(visibility);
    }

    private void createValidators() {
        //empty validation
        Validation emptyValidation = new EmptyFieldValidation(getString(R.string.empty_field_prompt));

        //email format validation
        Validation emailFormatValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String value) {
                return TextUtils.isEmail(value);
            }

            @Override
            public String getError() {
                return getString(R.string.invalid_email_construction_prompt);
            }
        };

        //password length validation
        Validation pwdLengthValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String value) {
                return value.length() >= Integer.parseInt(getString(R.string.min_pwd_length));
            }

            @Override
            public String getError() {
                return getString(R.string.invalid_pwd_length_prompt);
            }
        };

        Validation pwdFormatValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String value) {
                return TextUtils.isValidPwd(value);
            }

            @Override
            public String getError() {
                return getString(R.string.invalid_pwd_construction_prompt);
            }
        };

        // Whenever FieldValidator calls back through this listener, that field's text-change
        // validation is switched on, and the isTextChangeValidationEnabled check keeps it from
        // being switched on twice.
        FieldValidator.ValidationListener validationListener = (text, validation, fieldValidator) -> {
            if (!fieldValidator.isTextChangeValidationEnabled())
                fieldValidator.enableTextChangeValidation();
        };

        //validators for the email and password fields
        emailFieldValidator = new FieldValidator(emailEt, null, validationListener);
        // Email must be non-empty and satisfy TextUtils.isEmail, in that order. The password field
        // is only checked for emptiness.
        emailFieldValidator.setValidations(emptyValidation, emailFormatValidation);
        pwdFieldValidator = new FieldValidator(pwdEt, null, validationListener);
        pwdFieldValidator.setValidations(emptyValidation);
    }

    private boolean validateFields() {
        // Both validate calls run before the results are combined, so each field always runs its
        // checks even when the email fails. Writing validate() && validate() would skip the
        // password check after an email failure.
        boolean isEmailValidated = emailFieldValidator.validate();
        boolean isPwdValidated = pwdFieldValidator.validate();

        return isEmailValidated && isPwdValidated;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface, or attaching fails immediately with a
        // RuntimeException.
        if (context instanceof OnSignInFragmentInteractionListener) {
            mListener = (OnSignInFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBeginFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the enabled state whenever the page resumes, regardless of the last loading value
        // observed.
        updateVisibility(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSignInFragmentInteractionListener {

        MutableLiveData<Boolean> onSignIn(TertUser user);

        void onForgotPwd();
    }
}
