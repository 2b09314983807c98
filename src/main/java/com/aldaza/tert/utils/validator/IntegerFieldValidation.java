package com.aldaza.tert.utils.validator;

/**
 * Passes a whole number made of digits only (no sign, no spaces) that fits in an int, so
 * Integer.parseInt always succeeds on text that passes.
 */
public class IntegerFieldValidation implements Validation {

    private final String error;

    public IntegerFieldValidation(String error) {
        this.error = error;
    }

    @Override
    public boolean isValid(String str) {
        if (!str.matches("[0-9]+")) return false;
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            // Too many digits for an int.
            return false;
        }
    }

    /**
     * The message is fixed by the constructor, and this setter changes nothing.
     */
    @Override
    public void setError(String error) {}

    @Override
    public String getError() {
        return error;
    }

}
