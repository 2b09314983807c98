package com.aldaza.tert.utils.validator;

/**
 * Passes a plain decimal number such as "4", "4.5", "4." or ".5" (digits and at most one point, no
 * sign or exponent), so Float.parseFloat always succeeds on text that passes.
 */
public class FloatPointFieldValidation extends EmptyFieldValidation {

    public FloatPointFieldValidation(String error) {
        super(error);
    }

    @Override
    public boolean isValid(String str) {
        return str.matches("[0-9]+(\\.[0-9]*)?|\\.[0-9]+");
    }

}
