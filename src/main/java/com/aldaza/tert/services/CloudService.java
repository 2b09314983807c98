/*
 * Declares the Retrofit endpoints for the signed-in account and the calculator: the active user,
 * reading and replacing the grading system, and five operations for each of the three result kinds
 * (GPA, CGPA and quick CGPA): listing, fetching one by id, saving, deleting one and deleting
 * several. It also covers deleting all results and a password-reset request. Each method only
 * builds a Call, and nothing is sent until the caller executes or enqueues it. Every path is
 * relative, so it resolves against the base URL the Retrofit instance was built with.
 */
package com.aldaza.tert.services;

import com.aldaza.tert.models.API.APIResponse;
import com.aldaza.tert.models.API.DeleteResultAPIResponse;
import com.aldaza.tert.models.API.ForgotPasswordRequest;
import com.aldaza.tert.models.API.GetCGPAResultAPIResponse;
import com.aldaza.tert.models.API.GetCGPAResultsAPIResponse;
import com.aldaza.tert.models.API.GetGPAResultAPIResponse;
import com.aldaza.tert.models.API.GetGPAResultsAPIResponse;
import com.aldaza.tert.models.API.GetGradingSystemAPIResponse;
import com.aldaza.tert.models.API.GetQCGPAResultAPIResponse;
import com.aldaza.tert.models.API.GetQCGPAResultsAPIResponse;
import com.aldaza.tert.models.API.GetUserAPIResponse;
import com.aldaza.tert.models.API.PostCGPAResultAPIResponse;
import com.aldaza.tert.models.API.PostGPAResultAPIResponse;
import com.aldaza.tert.models.API.PostQCGPAResultAPIResponse;
import com.aldaza.tert.models.API.PutGradingSystemAPIResponse;
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.models.QCGPACalculation;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CloudService {
    @GET("account/active-user")
    Call<GetUserAPIResponse> getUser();

    @GET("calculator/grading-system")
    Call<GetGradingSystemAPIResponse> getGradingSystem();

    /**
     * The GradeSystem is serialized into the request body by the converter registered on the
     * Retrofit instance.
     */
    @PUT("calculator/grading-system")
    Call<PutGradingSystemAPIResponse> putGradingSystem(@Body GradeSystem gradeSystem);

    @GET("calculator/results/gpas")
    Call<GetGPAResultsAPIResponse> getGPAResults();


    /**
     * The id is substituted into the {id} segment and URL-encoded by Retrofit, because the Path
     * annotation is not marked as encoded.
     */
    @GET("calculator/results/gpa/{id}")
    Call<GetGPAResultAPIResponse> getGPAResult(@Path("id") String id);

    @POST("calculator/results/gpa")
    Call<PostGPAResultAPIResponse> postGPAResult(@Body GPACalculation gpaCalculation);

    /**
     * Retrofit rejects a Body parameter on a plain DELETE annotation, so this generic HTTP form
     * with hasBody set is what lets the map of id lists travel in the request body. The CGPA and
     * quick CGPA bulk deletes follow the same pattern.
     */
    @HTTP(method = "DELETE", path = "calculator/results/gpa/multiple", hasBody = true)
    Call<APIResponse> deleteGPAResults(@Body Map<String, List<String>> map);

    @DELETE("calculator/results/gpa/{id}")
    Call<DeleteResultAPIResponse> deleteGPAResult(@Path("id") String id);

    @GET("calculator/results/cgpas")
    Call<GetCGPAResultsAPIResponse> getCGPAResults();


    @GET("calculator/results/cgpa/{id}")
    Call<GetCGPAResultAPIResponse> getCGPAResult(@Path("id") String id);

    @POST("calculator/results/cgpa")
    Call<PostCGPAResultAPIResponse> postCGPAResult(@Body CGPACalculation cgpaCalculation);

    @HTTP(method = "DELETE", path = "calculator/results/cgpa/multiple", hasBody = true)
    Call<APIResponse> deleteCGPAResults(@Body Map<String, List<String>> map);

    @DELETE("calculator/results/cgpa/{id}")
    Call<DeleteResultAPIResponse> deleteCGPAResult(@Path("id") String id);

    @GET("calculator/results/quick-cgpas")
    Call<GetQCGPAResultsAPIResponse> getQCGPAResults();

    @GET("calculator/results/quick-cgpa/{id}")
    Call<GetQCGPAResultAPIResponse> getQCGPAResult(@Path("id") String id);

    @POST("calculator/results/quick-cgpa")
    Call<PostQCGPAResultAPIResponse> postQCGPAResult(@Body QCGPACalculation qcgpaCalculation);

    @HTTP(method = "DELETE", path = "calculator/results/quick-cgpa/multiple", hasBody = true)
    Call<APIResponse> deleteQCGPAResults(@Body Map<String, List<String>> map);

    @DELETE("calculator/results/quick-cgpa/{id}")
    Call<DeleteResultAPIResponse> deleteQCGPAResult(@Path("id") String id);

    @DELETE("calculator/results/all")
    Call<APIResponse> deleteAllResults();

    /**
     * Only the request object is sent, and the reply is read as the generic APIResponse rather
     * than a typed one.
     */
    @POST("password/forgot")
    Call<APIResponse> forgotPassword(@Body ForgotPasswordRequest forgotPasswordRequest);
}
