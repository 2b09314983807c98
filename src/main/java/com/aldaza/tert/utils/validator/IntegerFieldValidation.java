package com.aldaza.tert.utils.validator;

/**
 * Passes a whole number made of digits only (no sign, no spaces) that fits in an int, so
 * Integer.parseInt always succeeds on text that passes.
 */
public class IntegerFieldValidation extends EmptyFieldValidation {

    public IntegerFieldValidation(String error) {
        super(error);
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

}
