package com.aldaza.tert.components.commons.cloud;

import androidx.annotation.NonNull;

import com.aldaza.tert.models.API.APIResponse;
import com.aldaza.tert.models.Feedback;
import com.aldaza.tert.services.GeneralCloudService;
import com.aldaza.tert.utils.API;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

/**
 * Backend calls that are not about the user's results: feedback. It talks to the same base URL,
 * with the same JSON naming and auth headers, as CloudApp.
 */
public class GeneralCloudApp {

    private static GeneralCloudService service;

    /**
     * Built once; the tokens are read on every request, so later logins and PIN changes apply.
     */
    private static synchronized GeneralCloudService getService() {
        // Lazy creation under the class lock, so concurrent first callers share one instance.
        if (service == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain ->
                            chain.proceed(CloudApp.addAuthHeaders(chain.request())))
                    .build();

            service = new Retrofit.Builder()
                    .baseUrl(API.constructBaseURL())
                    .addConverterFactory(CloudApp.buildConverterFactory())
                    .client(client)
                    .build()
                    .create(GeneralCloudService.class);
        }
        return service;
    }

    /**
     * Fires with whether the server accepted the feedback; a body it sent back is the event's data.
     */
    public static CloudEvent<Boolean, APIResponse> postFeedback(Feedback feedback) {
        CloudEvent<Boolean, APIResponse> event = new CloudEvent<>();

        // The call runs asynchronously and the event is returned at once; subscribing after it
        // completes still delivers the result.
        getService().postFeedback(feedback).enqueue(new Callback<APIResponse>() {
            @Override
            public void onResponse(
                    @NonNull Call<APIResponse> call,
                    @NonNull retrofit2.Response<APIResponse> response
            ) {
                // A non-2xx reply fires false. Its body is then null, so no data is kept.
                event.fire(response.isSuccessful(), response.body());
            }

            @Override
            public void onFailure(@NonNull Call<APIResponse> call, @NonNull Throwable t) {
                // Network or conversion failures fire false with no data.
                event.fire(false);
            }
        });

        return event;
    }
}
