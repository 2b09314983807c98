/*
 * Concrete subclass fixing GetResultAPIResponse's type parameter to QCGPACalculation; adds no
 * members.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.QCGPACalculation;

public class GetQCGPAResultAPIResponse extends GetResultAPIResponse<QCGPACalculation> {

}
