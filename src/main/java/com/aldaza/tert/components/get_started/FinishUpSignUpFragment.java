/*
 * Second sign-up page. It collects a user name, a first name and a last name, checks them with
 * FieldValidator rules, and passes them in a new TertUser to the host's onFinish. The host returns
 * a LiveData<Boolean> busy flag: true disables the three fields and the button, and false enables
 * them. That LiveData is observed with the activity as lifecycle owner. Validators are built in
 * onCreateView after the views are found, and resuming the page always re-enables the form.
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
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.utils.validator.EmptyFieldValidation;
import com.aldaza.tert.utils.validator.FieldValidator;
import com.aldaza.tert.utils.validator.SimpleValidation;

public class FinishUpSignUpFragment extends Fragment {
    private OnFinishFragmentInteractionListener mListener;
    private EditText tertNameEt;
    private EditText fnameEt;
    private EditText lnameEt;
    private TextInputLayout tertNameLyt;
    private TextInputLayout fnameLyt;
    private TextInputLayout lnameLyt;
    private Button nextBtn;

    /**
     * One validator per field; each is created in createValidators and run together in
     * validateFields.
     */
    private FieldValidator tertNameFieldValidator;
    private FieldValidator fnameValidator;
    private FieldValidator lnameValidator;

    /**
     * The host finishes sign-up with the given user and returns a status in which true means work
     * is in progress.
     */
    public interface OnFinishFragmentInteractionListener {
        MutableLiveData<Boolean> onFinish(TertUser user);
    }

    public FinishUpSignUpFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_up_2, container, false);

        fnameLyt = view.findViewById(R.id.fname_lyt);
        fnameLyt.setTag(false);
        fnameEt = view.findViewById(R.id.fname_et);

        lnameLyt = view.findViewById(R.id.lname_lyt);
        lnameLyt.setTag(false);
        lnameEt = view.findViewById(R.id.lname_et);

        tertNameLyt = view.findViewById(R.id.tert_name_lyt);
        tertNameLyt.setTag(false);
        tertNameEt = view.findViewById(R.id.tert_name_et);


        nextBtn = view.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(v -> {
            onNext();
        });
        createValidators();

        return view;
    }

    private void createValidators() {
        EmptyFieldValidation emptyFieldValidation = new EmptyFieldValidation(getString(R.string.empty_field_prompt));
        // Enforces a minimum length, read from a string resource as an integer.
        SimpleValidation minFieldLengthValidation = new SimpleValidation() {
            @Override
            public boolean isValid(String tx) {
                // The minimum is parsed from a string resource, so it must hold integer text or
                // parseInt throws. If that resource were "3", "ab" would fail and "abc" would
                // pass.
                return tx.length() >= Integer.parseInt(getString(R.string.min_tert_name_length));
            }

            @Override
            public String getError() {
                // The error text is formatted with the same parsed minimum, so the message and the
                // check always use one number.
                return getString(R.string.invalid_max_field_length_prompt, Integer.parseInt(getString(R.string.min_tert_name_length)));
            }
        };

        // When a validator reports to this listener, text-change validation is switched on for its
        // field if it is off, so later typing is rechecked live.
        FieldValidator.ValidationListener vl = (text, rule, validator) -> {
            if (!validator.isTextChangeValidationEnabled()) {
                validator.enableTextChangeValidation();
            }
        };

        this.tertNameFieldValidator = new FieldValidator(tertNameEt, null, vl);
        this.tertNameFieldValidator.setValidations(emptyFieldValidation, minFieldLengthValidation);

        this.fnameValidator = new FieldValidator(fnameEt, null, vl);
        // The first and last names only have to be non-empty.
        this.fnameValidator.setValidations(emptyFieldValidation);

        this.lnameValidator = new FieldValidator(lnameEt, null, vl);
        this.lnameValidator.setValidations(emptyFieldValidation);
    }

    public void onNext() {
        if (validateFields()) {
            TertUser user = new TertUser();
            user.setUserName(tertNameEt.getText().toString());
            user.setFirstName(fnameEt.getText().toString());
            user.setLastName(lnameEt.getText().toString());

            // The host starts the final sign-up step and returns the busy flag that drives this
            // form.
            MutableLiveData<Boolean> onFinishStatus = mListener.onFinish(user);
            if(getActivity() == null) {
                return;
            }
            // The observer is bound to the activity's lifecycle rather than to this fragment's
            // view, and each successful tap adds another one.
            onFinishStatus.observe(getActivity(), this::updateVisibility);
        }
    }

    /**
     * true disables the fields and the button, false enables them, and null leaves them as they
     * are.
     */
    private void updateVisibility(Boolean status) {
        if (status == null) {
            return;
        }
        status = !status; //visible is false if status is true
        tertNameEt.setEnabled(status);
        fnameEt.setEnabled(status);
        lnameEt.setEnabled(status);
        nextBtn.setEnabled(status);
    }

    private boolean validateFields() {
        boolean tertNameValid = tertNameFieldValidator.validate();
        boolean fnameValid = fnameValidator.validate();
        boolean lnameValid = lnameValidator.validate();
        // All three validators run before their results are combined, so every invalid field shows
        // its error. For example, an empty first name plus a valid user name and last name marks
        // only the first name and returns false.
        return tertNameValid && fnameValid && lnameValid;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener, or attaching throws a RuntimeException.
        if (context instanceof OnFinishFragmentInteractionListener) {
            mListener = (OnFinishFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnBeginFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this page re-enables the form, the same as a false status.
        updateVisibility(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach drops the reference to the activity.
        mListener = null;
    }

}
