/*
 * Concrete subclass fixing PostResultAPIResponse's type parameter to GPACalculation; adds no
 * members.
 */
package com.aldaza.tert.models.API;

import com.aldaza.tert.models.GPACalculation;

public class PostGPAResultAPIResponse extends PostResultAPIResponse<GPACalculation> {
}
