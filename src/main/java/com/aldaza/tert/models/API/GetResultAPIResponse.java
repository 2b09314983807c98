package com.aldaza.tert.models.API;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.aldaza.tert.models.Calculation;

/**
 * Reply carrying one saved result under "result" (also read from "gpa" or "cgpa").
 */
public class GetResultAPIResponse<T extends Calculation> extends APIResponse {

    /**
     * The aliases only widen which keys are read. T is set by how the reply is declared, not by
     * the JSON.
     */
    @JsonAlias({"gpa", "cgpa"})
    private T result;

    public T getResult() {
        return result;
    }
}
