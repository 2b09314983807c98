/*
 * Concrete subclass fixing GetResultAPIResponse's type parameter to CGPACalculation; adds no
 * members.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.CGPACalculation;

public class GetCGPAResultAPIResponse extends GetResultAPIResponse<CGPACalculation> {

}
