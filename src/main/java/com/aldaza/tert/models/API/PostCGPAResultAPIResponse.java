/*
 * Concrete subclass fixing PostResultAPIResponse's type parameter to CGPACalculation; adds no
 * members.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.CGPACalculation;

public class PostCGPAResultAPIResponse extends PostResultAPIResponse<CGPACalculation> {
}
