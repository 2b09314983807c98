/*
 * Rejects input that is empty or only whitespace, reporting the message fixed at construction.
 */
package com.aldaza.tert.utils.validator;

public class EmptyFieldValidation implements Validation {

    private final String error;

    public EmptyFieldValidation(String error) {
        this.error = error;
    }

    @Override
    public boolean isValid(String str) {
        // str must not be null. For example, "   " trims to "" and so fails.
        return !str.trim().isEmpty();
    }

    @Override
    public void setError(String error) {}

    @Override
    public String getError() {
        return error;
    }

}
