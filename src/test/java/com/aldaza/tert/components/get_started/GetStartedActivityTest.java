/*
 * Checks, under Robolectric, the get-started flows against the in-memory Backend: sign-up with its
 * profile step, sign-in, creating and entering the PIN, and one loader error path. start builds a
 * fresh GetStartedActivity. shown returns the fragment in R.id.container, page finds one of
 * shown's tab pages by class, and type, error and text read or write views. Server answers come
 * back off the main thread, so the tests poll with TestSupport.idleUntil. Results are checked in
 * the Backend, in TertRepository and in TertApp.instance.lockAuth, which hold state outside any
 * one activity.
 */
package com.aldaza.tert.components.get_started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.commons.LaunchScreenActivity;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.services.PinService;
import com.aldaza.tert.services.PostAsyncTaskLoader;
import com.aldaza.tert.stubs.backend.Backend;
import com.aldaza.tert.utils.API;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class GetStartedActivityTest {

    /**
     * Set only by start; comingBackAfterSignUpDoesNotSendItAgain drives the lifecycle through it.
     */
    private ActivityController<GetStartedActivity> controller;
    /**
     * The activity that the helpers read; pinSetUpSendsPinUnlocksAndOpensDashboard sets it without
     * a controller.
     */
    private GetStartedActivity activity;

    @Test
    public void signUpRegistersThenAsksForProfileThenPin() {
        signUp("new.user@example.com");

        // Once sign-up is answered, the profile step appears, an auth token is stored and the
        // repository holds the new user.
        TestSupport.idleUntil(() -> shown() instanceof FinishUpSignUpFragment);
        assertNotNull(TertApp.instance.lockAuth.getAuthToken());
        assertEquals("new.user@example.com", TertRepository.getUser().getEmail());

        View profile = shown().getView();
        // A two-letter username is expected to fail the length rule, so the first click stays on
        // the profile step.
        type(profile, R.id.tert_name_et, "nu");
        type(profile, R.id.fname_et, "New");
        type(profile, R.id.lname_et, "User");
        profile.findViewById(R.id.next_btn).performClick();
        assertEquals("Use at least 3 characters", ((EditText) profile.findViewById(R.id.tert_name_et)).getError().toString());
        type(profile, R.id.tert_name_et, "newuser");
        profile.findViewById(R.id.next_btn).performClick();

        // After the profile is accepted, the Backend holds the first name and the repository holds
        // the username.
        TestSupport.idleUntil(() -> shown() instanceof CreatePinFragmanet);
        assertEquals("New", Backend.account("new.user@example.com").get("first_name"));
        assertEquals("newuser", TertRepository.getUser().getUserName());
    }

    @Test
    public void signUpRulesShowTheirErrorsAndSendNothing() {
        View form = signUpForm();
        View next = form.findViewById(R.id.next_btn);
        // An empty form marks both email and password as required.
        next.performClick();
        assertEquals("This field is required", error(form, R.id.email_et));
        assertEquals("This field is required", error(form, R.id.pwd_et));

        type(form, R.id.email_et, "not-an-email");
        // The password has 6 characters, below the 8 the rule asks for.
        type(form, R.id.pwd_et, "short1");
        next.performClick();
        assertEquals("Enter a valid email address", error(form, R.id.email_et));
        assertEquals("The password must be at least 8 characters long", error(form, R.id.pwd_et));

        type(form, R.id.email_et, "rules@example.com");
        type(form, R.id.pwd_et, "Secret123");
        type(form, R.id.conf_pwd_et, "Secret124");
        next.performClick();
        // A valid email clears that field's earlier error, while the confirmation mismatch gets
        // its own error.
        assertNull(error(form, R.id.email_et));
        assertEquals("The passwords do not match", error(form, R.id.conf_pwd_et));
        // No loader with id 0 exists, which the test takes to mean that no sign-up request was
        // started.
        assertNull(activity.getSupportLoaderManager().getLoader(0));
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersMessage() {
        Backend.addAccount("taken@example.com", TestSupport.PASSWORD, "Tay", "Ken", "taken", "1234");
        signUp("taken@example.com");

        // The Backend puts this field message first, so it also becomes the general message shown
        // in the snackbar.
        TestSupport.idleUntil(() -> "An account with this email already exists".equals(TestSupport.snackbarText(activity)));
        assertTrue(shown() instanceof GetStartedFragment);
        // No auth token is stored after a refused sign-up.
        assertNull(TertApp.instance.lockAuth.getAuthToken());
    }

    /**
     * Leaving the app and coming back shows the answer sign-up already had, without registering
     * again (which the backend would refuse as a taken email).
     */
    @Test
    public void comingBackAfterSignUpDoesNotSendItAgain() {
        signUp("back.again@example.com");
        TestSupport.idleUntil(() -> shown() instanceof FinishUpSignUpFragment);

        // A full pause, stop, restart, start and resume cycle, as when the user leaves the app and
        // comes back.
        controller.pause().stop().restart().start().resume();
        long end = System.currentTimeMillis() + 2_000;
        // The wait ends at the first snackbar or after two seconds; a taken-email message from a
        // repeated request would show up here.
        TestSupport.idleUntil(() -> TestSupport.snackbarText(activity) != null
                || System.currentTimeMillis() > end);

        assertNull(TestSupport.snackbarText(activity));
        assertTrue(shown() instanceof FinishUpSignUpFragment);
    }

    /** An error page that is not JSON still comes back as an error with its status. */
    @Test
    public void aServerErrorThatIsNotJsonKeepsItsStatus() throws Exception {
        // A spec that starts with a slash replaces the whole path of the base URL, so the request
        // lands outside the API's path.
        URL page = new URL(new URL(API.constructBaseURL()), "/no-such-page");
        PostAsyncTaskLoader loader = new PostAsyncTaskLoader(RuntimeEnvironment.getApplication(),
                page, new JSONObject(), new HashMap<>());
        // A one-element array gives the lambda something to write into, since it can only capture
        // effectively final locals.
        JSONObject[] result = new JSONObject[1];
        loader.registerListener(0, (l, data) -> result[0] = data);

        // The loader is started directly, without a LoaderManager, and delivers its result to the
        // registered listener.
        loader.startLoading();
        TestSupport.idleUntil(() -> result[0] != null);

        // The 404 status is expected under "code" in the JSON the loader delivers.
        assertEquals(404, result[0].getInt("code"));
    }

    @Test
    public void pinSetUpSendsPinUnlocksAndOpensDashboard() {
        // on_boarding is set before the launch screen is built; main_button is then expected to
        // start get-started for a result.
        TertApp.getDefaultPreference().edit().putBoolean("on_boarding", true).apply();
        LaunchScreenActivity launch = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        launch.findViewById(R.id.main_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(launch).getNextStartedActivityForResult();
        // A null PIN leaves the account without one, so sign-in is expected to lead to creating a
        // PIN.
        Backend.addAccount("pin.setup@example.com", TestSupport.PASSWORD, "Pat", "Setup", "pat", null);
        activity = Robolectric.buildActivity(GetStartedActivity.class, request.intent).setup().get();
        signIn("pin.setup@example.com", TestSupport.PASSWORD);
        TestSupport.idleUntil(() -> shown() instanceof CreatePinFragmanet);

        enterPin("1234");
        TestSupport.idleUntil(() -> shown() instanceof ConfirmPinFragment);
        // A confirmation that differs sends the flow back to PIN creation with the message Pin
        // Mismatch.
        enterPin("9999");
        TestSupport.idleUntil(() -> shown() instanceof CreatePinFragmanet);
        TestSupport.idleUntil(() -> "Pin Mismatch".equals(TestSupport.snackbarText(activity)));
        enterPin("1234");
        TestSupport.idleUntil(() -> shown() instanceof ConfirmPinFragment);
        enterPin("1234");

        // After a matching pair, the activity finishes with RESULT_OK, the Backend and lockAuth
        // hold the PIN, a PIN token is kept and the app is unlocked.
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1234", Backend.account("pin.setup@example.com").get("pin"));
        assertEquals("1234", TertApp.instance.lockAuth.getPin());
        assertNotNull(TertApp.instance.lockAuth.getPinToken());
        assertFalse(TertApp.instance.lockAuth.isLocked());
        // Handing RESULT_OK back to the launch screen is expected to make it start the dashboard.
        shadowOf(launch).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInAsksForThePinTheBackendChecks() {
        // An account that already has a PIN leads, after sign-in, to EnterPinFragment rather than
        // to creating one.
        Backend.addAccount("sign.in@example.com", TestSupport.PASSWORD, "Sam", "In", "samin", "4321");
        start();
        signIn("sign.in@example.com", TestSupport.PASSWORD);
        TestSupport.idleUntil(() -> shown() instanceof EnterPinFragment);
        assertEquals("Enter Your Pin", text(R.id.title));

        // The Backend answers a wrong PIN with 200 and valid_pin false; the screen shows Invalid
        // Pin, hides its loader and saves no PIN.
        enterPin("1111");
        TestSupport.idleUntil(() -> "Invalid Pin".equals(text(R.id.error_tv)));
        assertEquals(View.INVISIBLE, shown().getView().findViewById(R.id.loader).getVisibility());
        assertNull(TertApp.instance.lockAuth.getPin());

        // With the backend out of reach the check fails, and the PIN can be entered again.
        TertApp.instance.lockAuth.pinService = new Retrofit.Builder().baseUrl("https://127.0.0.1:1/")
                .addConverterFactory(JacksonConverterFactory.create()).build().create(PinService.class);
        // The correct PIN is entered here, so the error that follows comes from the failed call
        // and not from the PIN itself.
        enterPin("4321");
        TestSupport.idleUntil(() -> shown().getView().findViewById(R.id.error_tv).isShown());
        assertEquals(View.INVISIBLE, shown().getView().findViewById(R.id.loader).getVisibility());
        // The PIN field is enabled again after the failure, so the PIN can be retried.
        assertTrue(shown().getView().findViewById(R.id.pin_tv_lyt).isEnabled());
        // buildCloudService is expected to restore a working pinService, since the same PIN then
        // succeeds.
        TertApp.instance.lockAuth.buildCloudService();
        enterPin("4321");

        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only a PIN the Backend accepted is stored, together with its PIN token.
        assertEquals("4321", TertApp.instance.lockAuth.getPin());
        assertNotNull(TertApp.instance.lockAuth.getPinToken());
        assertFalse(TertApp.instance.lockAuth.isLocked());
    }

    @Test
    public void signInWithoutNamesAsksForTheProfileFirst() {
        // Null names and a null PIN leave the account's profile unfinished, so the profile step
        // comes first.
        Backend.addAccount("no.names@example.com", TestSupport.PASSWORD, null, null, null, null);
        start();
        signIn("no.names@example.com", TestSupport.PASSWORD);
        TestSupport.idleUntil(() -> shown() instanceof FinishUpSignUpFragment);
    }

    @Test
    public void signInRefusedShowsWhyAndSendsNothingOffline() {
        Backend.addAccount("refused@example.com", TestSupport.PASSWORD, "Rae", "Fused", "rae", "1234");
        start();
        // The Backend answers a wrong password with 401 and this message, and no auth token is
        // stored.
        signIn("refused@example.com", "wrong-password");
        TestSupport.idleUntil(() -> "Incorrect email or password".equals(TestSupport.snackbarText(activity)));
        assertNull(TertApp.instance.lockAuth.getAuthToken());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, the app is expected to refuse before sending; start builds a
        // fresh activity under that condition.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        signIn("refused@example.com", TestSupport.PASSWORD);
        TestSupport.idleUntil(() -> "No internet connection".equals(TestSupport.snackbarText(activity)));
        // No sign-in loader exists, so no request was started.
        assertNull(activity.getSupportLoaderManager().getLoader(GetStartedActivity.SIGNIN_USER_LOADER_ID));
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    /**
     * Replaces both controller and activity, so helpers after this call read the new screen.
     */
    private void start() {
        controller = Robolectric.buildActivity(GetStartedActivity.class).setup();
        activity = controller.get();
    }

    private void signIn(String email, String password) {
        // Idles first so that the tab pages are attached before page searches them.
        shadowOf(Looper.getMainLooper()).idle();
        View form = page(SignInFragment.class).getView();
        type(form, R.id.email_et, email);
        type(form, R.id.pwd_et, password);
        form.findViewById(R.id.login_btn).performClick();
    }

    private void enterPin(String pin) {
        // Only text is set, with no click; the PIN screens are expected to react to the typed
        // digits.
        type(shown().getView(), R.id.pin_tv_lyt, pin);
    }

    private View signUpForm() {
        start();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = shown().getView().findViewById(R.id.tab_layout);
        // Tab 1 holds the sign-up page, and the idle that follows lets its view be created.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return page(BeginSignUpFragment.class).getView();
    }

    /** Sends the sign-up form with this email and a good password. */
    private void signUp(String email) {
        View form = signUpForm();
        type(form, R.id.email_et, email);
        type(form, R.id.pwd_et, "Secret123");
        type(form, R.id.conf_pwd_et, "Secret123");
        form.findViewById(R.id.next_btn).performClick();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Fragment page(Class<? extends Fragment> type) {
        for (Fragment f : shown().getChildFragmentManager().getFragments()) {
            // Returns the first page of the given class; page throws AssertionError if none
            // exists, so a missing page fails the test with its class name.
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String error(View root, int id) {
        CharSequence error = ((EditText) root.findViewById(id)).getError();
        // null when the field has no error, so the tests can check that an error was cleared.
        return error == null ? null : error.toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }
}
