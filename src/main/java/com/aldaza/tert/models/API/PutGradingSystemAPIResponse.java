/*
 * Extends APIResponse with a GradeSystem under the property system, which stays null until
 * setSystem runs.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.GradeSystem;

public class PutGradingSystemAPIResponse extends APIResponse {
    private GradeSystem system;

    public GradeSystem getSystem() {
        return system;
    }

    public void setSystem(GradeSystem system) {
        this.system = system;
    }
}
