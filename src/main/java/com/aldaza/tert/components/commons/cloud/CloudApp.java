/*
 * Talks to the cloud backend through Retrofit and keeps the local calculation store in step with
 * it. A single static CloudService is built with interceptors that add the auth and pin headers,
 * get a new pin token and retry on 403, and log out on 401. sync() chains the work through
 * CloudEvent objects: pending deletes go first, then results of all three kinds are fetched and
 * merged, then unsynced local calculations are posted. Grading-system sync runs alongside that
 * chain, and the user profile is refreshed without being awaited. The other public methods are
 * one-off calls that share the same lazily built service.
 */
package com.aldaza.tert.components.commons.cloud;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.models.API.APIResponse;
import com.aldaza.tert.models.API.DeleteResultAPIResponse;
import com.aldaza.tert.models.API.ForgotPasswordRequest;
import com.aldaza.tert.models.API.GetCGPAResultsAPIResponse;
import com.aldaza.tert.models.API.GetGPAResultsAPIResponse;
import com.aldaza.tert.models.API.GetGradingSystemAPIResponse;
import com.aldaza.tert.models.API.GetQCGPAResultsAPIResponse;
import com.aldaza.tert.models.API.GetResultsAPIResponse;
import com.aldaza.tert.models.API.GetUserAPIResponse;
import com.aldaza.tert.models.API.PinTokenResponse;
import com.aldaza.tert.models.API.PostCGPAResultAPIResponse;
import com.aldaza.tert.models.API.PostGPAResultAPIResponse;
import com.aldaza.tert.models.API.PostQCGPAResultAPIResponse;
import com.aldaza.tert.models.API.PostResultAPIResponse;
import com.aldaza.tert.models.API.PutGradingSystemAPIResponse;
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.models.QCGPACalculation;
import com.aldaza.tert.models.TertPin;
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.services.CloudService;
import com.aldaza.tert.utils.API;
import com.aldaza.tert.utils.cloud_serializer.CloudSerializerBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class CloudApp{

    private static final String LOG_TAG = CloudApp.class.getName();

    /**
     * Shared Retrofit builder; only its client is swapped on each rebuild, while the base URL and
     * the Jackson converter are set once when the class loads.
     */
    private static final Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(API.constructBaseURL())
                    .addConverterFactory(buildConverterFactory());

    /**
     * Reused across rebuilds, so its interceptor list must be cleared before new interceptors are
     * added, or every rebuild would stack another copy.
     */
    private static final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    /**
     * Logs full request and response bodies; the static block below masks the two token headers in
     * that output.
     */
    private static final HttpLoggingInterceptor logging =
            new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);

    static {
        // keep the auth and pin tokens out of the logs
        logging.redactHeader("Authorization");
        logging.redactHeader("pin");
    }

    /**
     * Built lazily: every entry point calls buildCloudService() when this is null and gives up if
     * it is still null afterwards.
     */
    private static CloudService cloudService;
    /**
     * Set while a sync() run is in progress so that a second call fails at once instead of
     * overlapping; it is cleared by a subscriber on the finishing event.
     */
    private static boolean syncing;

    /**
     * JSON is read and written in snake_case, and unknown response fields are ignored, so extra
     * server fields do not break parsing.
     */
    @NonNull
    static JacksonConverterFactory buildConverterFactory() {
        // create your own object mapper
        ObjectMapper mapper = new ObjectMapper();
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Registers custom serializers for five model classes; QCGPACalculation is not among them
        // and is written by Jackson's default serialization.
        mapper.registerModules(getModule(GPACalculation.class),
                getModule(CGPACalculation.class),
                getModule(Course.class),
                getModule(GradeSystem.class),
                getModule(GradeSetting.class));

        return JacksonConverterFactory.create(mapper);
    }

    /**
     * Wraps the serializer that CloudSerializerBuilder makes for the class in its own module, so
     * each model type gets a separate registration.
     */
    private static <T> com.fasterxml.jackson.databind.Module getModule(Class<T> clazz) {
        CloudSerializerBuilder serializerBuilder = new CloudSerializerBuilder<>(clazz);
        return new SimpleModule().addSerializer(clazz, serializerBuilder.getSerializer());
    }

    /**
     * Public entry point that lets callers force a rebuild, for example after logging in, so that
     * new tokens are picked up.
     */
    public static void build() {
        buildCloudService();
    }

    /**
     * Rebuilds the client with fresh interceptors. Callers rely on this to pick up token changes.
     * Parallel 403 retries call it from network threads, so one rebuild runs at a time.
     */
    private static synchronized void buildCloudService() {
        String authToken = TertApp.instance.lockAuth.getAuthToken();
        String pinToken = TertApp.instance.lockAuth.getPinToken();

        // With a pin token but no auth token the rebuild is skipped, and any existing service, or
        // null, is kept as it is.
        if (authToken == null && pinToken != null) {
            return;
        }

        httpClient.interceptors().clear();

        // Added first, so the status-checking interceptor below and the logger both see the
        // request with the token headers already attached.
        httpClient.addInterceptor(chain -> {
            return chain.proceed(addAuthHeaders(chain.request()));
        });

        httpClient.addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            // The 403 response is closed before another proceed() on the same chain, because the
            // new call cannot start while the old body is still open.
            if (response.code() == 403) {
                response.close();
                return repairPinToken(chain);
            }

            // On 401 the app is logged out, but the original 401 response is still returned to the
            // caller's callback.
            if (response.code() == 401) {
                repairPasswordToken(chain);
            }
            return response;
        });

        // Added last, so it logs each request after the headers are in place, including the retry
        // sent by repairPinToken.
        httpClient.addInterceptor(logging);
        builder.client(httpClient.build());
        // Replaces the shared service; calls already enqueued keep the client they were created
        // with.
        cloudService = builder.build().create(CloudService.class);
    }

    private static void repairPasswordToken(Interceptor.Chain chain) throws IOException {
        TertApp.instance.logout();
    }

    /**
     * Reads both tokens at call time rather than when the client is built, so every request and
     * retry carries the latest stored values. header() replaces any existing value, which lets
     * this method be applied again to a request that already has the headers.
     */
    @NonNull
    static Request addAuthHeaders(Request original) {
        String authToken = TertApp.instance.lockAuth.getAuthToken();
        String pinToken = TertApp.instance.lockAuth.getPinToken();

        return original.newBuilder()
                .header("Authorization",
                        "Bearer " + authToken)
                .header("pin",
                        "Bearer " + pinToken )
                .header("Origin", "https://origin.example")
                .build();
    }

    // Fetches a fresh pin token, rebuilds the service and retries the request
    private static Response repairPinToken(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        // The stored pin is exchanged for a new pin token with a blocking execute(); this is
        // allowed because interceptors already run on a network thread.
        String pinValue = TertApp.instance.lockAuth.getPin();
        try {
            retrofit2.Response<PinTokenResponse> check = TertApp.instance.lockAuth.pinService.getPinToken(
                    new TertPin(pinValue)
            ).execute();

            PinTokenResponse pinTokenResponse = check.body();
            // The new token is saved only when the server marks the pin as valid; otherwise the
            // old token remains and the retry reuses it.
            if (pinTokenResponse != null && pinTokenResponse.isValidPin()){
                TertApp.instance.lockAuth.savePinToken(pinTokenResponse.getPin());
            }

            // The request from the chain already carries the old headers; they are rebuilt here so
            // the retry picks up the token that may just have been saved.
            original = addAuthHeaders(original);
            // Rebuilding makes later calls go through a client set up for the new token. The retry
            // below proceeds on the current chain with the new headers.
            buildCloudService();

            // proceed() only passes through the interceptors after this one, so a second 403 on
            // the retry is returned as it is rather than starting another repair.
            return chain.proceed(original);

        } catch (IOException e) {
            // If the pin-token call throws, the request is sent once more with the headers it
            // already had.
            e.printStackTrace();
            return chain.proceed(original);
        }
    }

    /**
     * Returns an event that fires true only when the delete, fetch and post chain and the
     * grading-system sync have each reported back; its count of 2 matches those two sources.
     */
    public static CloudEvent<Boolean, Void> sync() {
        CloudEvent<Boolean, Void> finishedSync = new CloudEvent(2);

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService != null && !syncing) {
            syncing = true;
            // Registered before any work starts, so every completion path, including the early
            // exits below, clears the flag through this subscriber.
            finishedSync.subscribe(success -> syncing = false);
        } else {
            finishedSync.forceFire(false);
            return finishedSync;
        }

        String authToken = TertApp.instance.lockAuth.getAuthToken();

        if (authToken == null) {
            finishedSync.forceFire(false);
            return finishedSync;
        }

        // The subscribers are built from last to first: the fetch subscriber posts unsynced
        // calculations, and the delete subscriber starts the fetch and then hands control to it.
        CloudEvent.Subscriber fetchSubscriber = getFetchSubscriber(finishedSync);

        CloudEvent.Subscriber deletedResultSubscriber = getDeleteSubscriber(
                finishedSync,
                fetchSubscriber
        );

        List<Calculation> deletedCalculations = TertRepository.getDeletedCalculations();

        // With nothing pending deletion, the delete step is reported as successful straight away,
        // so the fetch starts immediately.
        if (deletedCalculations.size() == 0) {
            deletedResultSubscriber.receive(true);
        } else {
            // deleteResults takes one kind at a time, so each kind is sent on its own.
            CloudEvent deleteApiEvent = new CloudEvent(3);
            // Each kind is filtered and sent even when its list is empty. For example, two GPA
            // deletes and no others gives one GPA request plus two empty lists, which
            // deleteResults reports as true without a network call; that makes three fires,
            // matching the count of 3.
            for (Class<?> kind : new Class<?>[]{
                    GPACalculation.class, CGPACalculation.class, QCGPACalculation.class}) {
                List<Calculation> ofKind = new ArrayList<>();
                for (Calculation calc : deletedCalculations) {
                    if (kind.isInstance(calc)) {
                        ofKind.add(calc);
                    }
                }
                deleteResults(ofKind).subscribe(deleteApiEvent::fire);
            }
            deleteApiEvent.subscribe(deletedResultSubscriber);
        }

        // Runs alongside the results chain and supplies the second of the two fires that
        // finishedSync waits for.
        CloudEvent<Boolean, Void> syncGradingSystem = syncGradingSystem();
        syncGradingSystem.subscribe(finishedSync::fire);

        // Refreshes the stored user profile; its outcome does not affect finishedSync.
        updateUser();

        return finishedSync;
    }

    /**
     * Runs after the fetch step. On failure it ends the sync at once; otherwise it posts each
     * unsynced calculation to an event sized to the list, so with four unsynced calculations it
     * waits for four post results before firing finishedSync.
     */
    private static CloudEvent.Subscriber getFetchSubscriber(CloudEvent finishedSync) {
        return success -> {
            if (!(boolean) success) {
                finishedSync.fire(false);
                return;
            }

            List<Calculation> unSyncedCalcs = TertRepository.getUnSyncedCalcs();
            CloudEvent postNewApiEvent = new CloudEvent(unSyncedCalcs.size());
            for (Calculation calc: unSyncedCalcs) {
                CloudEvent postNewCalcApiEvent = CloudApp.postNewResult(calc);
                postNewCalcApiEvent.subscribe(postNewApiEvent::fire);
            }
            postNewApiEvent.subscribe(finishedSync::fire);
        };
    }

    /**
     * Runs after the delete step: on failure it ends the sync, otherwise it fetches all three
     * result kinds and passes their combined outcome to the fetch subscriber.
     */
    private static CloudEvent.Subscriber getDeleteSubscriber(
            CloudEvent finishedSync,
            CloudEvent.Subscriber fetchSubscriber
    ) {
        return success -> {
            if (!((boolean)success)) {
                finishedSync.fire(false);
                return;
            }
            CloudEvent<Boolean, Void> fetchEvent = CloudApp.fetchResultsAndResolve();
            fetchEvent.subscribe(fetchSubscriber);
        };
    }

    /**
     * Two-way merge keyed on timestamps: the server copy is used when it is at least as new as the
     * local one, and the local copy is uploaded otherwise or when the server has none.
     */
    private static CloudEvent syncGradingSystem() {
        CloudEvent<Boolean, Void> cloudEvent = new CloudEvent<>();

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService == null) {
            cloudEvent.forceFire(false);
            return cloudEvent;
        }

        cloudService.getGradingSystem()
                .enqueue(new Callback<GetGradingSystemAPIResponse>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<GetGradingSystemAPIResponse> call,
                            @NonNull retrofit2.Response<GetGradingSystemAPIResponse> response
                    ) {
                        GetGradingSystemAPIResponse gsResponse = response.body();

                        // A missing body or missing grading system, including from an error
                        // response, is treated as the server having none, so the local settings
                        // are pushed.
                        if (gsResponse == null || gsResponse.getGradingSystem() == null) {
                            putGradingSystem().subscribe(cloudEvent::fire);
                        } else if (!gsResponse.getGradingSystem().getLastUpdated()
                                .before(Settings.getGradingSystem().getLastUpdated())) {
                            // Equal timestamps fall here, because before() is false when the two
                            // times are equal; the server copy overwrites the local one.
                            TertRepository.updateGradingSystem(gsResponse.getGradingSystem());
                            cloudEvent.fire(true);
                        } else {
                            // Local settings are newer, for example edited at 10:05 against a
                            // server copy from 10:00, so they are uploaded.
                            putGradingSystem().subscribe(cloudEvent::fire);
                        }
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<GetGradingSystemAPIResponse> call,
                            @NonNull Throwable t
                    ) {
                        cloudEvent.fire(false);
                    }
                });

        return cloudEvent;
    }

    /**
     * Uploads the local grading system and fires true only when the response has a body and a 2xx
     * status.
     */
    public static CloudEvent<Boolean, Void> putGradingSystem() {
        CloudEvent<Boolean, Void> cloudEvent = new CloudEvent<>();

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService == null) {
            return null;
        }

        cloudService.putGradingSystem(Settings.getGradingSystem())
                .enqueue(new Callback<PutGradingSystemAPIResponse>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<PutGradingSystemAPIResponse> call,
                            @NonNull retrofit2.Response<PutGradingSystemAPIResponse> response
                    ) {
                        PutGradingSystemAPIResponse body = response.body();
                        if (body == null) {
                            cloudEvent.fire(false);
                        } else {
                            cloudEvent.fire(response.isSuccessful());
                        }
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<PutGradingSystemAPIResponse> call,
                            @NonNull Throwable t
                    ) {
                        cloudEvent.fire(false);
                    }
                });

        return cloudEvent;
    }

    /**
     * The event is sized 3, one for each result kind fetched below; all three requests are
     * enqueued together and run in parallel.
     */
    private static CloudEvent fetchResultsAndResolve() {
        CloudEvent<Boolean, Void> cloudEvent = new CloudEvent<>(3);

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService == null) {
            cloudEvent.forceFire(false);
            return cloudEvent;
        }

        fetchGPAResults(cloudEvent);
        fetchCGPAResults(cloudEvent);
        fetchQCGPAResults(cloudEvent);

        return cloudEvent;
    }

    private static void fetchQCGPAResults(CloudEvent cloudEvent) {
        cloudService.getQCGPAResults()
                .enqueue(new Callback<GetQCGPAResultsAPIResponse>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<GetQCGPAResultsAPIResponse> call,
                            @NonNull retrofit2.Response<GetQCGPAResultsAPIResponse> response) {
                        // The server list is merged locally before the event fires, so later steps
                        // in the chain see the updated store.
                        resolveFetchedResults(response, QCGPACalculation.class);

                        cloudEvent.fire(response.isSuccessful());
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<GetQCGPAResultsAPIResponse> call,
                            @NonNull Throwable t
                    ) {
                        Log.e(LOG_TAG, "Failed to, Get GPA results: " + t.getMessage(), t);
                        cloudEvent.fire(false);
                    }
                });
    }

    private static void fetchCGPAResults(CloudEvent cloudEvent) {
        cloudService.getCGPAResults()
                .enqueue(new Callback<GetCGPAResultsAPIResponse>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<GetCGPAResultsAPIResponse> call,
                            @NonNull retrofit2.Response<GetCGPAResultsAPIResponse> response) {
                        resolveFetchedResults(response, CGPACalculation.class);

                        cloudEvent.fire(response.isSuccessful());
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<GetCGPAResultsAPIResponse> call,
                            @NonNull Throwable t
                    ) {
                        Log.e(LOG_TAG, "Failed to, Get GPA results: " + t.getMessage(), t);
                        cloudEvent.fire(false);
                    }
                });
    }

    private static void fetchGPAResults(CloudEvent cloudEvent) {
        cloudService.getGPAResults()
                .enqueue(new Callback<GetGPAResultsAPIResponse>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<GetGPAResultsAPIResponse> call,
                            @NonNull retrofit2.Response<GetGPAResultsAPIResponse> response) {
                        resolveFetchedResults(response, GPACalculation.class);

                        cloudEvent.fire(response.isSuccessful());
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<GetGPAResultsAPIResponse> call,
                            @NonNull Throwable t
                    ) {
                        Log.e(LOG_TAG, "Failed to, Get GPA results: " + t.getMessage(), t);
                        cloudEvent.fire(false);
                    }
                });
    }

    /**
     * Fetches the active user and saves it to the repository when both the body and the user are
     * present; each failure is only logged.
     */
    public static MutableLiveData<TertUser> updateUser() {
        MutableLiveData<TertUser> liveData = new MutableLiveData<>();

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService == null) {
            return liveData;
        }

        cloudService.getUser()
                .enqueue(new Callback<GetUserAPIResponse>() {
                    @Override
                    public void onResponse(
                            @NonNull Call<GetUserAPIResponse> call,
                            @NonNull retrofit2.Response<GetUserAPIResponse> response
                    ) {
                        GetUserAPIResponse data = response.body();

                        if (data == null) {
                            Log.e(LOG_TAG, "Failed to, Get Active User: " + response.message());
                            return;
                        }

                        if (data.getUser() == null) {
                            Log.e(LOG_TAG, "Failed to, Get Active User: " + data.getMessage());
                            return;
                        }

                        TertRepository.saveUser(data.getUser());
                    }

                    @Override
                    public void onFailure(
                            @NonNull Call<GetUserAPIResponse> call,
                            @NonNull Throwable t
                    ) {
                        Log.e(LOG_TAG, "Failed to, Get Active User: " + t.getMessage(), t);
                    }
                });

        return liveData;
    }

    /**
     * Chooses the endpoint by runtime type; anything that is neither GPA nor CGPA is cast to
     * QCGPACalculation.
     */
    public static CloudEvent postNewResult(Calculation calculation){
        CloudEvent cloudEvent = new CloudEvent();

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService == null) {
            cloudEvent.fire(false);
            return cloudEvent;
        }

        if (calculation instanceof GPACalculation) {
            postGPACalculation(calculation, cloudEvent);
        } else if (calculation instanceof CGPACalculation) {
            postCGPACalculation(calculation, cloudEvent);
        } else {
            postQCGPACalculation(calculation, cloudEvent);
        }

        return cloudEvent;
    }

    private static void postQCGPACalculation(Calculation calculation, CloudEvent cloudEvent) {
        QCGPACalculation qcgpaCalculation = (QCGPACalculation) calculation;

        cloudService.postQCGPAResult(qcgpaCalculation).enqueue(new Callback<PostQCGPAResultAPIResponse>() {
            @Override
            public void onResponse(
                    @NonNull Call<PostQCGPAResultAPIResponse> call,
                    @NonNull retrofit2.Response<PostQCGPAResultAPIResponse> response) {
                resolvePostedResult(response, calculation.getId());
                cloudEvent.fire(response.isSuccessful());
            }

            @Override
            public void onFailure(@NonNull Call<PostQCGPAResultAPIResponse> call, @NonNull Throwable t) {
                Log.e(LOG_TAG, "Error posting calc - " + t.getMessage(), t);
                cloudEvent.fire(false);
            }
        });

    }

    private static void postCGPACalculation(Calculation calculation, CloudEvent cloudEvent) {
        CGPACalculation cgpaCalculation = (CGPACalculation) calculation;

        cloudService.postCGPAResult(cgpaCalculation).enqueue(new Callback<PostCGPAResultAPIResponse>() {
            @Override
            public void onResponse(
                    @NonNull Call<PostCGPAResultAPIResponse> call,
                    @NonNull retrofit2.Response<PostCGPAResultAPIResponse> response) {
                resolvePostedResult(response, calculation.getId());
                cloudEvent.fire(response.isSuccessful());
            }

            @Override
            public void onFailure(
                    @NonNull Call<PostCGPAResultAPIResponse> call,
                    @NonNull Throwable t
            ) {
                Log.e(LOG_TAG, "Error posting calc - " + t.getMessage(), t);
                cloudEvent.fire(false);
            }
        });

    }

    private static void postGPACalculation(final Calculation calculation, final CloudEvent cloudEvent) {
        GPACalculation gpaCalculation = (GPACalculation) calculation;
            cloudService.postGPAResult(gpaCalculation).enqueue(new Callback<PostGPAResultAPIResponse>() {
                @Override
                public void onResponse(
                        @NonNull Call<PostGPAResultAPIResponse> call,
                        @NonNull retrofit2.Response<PostGPAResultAPIResponse> response) {
                    resolvePostedResult(response, calculation.getId());
                    cloudEvent.fire(response.isSuccessful());
                }

                @Override
                public void onFailure(
                        @NonNull Call<PostGPAResultAPIResponse> call,
                        @NonNull Throwable t
                ) {
                    Log.e(LOG_TAG, "Error posting calc - " + t.getMessage(), t);
                    cloudEvent.fire(false);
                }
            });
    }

    /**
     * Posts a password-reset request; the live data receives an APIResponse marked successful
     * whenever the server returns a parseable body.
     */
    public static MutableLiveData<APIResponse> forgotPassword(String email) {
        final MutableLiveData<APIResponse> responseLiveData = new MutableLiveData<>();

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService == null) {
            return null;
        }

        cloudService.forgotPassword(new ForgotPasswordRequest(email))
                .enqueue(new Callback<APIResponse>() {
                    @Override
                    public void onResponse(
                            Call<APIResponse> call,
                            retrofit2.Response<APIResponse> response
                    ) {
                        // An error status leaves body() null, so a failure response is built here
                        // instead; postValue is used because it can be called from any thread.
                        APIResponse apiResponse = response.body();
                        if (apiResponse == null) {
                            apiResponse = new APIResponse(false);
                            processErrorMessage(response, apiResponse);
                        } else {
                            apiResponse.setSuccesful(true);
                        }

                        responseLiveData.postValue(apiResponse);
                    }

                    private void processErrorMessage(
                            retrofit2.Response<APIResponse> response,
                            APIResponse apiResponse
                    ) {
                        // Only 4xx responses with an error body get a message: the server's
                        // "message" field when it parses, and the generic text below when it does
                        // not. Other statuses leave the message unset.
                        if (response.code() >= 400 &&
                                response.code() < 500 &&
                                response.errorBody() != null) {
                                try {
                                    JSONObject errorJSON = new JSONObject(
                                            new String(response.errorBody().bytes())
                                    );

                                    apiResponse.setMessage(
                                            errorJSON.getString("message")
                                    );
                                    return;

                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                }

                            apiResponse.setMessage(
                                    "Error resetting password. Check your email and try again."
                            );
                        }
                    }

                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        responseLiveData.postValue(new APIResponse(false));
                    }
                });

        return responseLiveData;
    }

    /**
     * Deletes one calculation on the server by its sync id, choosing the endpoint by type. The
     * local record is removed once a response with a body arrives.
     */
    public static CloudEvent deleteResult(Calculation calculation) {
        final CloudEvent cloudEvent = new CloudEvent();

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService == null) {
            return null;
        }

        // The local id is captured for the callback, because the server call uses the sync id
        // while local cleanup uses the id.
        final String id = calculation.getId();
        Callback<DeleteResultAPIResponse> callback = new Callback<DeleteResultAPIResponse>() {
            @Override
            public void onResponse(
                        @NonNull Call<DeleteResultAPIResponse> call,
                        @NonNull retrofit2.Response<DeleteResultAPIResponse> response
                ) {
                    resolveDeletedResult(response, id);
                    cloudEvent.fire(response.isSuccessful());
                }

                @Override
                public void onFailure(
                        @NonNull Call<DeleteResultAPIResponse> call,
                        @NonNull Throwable t
                ) {
                cloudEvent.fire(false);
                }
            };

        if (calculation instanceof GPACalculation) {
            String syncId = calculation.getSyncId();
            if (syncId != null) {
                cloudService.deleteGPAResult(syncId).enqueue(callback);
            }
        } else if (calculation instanceof CGPACalculation) {
            String syncId = calculation.getSyncId();
            if (syncId != null) {
                cloudService.deleteCGPAResult(syncId).enqueue(callback);
            }
        } else {
            String syncId = calculation.getSyncId();
            if (syncId != null) {
                cloudService.deleteQCGPAResult(syncId).enqueue(callback);
            }
        }

        return cloudEvent;
    }

    /**
     * Bulk delete that expects every calculation in the list to be of the same kind, since the
     * endpoint is chosen from the first element.
     */
    public static CloudEvent deleteResults(List<Calculation> calculations) {
        final CloudEvent<Boolean, Void> cloudEvent = new CloudEvent<>();

        if (cloudService == null) {
            buildCloudService();
        }

        if (cloudService == null) {
            cloudEvent.forceFire(false);
            return cloudEvent;
        }

        // Local ids cover every calculation to remove from the store, while only those that have a
        // sync id exist on the server and are sent there.
        final List<String> ids = new ArrayList<>();
        List<String> syncIds = new ArrayList<>();
        for (Calculation calc : calculations) {
            ids.add(calc.getId());

            if (calc.getSyncId() != null) {
                syncIds.add(calc.getSyncId());
            }
        }

        // Nothing in the list was ever uploaded, or the list is empty, so the records are removed
        // locally and success is reported without a request.
        if (syncIds.size() == 0) {
            resolveDeletedResults(null, ids);
            cloudEvent.fire(true);
            return cloudEvent;
        }

        Callback<APIResponse> callback = new Callback<APIResponse>() {
            @Override
            public void onResponse(
                    @NonNull Call<APIResponse> call,
                    @NonNull retrofit2.Response<APIResponse> response
            ) {
                resolveDeletedResults(response, ids);
                cloudEvent.fire(response.isSuccessful());
            }

            @Override
            public void onFailure(
                    @NonNull Call<APIResponse> call,
                    @NonNull Throwable t
            ) {
                cloudEvent.fire(false);
            }
        };

        Map<String, List<String>> data = new HashMap<>();
        data.put("ids", syncIds);

        // The list cannot be empty here, because at least one sync id was collected from it.
        if (calculations.get(0) instanceof GPACalculation) {

            cloudService.deleteGPAResults(data).enqueue(callback);
        } else if (calculations.get(0) instanceof CGPACalculation) {
            cloudService.deleteCGPAResults(data).enqueue(callback);
        } else {
            cloudService.deleteQCGPAResults(data).enqueue(callback);
        }

        return cloudEvent;
    }

    /**
     * Merges one kind of server results into the store. Each server result with a sync id is
     * stamped as synced now, and it is saved as a new local record when none with that sync id
     * exists. Then local records of the type whose sync id is absent from the server list are
     * deleted.
     */
    private static void resolveResults(
            List<? extends Calculation> results,
            Class<? extends Calculation> type
    ) {
        for (Calculation result : results) {
            if (result.getSyncId() == null) {
                Log.e(LOG_TAG, String.format(
                        "Calc %s doesn't have sync id - ",
                        result.getTitle())
                );
                continue;
            }

            Calculation localCalc = TertRepository.getCalcWithSyncId(result.getSyncId());
            if (localCalc == null) {
                result.setLastSynced(new Date());
                TertRepository.saveCalculation(result);
            } else {
                localCalc.setLastSynced(new Date());
            }
        }

        // Built from every server result, including those skipped above for having no sync id, so
        // the set can contain null.
        HashSet<String> serverCalcsSyncIDs = new HashSet<>();
        for (Calculation result : results) {
            serverCalcsSyncIDs.add(result.getSyncId());
        }
        TertRepository.deleteCalcsOfTypeWithSyncIdNotIn(type, serverCalcsSyncIDs);
    }

    /**
     * A missing body, as on an error status, leaves the store untouched; a body without a results
     * list does too, so local records are not deleted because of an empty reply.
     */
    private static void resolveFetchedResults(
            retrofit2.Response<? extends GetResultsAPIResponse> response,
            Class<? extends Calculation> type
    ) {
        GetResultsAPIResponse body = response.body();

        if (body == null) {
            Log.e(LOG_TAG, "Invalid Response");
            return;
        }

        Log.i(LOG_TAG, "Success Getting GPA Results: " + body.getMessage());

        List<? extends Calculation> results = body.getResults();
        if (results != null) {
            resolveResults(results, type);
        }
    }

    /**
     * Applies the server's answer to a post: the sync id returned by the server is stored on the
     * local record along with the sync time, and that is what marks the record as uploaded.
     */
    private static void resolvePostedResult(
            retrofit2.Response<? extends PostResultAPIResponse> response,
            String id
    ) {
        PostResultAPIResponse body = response.body();

        // The local record is loaded before the body is checked, so it must still exist when the
        // post's response arrives.
        Calculation localResult = TertRepository.getCalc(id);
        localResult.setId(id);

        if (body == null || body.getMessage() == null) {
            Log.e(LOG_TAG, "Invalid response on post");
            return;
        }

        if (body.getResult() == null) {
            Log.e(LOG_TAG, String.format("No GPA returned after posting - %s", body.getMessage()));
            return;
        }

        // Without a returned sync id the record is left unchanged, so it is still unsynced and
        // will be posted again on the next sync.
        if (body.getResult().getSyncId() != null) {
            localResult.setSyncId(body.getResult().getSyncId());
            localResult.setLastSynced(new Date());
            TertRepository.updateCalc(localResult);
        } else {
            Log.e(LOG_TAG, String.format(
                    "Calc, %s doesn't have a syncId",
                    body.getResult().getTitle())
            );
        }
    }

    /**
     * The local record is removed only when a body came back; a null body keeps it for a later
     * attempt.
     */
    private static void resolveDeletedResult(
            retrofit2.Response<DeleteResultAPIResponse> response,
            String id
    ) {
        DeleteResultAPIResponse body = response.body();

        if (body == null) {
            return;
        }

        Log.e(LOG_TAG, String.format("Server returned status: %s and message: %s on deleting %s",
                body.getStatus(), body.getMessage(), id)
        );
        TertRepository.deleteCalculationFinally(id);
    }

    /**
     * A null response means no request was made because none of the calculations had a sync id, so
     * every id is deleted locally. A response without a body leaves all of them in place.
     */
    private static void resolveDeletedResults(
            retrofit2.Response<APIResponse> response,
            List<String> ids
    ) {
        if (response != null) {
            APIResponse body = response.body();

            if (body == null) {
                Log.e(LOG_TAG, "Server returned nothing");
                return;
            }

            Log.i(LOG_TAG, String.format(
                    "Server returned message: %s on deleting multiple calcs",
                    body.getMessage())
            );
        }

        // Every id in the batch is removed, including calculations that were never on the server.
        for (String id : ids) {
            TertRepository.deleteCalculationFinally(id);
        }
    }
}
