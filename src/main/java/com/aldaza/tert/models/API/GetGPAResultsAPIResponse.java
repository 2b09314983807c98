/*
 * Concrete subclass fixing GetResultsAPIResponse's type parameter to GPACalculation; adds no
 * members.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.GPACalculation;

public class GetGPAResultsAPIResponse extends GetResultsAPIResponse<GPACalculation> {
}
