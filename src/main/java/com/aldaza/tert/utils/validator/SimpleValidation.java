/*
 * A Validation that rejects every input and reports a null error message.
 */
package com.aldaza.tert.utils.validator;

public class SimpleValidation implements Validation {

    @Override
    public boolean isValid(String str) {
        return false;
    }

    @Override
    public void setError(String error) {

    }

    @Override
    public String getError() {
        return null;
    }

}
