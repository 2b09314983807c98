/*
 * Retrofit endpoints outside the calculator: fetching feedback categories and posting a Feedback
 * object to the relative feedback path.
 */
package com.aldaza.tert.services;

import com.aldaza.tert.models.API.APIResponse;
import com.aldaza.tert.models.API.FeedbackCategories;
import com.aldaza.tert.models.Feedback;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface GeneralCloudService {
    Call<FeedbackCategories> getFeedbackCategories();

    @POST("feedback")
    Call<APIResponse> postFeedback(@Body Feedback feedback);
}
