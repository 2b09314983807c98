/*
 * Extends APIResponse with a GradeSystem payload under the property gradingSystem. The payload
 * stays null until setGradingSystem is called.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.GradeSystem;

public class GetGradingSystemAPIResponse extends APIResponse {
    private GradeSystem gradingSystem;

    public GradeSystem getGradingSystem() {
        return gradingSystem;
    }

    public void setGradingSystem(GradeSystem gradingSystem) {
        this.gradingSystem = gradingSystem;
    }
}
