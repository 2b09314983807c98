package com.aldaza.tert.models.API;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.aldaza.tert.models.Calculation;

import java.util.List;

/**
 * Reply carrying a list of saved results under "results" (also read from "gpas", "cgpas" or
 * "quick_cgpas").
 */
public class GetResultsAPIResponse<T extends Calculation> extends APIResponse {

    /**
     * Null, not empty, when the reply holds none of these keys.
     */
    @JsonAlias({"gpas", "cgpas", "quick_cgpas"})
    private List<T> results;

    public List<T> getResults() {
        return results;
    }
}
