/*
 * Concrete subclass fixing GetResultAPIResponse's type parameter to GPACalculation; adds no
 * members.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.GPACalculation;

public class GetGPAResultAPIResponse extends GetResultAPIResponse<GPACalculation> {

}
