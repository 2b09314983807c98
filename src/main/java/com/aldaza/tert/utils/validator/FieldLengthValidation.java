/*
 * Accepts input whose trimmed length lies within an inclusive range, reporting the message fixed
 * at construction.
 */
package com.aldaza.tert.utils.validator;

public class FieldLengthValidation implements Validation {

    private final int min, max;

    private final String error;

    public FieldLengthValidation(String error, int min) {
        this.error = error;
        this.min = min;
        // With no maximum given, only the lower limit applies.
        this.max = Integer.MAX_VALUE;
    }

    public FieldLengthValidation(String error, int min, int max) {
        this.error = error;
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean isValid(String str) {
        // Both limits are inclusive and apply to the trimmed text. With min 3 and max 5, " ab "
        // trims to "ab" (length 2) and fails, while "abc" passes.
        return min <= str.trim().length() && str.trim().length() <= max;
    }

    @Override
    public void setError(String error) {}

    @Override
    public String getError() {
        return error;
    }

}
