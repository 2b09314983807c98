/*
 * Manages the app's local PIN lock and its server-side PIN requests. unLock writes an encrypted
 * random value under the LOCK preference. isLocked later checks that this value still decrypts and
 * that the last use was within a minute, and lock deletes both the value and its keystore aliases.
 * A Handler on the constructing thread's looper runs that same lock after a minute, then opens the
 * PIN entry screen, unless resetLock or disableLock cancels it first. The constructor calls
 * buildCloudService, which creates the Retrofit PinService only when an auth token is stored; the
 * request methods return LiveData that their callbacks fill in later.
 */
package com.aldaza.tert.components.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.models.API.APIResponse;
import com.aldaza.tert.models.API.GetPinResponse;
import com.aldaza.tert.models.API.PinTokenResponse;
import com.aldaza.tert.models.API.ResetPinRequest;
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.models.TertPin;
import com.aldaza.tert.services.PinService;
import com.aldaza.tert.utils.API;
import com.aldaza.tert.utils.cloud_serializer.CloudSerializerBuilder;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class LockAuth {
    private static final String LOG_TAG = CloudApp.class.getName();

    private Context context;
    public PinService pinService;

    /**
     * Shared by all instances: buildCloudService sets a new client on it before each build, so the
     * base URL and Jackson converter stay fixed while the auth header changes.
     */
    private static final Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(API.constructBaseURL())
                    .addConverterFactory(LockAuth.buildConverterFactory());


    /**
     * Static and reused, which is why buildCloudService clears its interceptors before adding a
     * fresh token interceptor; without the clear, each call would stack another Authorization
     * header onto every request.
     */
    private static final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    private AuthUtils authUtils;
    /**
     * One minute, used both as the delay of the inactivity timer and as the window that
     * isRecentlyUsed accepts.
     */
    private long maxInactivityInMillis = 1000 * 60;
    private Handler inactivityHandler;
    private Runnable lockRunnable;

    /**
     * The lock runnable captures this constructor's context for showLockScreen. The cloud service
     * is built right away, so an auth token saved later only takes effect after another
     * buildCloudService call.
     */
    public LockAuth(final Context context) {
        this.context = context;
        inactivityHandler = new Handler();
        authUtils = new AuthUtils();
        lockRunnable = () -> {
            lock();
            showLockScreen(context);
        };
        buildCloudService();
    }

    /**
     * BASIC level logs only the request and response lines, not headers or bodies.
     */
    private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BASIC);

    /**
     * Maps Java fields to snake_case JSON and ignores JSON properties the models lack. It also
     * registers per-class serializers for the five grade and course models, and runs once during
     * static initialisation because the static builder calls it.
     */
    @NonNull
    private static JacksonConverterFactory buildConverterFactory() {

        final ObjectMapper mapper = new ObjectMapper();

        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        mapper.registerModules(getModule(GPACalculation.class), getModule(CGPACalculation.class), getModule(Course.class), getModule(GradeSystem.class), getModule(GradeSetting.class));
        return JacksonConverterFactory.create(mapper);
    }

    /**
     * Wraps the serializer that CloudSerializerBuilder produces for one model class in its own
     * module, so that each type can be registered on the mapper separately.
     */
    private static <T> com.fasterxml.jackson.databind.Module getModule(Class<T> type) {
        CloudSerializerBuilder serializerBuilder = new CloudSerializerBuilder<T>(type);
        return new SimpleModule().addSerializer(type, serializerBuilder.getSerializer());
    }

    /**
     * Does nothing when no auth token is stored, leaving pinService as it was. The interceptor
     * adds Bearer and Origin headers to every request; because the token is captured when the
     * client is built, a changed token requires calling this again.
     */
    public void buildCloudService() {
        String token = this.getAuthToken();
        if (token != null) {
            // add logging as last interceptor
            httpClient.interceptors().clear();
            httpClient.addInterceptor(
                    chain -> {
                        Request request = chain.request();

                        Request.Builder requestBuilder = request.newBuilder().addHeader(
                                "Authorization", "Bearer " + token).addHeader("Origin", "https://app.example"
                        );
                        request = requestBuilder.build();
                        return chain.proceed(request);
                    }
            );

            httpClient.addInterceptor(logging);
            LockAuth.builder.client(httpClient.build());
            Retrofit retrofit = LockAuth.builder.build();

            pinService = retrofit.create(PinService.class);
        }

    }

    public void showLockScreen(Context context) {
        Intent lockIntent = new Intent(context, EnterPinAuthActivity.class);
        // Needed because the context may be a non-Activity one, such as the application context,
        // and starting an activity from such a context requires a new task.
        lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(lockIntent);
    }

    public void registerSleep() {
        // Records the current time as the last use, which isRecentlyUsed compares against.
        authUtils.setLastUsed(TertApp.instance, Calendar.getInstance().getTime());
    }

    public void resetSleep() {
        authUtils.resetSleep(TertApp.instance);
    }

    /**
     * Example: a last use at 10:00:00 and now 10:00:45 gives 45,000 ms, which is under 60,000, so
     * the result is true; at exactly 10:01:00 the difference equals the limit and the result is
     * false.
     */
    public boolean isRecentlyUsed() {
        Date lastUsed = authUtils.getLastUsed(TertApp.instance);
        Date currentDate = Calendar.getInstance().getTime();
        long difference = currentDate.getTime() - lastUsed.getTime();
        return difference < maxInactivityInMillis;
    }

    /**
     * The stored lock value has the form "encrypted:raw". The app counts as unlocked only if the
     * encrypted part decrypts (with the key alias "LOCK:raw") back to the raw part and the app was
     * used recently. A valid but stale lock value is cleared.
     *
     * @return true if the app is locked
     */
    public boolean isLocked() {
        String data = authUtils.getData(context, AuthUtils.PreferenceKey.LOCK);

        if (data == null) return true;
        // Anything that splits into fewer than two colon-separated parts counts as locked.
        String[] lockKeys = data.split(":");
        if (lockKeys.length < 2) return true;
        String rawValue = lockKeys[1];
        String keyName = AuthUtils.Alias.LOCK.name() + ":" + rawValue;
        String encryptedValue = lockKeys[0];

        String decryptedValue = authUtils.decryptString(encryptedValue, keyName);
        // A failed decryption, for example after lock has deleted the key alias, or a decrypted
        // text that differs from the raw part marks the value as expired.
        boolean keyExpired = decryptedValue == null || !decryptedValue.equals(rawValue);

        boolean recentlyUsed = this.isRecentlyUsed();
        // A still-valid value whose last use is too old is actively cleared, so later calls stay
        // locked even after registerSleep makes the time check pass again.
        if(!keyExpired && !recentlyUsed) this.lock();
        // Equivalent to keyExpired || !recentlyUsed: the app is unlocked only when both checks
        // pass.
        return !(!keyExpired && recentlyUsed);
    }

    /**
     * Stores a random value encrypted under the key alias "LOCK:raw", followed by the raw value,
     * as "encrypted:raw", and resets the inactivity timer.
     */
    public void unLock() {
        // The random raw value becomes part of the key alias, so each unlock uses a fresh alias
        // that deleteLockKeys can later find by its LOCK prefix.
        String rawValue = getRandomMsg();
        String aliasName = AuthUtils.Alias.LOCK.name() + ":" + rawValue;
        String encrypted = authUtils.encryptString(rawValue, aliasName) + ":" + rawValue;
        authUtils.saveData(context, AuthUtils.PreferenceKey.LOCK, encrypted);
        resetSleep();
    }

    private String getRandomMsg() {
        int length = 4;
        // With length 4, minPowerOfTen is 1000 and nextInt(8000) yields 0 to 7999, so the result
        // ranges from 1000 to 8999 and always has four digits.
        int minPowerOfTen = (int)Math.pow(10, length - 1);
        int randomNumber = minPowerOfTen + new Random().nextInt((minPowerOfTen * 8));
        return String.valueOf(randomNumber);
    }

    public void lock() {
        // Without a saved PIN there is nothing to lock, so the lock value and keys are left in
        // place.
        if (getPin() == null) return;
        deleteLockKeys();
        authUtils.truncateData(context, AuthUtils.PreferenceKey.LOCK);
    }

    private void deleteLockKeys() {
        Enumeration<String> enumeration = authUtils.getKeys();
        while(enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            String lockKeys[] = key.split(":");

            // Matches only aliases with exactly two colon-separated parts whose first part is the
            // LOCK alias name, the shape unLock creates; all other aliases are kept.
            if (lockKeys.length == 2 && lockKeys[0].equals(AuthUtils.Alias.LOCK.name())) {
                authUtils.deleteKey(key);
            }
        }
    }

    public void initiateLockCounter() {
        // Each call posts another delayed run; resetLock removes pending runs first, so repeated
        // resets leave one outstanding.
        inactivityHandler.postDelayed(lockRunnable, maxInactivityInMillis);
    }

    public LiveData<GetPinResponse> requestPin() {

        final MutableLiveData<GetPinResponse> getPinResponseMutableLiveData = new MutableLiveData<>();

        // Error statuses and empty bodies post nothing; a failure posts an empty response.
        pinService.getPin().enqueue(new Callback<GetPinResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetPinResponse> call, @NonNull Response<GetPinResponse> response) {
                if (response.isSuccessful()) {
                    GetPinResponse getPinResponse = response.body();
                    if (getPinResponse != null) {
                        getPinResponseMutableLiveData.postValue(getPinResponse);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<GetPinResponse> call, @NonNull Throwable t) {
                getPinResponseMutableLiveData.postValue(new GetPinResponse());
            }
        });

        return getPinResponseMutableLiveData;
    }

    public MutableLiveData<PinTokenResponse> postPin() {
        // Sends the PIN that is stored locally, after decrypting it.
        return postPin(getPin());
    }

    public MutableLiveData<PinTokenResponse> resetPin(ResetPinRequest pinRequest) {
        final MutableLiveData<PinTokenResponse> pinTokenResponse = new MutableLiveData<>();

        // Posts the body on success. Otherwise it posts an empty response whose message comes from
        // the error body where possible, and on network failure an empty response.
        pinService.resetPin(pinRequest).enqueue(new Callback<PinTokenResponse>() {
            @Override
            public void onResponse(Call<PinTokenResponse> call, Response<PinTokenResponse> response) {
                PinTokenResponse pinResponse = response.body();
                if (pinResponse == null) {
                    pinResponse = new PinTokenResponse();
                    processErrorMessage(response, pinResponse);
                }

                pinTokenResponse.postValue(pinResponse);
            }

            private void processErrorMessage(Response response, APIResponse authErrorResponse) {
                // Only 4xx responses that carry an error body are parsed; any other status leaves
                // the message unset.
                if (response.code() < 400  || response.code() >= 500 || response.errorBody() == null) {
                    return;
                }

                try {
                    // Expects a JSON object with a "message" string; a parse or read failure is
                    // logged and falls through to the fixed message below.
                    JSONObject errorBody = new JSONObject(new String(response.errorBody().bytes()));

                    authErrorResponse.setMessage(errorBody.getString("message"));
                    return;
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
                authErrorResponse.setMessage("Error resetting password. Check your password and try again.");
            }
            @Override
            public void onFailure(Call<PinTokenResponse> call, Throwable t) {
                pinTokenResponse.postValue(new PinTokenResponse());
            }
        });

        return pinTokenResponse;
    }

    public MutableLiveData<PinTokenResponse> postPin(String pin) {
        final MutableLiveData<PinTokenResponse> pinTokenResponse = new MutableLiveData<>();

        pinService.postPin(new TertPin(pin)).enqueue(new Callback<PinTokenResponse>() {
            @Override
            public void onResponse(Call<PinTokenResponse> call, Response<PinTokenResponse> response) {
                PinTokenResponse pinResponse = response.body();
                // A missing body, as on error statuses, becomes an empty response, so observers
                // always receive a non-null value.
                if (pinResponse == null) {
                    pinResponse = new PinTokenResponse();
                }
                pinTokenResponse.postValue(pinResponse);
            }

            @Override
            public void onFailure(Call<PinTokenResponse> call, Throwable t) {
                pinTokenResponse.postValue(new PinTokenResponse());
            }
        });

        return pinTokenResponse;
    }

    public MutableLiveData<PinTokenResponse> requestPinToken(String pin) {
        final MutableLiveData<PinTokenResponse> pinTokenResponse = new MutableLiveData<>();

        pinService.getPinToken(new TertPin(pin)).enqueue(new Callback<PinTokenResponse>() {
            @Override
            public void onResponse(@NonNull Call<PinTokenResponse> call, @NonNull Response<PinTokenResponse> response) {
                // May post null when the body is missing; a failure posts an empty response.
                pinTokenResponse.postValue(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<PinTokenResponse> call, @NonNull Throwable t) {
                pinTokenResponse.postValue(new PinTokenResponse());
            }
        });
        return pinTokenResponse;
    }

    public boolean verifyPin(String pin) {
        return getPin().equalsIgnoreCase(pin);
    }

    public String getPin() {
        String encryptedValue = authUtils.getData(TertApp.instance, AuthUtils.PreferenceKey.ENC_PIN);
        // The PIN is kept encrypted under the PIN_AUTH alias; the result is null when no PIN has
        // been saved.
        return encryptedValue == null ? null : authUtils.decryptString(encryptedValue, AuthUtils.Alias.PIN_AUTH.name());
    }

    public void disableLock() {
        inactivityHandler.removeCallbacks(lockRunnable);
    }

    /**
     * Restarts the inactivity countdown, so the lock fires only a full minute after the most
     * recent call.
     */
    public void resetLock() {
        disableLock();
        initiateLockCounter();
    }

    public void savePin(String pinValue) {
        final String encryptedPin = authUtils.encryptString(pinValue, AuthUtils.Alias.PIN_AUTH.name());
        authUtils.saveData(TertApp.instance, AuthUtils.PreferenceKey.ENC_PIN, encryptedPin);
    }

    public void savePinToken(String pinToken) {
        authUtils.saveData(TertApp.instance, AuthUtils.PreferenceKey.PIN_TOKEN, pinToken);
    }

    public String getPinToken() {
        return authUtils.getData(TertApp.instance, AuthUtils.PreferenceKey.PIN_TOKEN);
    }

    public void saveAuthToken(String token) {
        authUtils.saveData(TertApp.instance, AuthUtils.PreferenceKey.AUTH_TOKEN, token);
    }

    public void deleteAuthToken() {
        authUtils.truncateData(TertApp.instance, AuthUtils.PreferenceKey.AUTH_TOKEN);
    }

    public String getAuthToken() {
        return authUtils.getData(TertApp.instance, AuthUtils.PreferenceKey.AUTH_TOKEN);
    }

    public void deleteAll() {
        authUtils.truncateAll(TertApp.instance);
    }

    public void enableBiometricAuth() {
        authUtils.saveData(TertApp.instance, AuthUtils.PreferenceKey.BIOMETRIC_AUTH, String.valueOf(true));
    }

    public void disableBiometricAuth() {
        authUtils.saveData(TertApp.instance, AuthUtils.PreferenceKey.BIOMETRIC_AUTH, String.valueOf(false));
    }

    public boolean isBiometricAuthEnabled() {
        String response = authUtils.getData(TertApp.instance, AuthUtils.PreferenceKey.BIOMETRIC_AUTH);
        // An unset preference counts as disabled.
        return response != null && Boolean.parseBoolean(response);
    }
}
