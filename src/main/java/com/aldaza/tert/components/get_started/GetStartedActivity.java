/*
 * Hosts the sign-in, sign-up and PIN setup flow, switching fragments in one container as each
 * stage completes. Fragments call in through the listener interfaces. Register,
 * complete-registration and sign-in requests are posted through a PostAsyncTaskLoader, and
 * onLoadFinished routes each JSON reply by loader id to its response handler. Those handlers store
 * the token and user, then pick the next fragment: the finish-up details step after registering or
 * for a user without names, otherwise PIN creation or entry. mLoading is the LiveData handed to
 * fragments, set true when a loader is created and false when it delivers; user and pin carry
 * state between stages.
 */
package com.aldaza.tert.components.get_started;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.TextUtils;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.models.API.Error;
import com.aldaza.tert.models.API.PinTokenResponse;
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.services.PostAsyncTaskLoader;
import com.aldaza.tert.utils.API;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStartedActivity extends AppCompatActivity implements
                                                    BeginSignUpFragment.OnBeginFragmentInteractionListener,
                                                    FinishUpSignUpFragment.OnFinishFragmentInteractionListener,
                                                    SignInFragment.OnSignInFragmentInteractionListener,
                                                    EnterPinFragment.OnEnterPinFragmentInteractionListener,
                                                    CreatePinFragmanet.OnCreatePinFragmentInteractionListener,
                                                    ConfirmPinFragment.OnConfirmPinFragmentInteractionListener,
                                                    LoaderManager.LoaderCallbacks<JSONObject> {


    public final static String LOG_TAG = GetStartedActivity.class.getName();
    /**
     * Bundle keys shared by the request builders and onCreateLoader; the request-properties entry
     * is optional.
     */
    public final static String LOADER_URL_KEY = "url";
    public final static String LOADER_DATA_KEY = "data";
    public final static String LOADER_REQUEST_PROPERTIES_KEY = "requestProperties";
    /**
     * The loader ids select the response handler in onLoadFinished. Each request type keeps its
     * own id, so restartLoader replaces only an earlier request of the same kind.
     */
    public final static int SIGNIN_USER_LOADER_ID = 2;
    private final int REGISTER_USER_LOADER_ID = 0;
    private final int UPDATE_USER_LOADER_ID = 1;
    /**
     * The user being signed up or signed in. onBegin sets it and saveUser replaces it with the
     * server's copy; onFinish edits it, so a register or sign-in must have set it first.
     */
    private TertUser user;
    private Error errors;
    private ProgressBar progressBar;
    private ViewGroup viewGroup;
    /**
     * False between onPause and onResume; switchFragment skips transactions while it is false.
     */
    private boolean isActive;
    private MutableLiveData<Boolean> mLoading;
    /**
     * PIN chosen on the create step, kept for the confirm step's comparison and for postPin.
     */
    private String pin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_get_started);

        this.progressBar = findViewById(R.id.progress_horizontal);
        this.viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);

        // On a recreated activity, the fragment restored by super.onCreate is replaced by a fresh
        // start screen.
        showGetStartedFragment();
        mLoading = new MutableLiveData<>();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void finish() {
        super.finish();
        this.setResult(RESULT_OK, null);
    }

    @Override
    public MutableLiveData<Boolean> onBegin(final TertUser user) {
        if (!TertApp.instance.hasConnection()) {
            if (viewGroup != null) {
                Snackbar.make(viewGroup, R.string.no_connection_error_message, Snackbar.LENGTH_SHORT).show();
            }
            return mLoading;
        }

        this.user = user;
        registerUserToServer();

        return mLoading;
    }

    @Override
    public MutableLiveData<Boolean> onFinish(TertUser user) {
        if (!TertApp.instance.hasConnection()) {
            if (viewGroup != null) {
                Snackbar.make(viewGroup, R.string.no_connection_error_message, Snackbar.LENGTH_SHORT).show();
            }
            return mLoading;
        }

        // Only the names and username are copied onto the stored user, so the email and password
        // from registration still go into the complete request.
        this.user.setFirstName(user.getFirstName());
        this.user.setLastName(user.getLastName());
        this.user.setUserName(user.getUserName());

        updateUserToServer();

        return mLoading;
    }

    @Override
    public MutableLiveData<Boolean> onSignIn(final TertUser user) {
        if (!TertApp.instance.hasConnection()) {
            if (viewGroup != null) {
                Snackbar.make(viewGroup, R.string.no_connection_error_message, Snackbar.LENGTH_SHORT).show();
            }
            return mLoading;
        }
        // A JSONException while building the body skips both the request and the progress bar.
        try {
            final JSONObject data = new JSONObject();
            data.put("email", user.getEmail());
            data.put("password", user.getPwd());

            final Bundle bundle = new Bundle();
            String url = API.Path.constructPath("%sauth/login");
            bundle.putString(LOADER_URL_KEY, url);
            bundle.putString(LOADER_DATA_KEY, data.toString());
            showProgress(true);
            // restartLoader, unlike initLoader, drops any earlier result under this id, so each
            // attempt sends a fresh request.
            getSupportLoaderManager().restartLoader(SIGNIN_USER_LOADER_ID, bundle, this);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return mLoading;
    }

    @Override
    public void onForgotPwd() {
        startActivity(new Intent(GetStartedActivity.this, ForgotPasswordActivity.class));
    }

    @NonNull
    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // mLoading is raised here and lowered in onLoadFinished, so observing fragments see the
        // whole span of the request.
        mLoading.setValue(true);
        PostAsyncTaskLoader loader = null;
        try {
            URL url = new URL(args.getString(LOADER_URL_KEY));
            final JSONObject data = new JSONObject(args.getString(LOADER_DATA_KEY));
            HashMap<String, String> requestProperties;
            // Only the complete-registration request supplies headers; the other requests get an
            // empty map.
            if (args.containsKey(LOADER_REQUEST_PROPERTIES_KEY)) {
                requestProperties = (HashMap<String, String>) args.getSerializable(LOADER_REQUEST_PROPERTIES_KEY);
            } else {
                requestProperties = new HashMap<>();
            }
            loader = new PostAsyncTaskLoader(this, url, data, requestProperties);
        } catch (MalformedURLException | JSONException e) {
            // A malformed URL or body is logged and leaves the returned loader null.
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
        }

        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject data) {
        // mLoading drops before routing, whatever the reply contains.
        mLoading.setValue(false);
        switch (loader.getId()) {
            case REGISTER_USER_LOADER_ID:
                registerUserResponse(data);
                break;
            case UPDATE_USER_LOADER_ID:
                updateUserResponse(data);
                break;
            case SIGNIN_USER_LOADER_ID:
                signInUserResponse(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

    }

    private void showProgress(final boolean show) {
        this.progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showGetStartedFragment() {

        GetStartedFragment fragment = new GetStartedFragment();
        switchFragment(fragment);
    }

    /**
     * The first call adds and later calls replace. commitAllowingStateLoss tolerates commits after
     * state is saved, and the isActive check drops calls while paused, so a reply arriving in the
     * background changes no screen.
     */
    private void switchFragment(Fragment fragment) {
        if (isActive) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentById(R.id.container) == null) {
                fragmentManager.beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
            }
        }
    }

    private void registerUserToServer() {
        try {
            final JSONObject data = new JSONObject();
            data.put("password", this.user.getPwd());
            data.put("email", user.getEmail());
            // The same password value fills both password and confirm_password.
            data.put("confirm_password", this.user.getPwd());

            final Bundle bundle = new Bundle();
            String url = API.Path.constructPath("%sauth/register");
            bundle.putString(LOADER_URL_KEY, url);
            bundle.putString(LOADER_DATA_KEY, data.toString());
            showProgress(true);
            getSupportLoaderManager().restartLoader(REGISTER_USER_LOADER_ID, bundle, this);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateUserToServer() {
        try {
            final JSONObject data = new JSONObject();
            data.put("first_name", this.user.getFirstName());
            data.put("last_name", this.user.getLastName());
            data.put("username", this.user.getUserName());
            data.put("email", this.user.getEmail());
            data.put("password", this.user.getPwd());

            final Bundle bundle = new Bundle();
            String url = API.Path.constructPath("%sauth/register/complete");
            bundle.putString(LOADER_URL_KEY, url);
            bundle.putString(LOADER_DATA_KEY, data.toString());
            HashMap<String, String> requestProperties = new HashMap<>();
            // The complete step is authorised with the bearer token from lockAuth; the map crosses
            // the bundle as a Serializable.
            requestProperties.put("authorization", "Bearer " + TertApp.instance.lockAuth.getAuthToken());
            bundle.putSerializable(LOADER_REQUEST_PROPERTIES_KEY, requestProperties);

            showProgress(true);
            getSupportLoaderManager().restartLoader(UPDATE_USER_LOADER_ID, bundle, this);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveToken(JSONObject data) {
        try {
            TertApp.instance.setToken(data.getString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the user object from the reply onto TertUser, then stores it in the repository and on
     * the app. If parsing fails, the error is logged and user keeps its previous value, because
     * the assignment happens only after readValue succeeds.
     */
    private void saveUser(JSONObject data) {
        try {
            final ObjectMapper mapper = getObjectMapper();
            final JSONObject json = data.getJSONObject("user");
            user = mapper.readValue(json.toString(), TertUser.class);
            TertRepository.saveUser(user);
            TertApp.instance.setUser(user);
        } catch (JSONException | IOException e) {
            Log.e(LOG_TAG, String.format("Could not get user from json response: %s", e.getMessage()));
        }
    }

    @NonNull
    private ObjectMapper getObjectMapper() {
        final ObjectMapper mapper = new ObjectMapper();
        // Snake case maps keys such as first_name to firstName, and unknown keys are ignored, so
        // extra server fields do not stop parsing.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Success needs both a token and a user. A user with neither a first nor a last name is sent
     * to the finish-up step, and any other user goes to PIN setup. On failure, the message is
     * error.message from the reply when present, else the stock sign-in text.
     */
    private void signInUserResponse(JSONObject data) {
        this.showProgress(false);
        if (data.has("token") && data.has("user")) {
            saveToken(data);
            saveUser(data);
            if (user.getFirstName() == null && user.getLastName() == null) {
                switchFragment(new FinishUpSignUpFragment());
            } else {
                initializePinAuth(data);
            }
        } else {
            String message = getString(R.string.sign_in_error_message);
            try {
                if (data.has("error")) {
                    final JSONObject json = data.getJSONObject("error");
                    if (json.has("message")) {
                        message = json.getString("message");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e(LOG_TAG, String.format("API returned %s on sign in user", data.toString()));

            Snackbar.make(viewGroup, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Success needs only a token. On failure, error.errors is parsed into Error and its message
     * replaces the stock text; a parse error keeps the stock text.
     */
    private void updateUserResponse(JSONObject data) {
        this.showProgress(false);
        if (data.has("token")) {
            saveToken(data);
            saveUser(data);
            initializePinAuth(data);
        } else {
            String message = getString(R.string.update_user_error_message);
            try {
                if (data.has("error")) {
                    final JSONObject json = data.getJSONObject("error");
                    if (json.has("errors")) {
                        final ObjectMapper mapper = getObjectMapper();
                        errors = mapper.readValue(json.getJSONObject("errors").toString(), Error.class);
                        message = TextUtils.firstNotNull(errors.getMessage());
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            Log.e(LOG_TAG, String.format("API returned %s on update user", data.toString()));

            Snackbar.make(viewGroup, message, Snackbar.LENGTH_LONG).show();
        }
    }

    private void registerUserResponse(JSONObject data) {
        // Clears errors left from an earlier attempt before this reply is read.
        this.errors = null;
        showProgress(false);
        if (data.has("token")) {
            saveToken(data);
            saveUser(data);
            switchFragment(new FinishUpSignUpFragment());
        } else {
            String message = getString(R.string.register_user_error_message);
            try {
                if (data.has("error")) {
                    final JSONObject json = data.getJSONObject("error");
                    if (json.has("errors")) {
                        final ObjectMapper mapper = getObjectMapper();
                        errors = mapper.readValue(json.getJSONObject("errors").toString(), Error.class);
                        message = TextUtils.firstNotNull(errors.getMessage());
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            Log.e(LOG_TAG, String.format("API returned %s on register user", data.toString()));

            Snackbar.make(viewGroup, message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void finishUp() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The create screen is shown only when neither the user record nor the reply carries a PIN; a
     * PIN on either side leads to the entry screen. Nothing is shown when user is null.
     */
    private void initializePinAuth(JSONObject data) {
        if (user != null) {
            if (!user.hasPin() && !data.has("pin")) {
                showCreatePinFragment();
            } else {
                showEnterPinFragment();
            }
        }
    }

    private void showEnterPinFragment() {
        EnterPinFragment fragment = new EnterPinFragment();
        switchFragment(fragment);
    }

    @Override
    public void showCreatePinFragment() {
        CreatePinFragmanet fragment = new CreatePinFragmanet();
        switchFragment(fragment);
    }

    @Override
    public MutableLiveData<PinTokenResponse> postPin() {
        // Sends the PIN kept by onCreatePin.
        return TertApp.instance.lockAuth.postPin(pin);
    }

    @Override
    public LiveData<PinTokenResponse> checkPin(final String pin) {
        return TertApp.instance.lockAuth.requestPinToken(pin);
    }

    /**
     * Returns false and stores nothing when there is no response. Otherwise it saves the PIN and
     * the response's token, rebuilds the cloud client and releases the lock.
     */
    @Override
    public boolean setPin(String pin, PinTokenResponse pinTokenResponse) {
        if (pinTokenResponse == null) {
            return false;
        }
        TertApp.instance.lockAuth.savePin(pin);
        TertApp.instance.lockAuth.savePinToken(pinTokenResponse.getPin());
        CloudApp.build();
        TertApp.instance.lockAuth.unLock();
        return true;
    }

    @Override
    public boolean onConfirmPin(String pin) {
        // Compares against the PIN kept by onCreatePin; a null stored PIN yields false.
        return pin.equals(this.pin);
    }

    @Override
    public void onCreatePin(String pin) {
        // The PIN is kept only in memory, for the confirm step.
        this.pin = pin;
        showConfirmPinFragment();
    }

    private void showConfirmPinFragment() {
        ConfirmPinFragment fragment = new ConfirmPinFragment();
        switchFragment(fragment);
    }
}
