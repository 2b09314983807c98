/*
 * Concrete subclass fixing GetResultsAPIResponse's type parameter to QCGPACalculation; adds no
 * members.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.QCGPACalculation;

public class GetQCGPAResultsAPIResponse extends GetResultsAPIResponse<QCGPACalculation> {
}
