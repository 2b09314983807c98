/*
 * Checks an EditText's text against an ordered set of Validation rules. It shows the first failing
 * rule's message on the field, clears it when all rules pass, and tells optional listeners of
 * either result. Validation runs on demand through validate, or on every text change once
 * enableTextChangeValidation attaches the shared watcher. unbind detaches the watcher and releases
 * the EditText, so the validator must not be used after it.
 */
package com.aldaza.tert.utils.validator;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class FieldValidator {

    public interface ValidationListener {
        /**
         * validation is the rule that failed, or null when the text passed.
         */
        void listen(String str, Validation validation, FieldValidator validator);
    }

    private final ValidationListener isValidListener;

    private final ValidationListener isInvalidListener;

    private Validation[] validations;

    private boolean textChangeValidationEnabled;

    /**
     * The index of the last slot filled by addValidation; -1 means none yet.
     */
    private int count = -1;

    private EditText editText;

    public FieldValidator(EditText editText) {
        this(editText, null, null);
    }

    public FieldValidator(EditText editText, ValidationListener isValidListener, ValidationListener isInvalidListener) {
        this.editText = editText;
        this.isValidListener = isValidListener;
        this.isInvalidListener = isInvalidListener;
        textChangeValidationEnabled = false;
        watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                validate();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {}
        };

        // Starts with room for one rule, holding null, which validate skips. So a new validator
        // accepts any text until a rule is added.
        validations = new Validation[1];
    }

    public boolean validate() {
        String str = editText.getText().toString();
        boolean valid = true;

        Validation validation = null;

        // Rules run in array order and stop at the first failure, so only that rule's error is
        // shown and its listener called.
        for (Validation validator : validations) {
            if (validator != null && !validator.isValid(str)) {
                validation = validator;
                valid = false;
                editText.setError(validation.getError());
                break;
            }
        }

        if (valid) {
            // Clears any error left from an earlier failed check.
            editText.setError(null);
            if (isValidListener != null) isValidListener.listen(editText.getText().toString(), null, this);
        } else {
            if (isInvalidListener != null) isInvalidListener.listen(editText.getText().toString(), validation, this);
        }

        return valid;
    }

    public void setValidations(Validation... validations) {
        // Replaces the whole array, which is the way to use more than the single slot
        // addValidation can fill.
        this.validations = validations;
    }

    private final TextWatcher watcher;

    public boolean isTextChangeValidationEnabled() {
        return textChangeValidationEnabled;
    }

    public void enableTextChangeValidation() {
        // The flag keeps the same watcher from being attached twice, which would run validate
        // twice per change.
        if (!textChangeValidationEnabled) {
            textChangeValidationEnabled = true;
            editText.addTextChangedListener(watcher);
        }
    }

    public void unbind() {
        editText.removeTextChangedListener(watcher);
        editText = null;
    }

    public void addValidation(Validation validation) {
        // Once the array is full, further rules are dropped without notice.
        if (count + 1 < validations.length) {
            validations[++count] = validation;
        }
    }

    public EditText getEditText() {
        return editText;
    }
}
