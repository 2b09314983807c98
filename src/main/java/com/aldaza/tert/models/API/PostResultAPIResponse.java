/*
 * Generic response pairing the success flag with one calculation. When deserializing, Jackson also
 * accepts the keys gpa or cgpa for the result field.
 */
package com.aldaza.tert.models.API;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.aldaza.tert.models.Calculation;

public class PostResultAPIResponse<T extends Calculation> extends APIResponse {

    @JsonAlias({"gpa", "cgpa"})
    private T result;

    public T getResult() {
        return result;
    }

    public void setGpas(T result) {
        this.result = result;
    }
}
