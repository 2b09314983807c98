/*
 * A single rule applied to a string, with a message for when it fails.
 */
package com.aldaza.tert.utils.validator;

public interface Validation {

    boolean isValid(String str);

    void setError(String err);

    String getError();

}
