/*
 * Retrofit endpoints for the calculator PIN: a TertPin goes to the same path by either POST or
 * PUT, and both are answered with a PinTokenResponse. Alongside these are a pin lookup and a reset
 * driven by a ResetPinRequest.
 */
package com.aldaza.tert.services;

import com.aldaza.tert.models.API.GetPinResponse;
import com.aldaza.tert.models.API.PinTokenResponse;
import com.aldaza.tert.models.API.ResetPinRequest;
import com.aldaza.tert.models.TertPin;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface PinService {
    @POST("calculator/pin")
    Call<PinTokenResponse> getPinToken(@Body TertPin tertPin);

    @PUT("calculator/pin")
    Call<PinTokenResponse> postPin(@Body TertPin tertPin);

    @GET("")
    Call<GetPinResponse> getPin();

    @POST("calculator/reset-pin")
    Call<PinTokenResponse> resetPin(@Body ResetPinRequest resetPinRequest);
}
