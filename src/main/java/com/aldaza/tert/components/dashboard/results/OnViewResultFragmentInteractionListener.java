/*
 * Callbacks the result fragments' host must implement, for viewing a result by id and starting
 * each calculation kind.
 */
package com.aldaza.tert.components.dashboard.results;

public interface OnViewResultFragmentInteractionListener {
    
    void onViewResult(String id);
    void newCGPACalc();
    void newGPACalc();
    void newQCGPACalc();
}
