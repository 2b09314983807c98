/*
 * Callbacks the host gives a calculation fragment for results and grading-system setup.
 */
package com.aldaza.tert.components.dashboard.calculate;

import com.aldaza.tert.models.Calculation;

public interface OnCalcFragmentInteractionListener {
    void onCalculate(Calculation calculation);
    void setUpGS();
}
