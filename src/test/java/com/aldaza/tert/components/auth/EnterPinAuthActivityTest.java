/*
 * Robolectric tests of the PIN lock screen. Each test signs a user in, locks the app through
 * TertApp.instance.lockAuth and builds EnterPinAuthActivity. It then drives the screen by setting
 * the PIN field's text, clicking buttons and answering the latest AlertDialog. Outcomes are read
 * from the views, from lockAuth and from TertRepository. The two biometric tests first make the
 * shadow package manager and fingerprint manager report a sensor with one enrolled fingerprint,
 * then go through PIN set-up so the biometric offer dialog appears.
 */
package com.aldaza.tert.components.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.commons.LaunchScreenActivity;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.commons.TestTertApp;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.components.get_started.GetStartedActivity;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

@RunWith(RobolectricTestRunner.class)
public class EnterPinAuthActivityTest {

    @Test
    public void appStartsLockedAndTheStoredPinUnlocks() throws Throwable {
        TestSupport.signInUnlocked("start@example.com", "1234");
        // Running the app's start again while a PIN is stored must leave it locked, as a cold
        // start on a phone would.
        restartApp();
        assertTrue(TertApp.instance.lockAuth.isLocked());

        // The launch screen starts the dashboard through the application, so the dashboard is
        // built from the application's next started intent. The dashboard in turn must start the
        // lock screen because lockAuth reports locked.
        Robolectric.buildActivity(LaunchScreenActivity.class).setup();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(TertApp.instance).getNextStartedActivity()).setup().get();
        Intent lockIntent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(EnterPinAuthActivity.class.getName(), lockIntent.getComponent().getClassName());
        EnterPinAuthActivity lock =
                Robolectric.buildActivity(EnterPinAuthActivity.class, lockIntent).setup().get();
        // The profile fills in after setup, so the test waits until the name view shows "Ada"
        // before checking that the picture view holds its first letter.
        TestSupport.idleUntil(() -> "Ada".contentEquals(text(lock, R.id.name_tv)));
        assertEquals("A", text(lock, R.id.profile_pic));

        // Setting the four characters is enough to start the check; no submit button is clicked.
        type(lock, "1234");
        // Unlocking finishes the lock screen. idleUntilSynced then lets the sync finish before the
        // test ends, so nothing runs on into the next test.
        TestSupport.idleUntil(lock::isFinishing);
        assertFalse(TertApp.instance.lockAuth.isLocked());
        TestSupport.idleUntilSynced();
    }

    @Test
    public void wrongOrNonDigitPinKeepsTheAppLocked() {
        EnterPinAuthActivity lock = lockedScreen("wrongpin@example.com");

        // "12a4" has the right length but contains a letter, so it gets the invalid-PIN snackbar.
        // The unchanged title and the still-enabled field show the screen waits for another try.
        type(lock, "12a4");
        int snackbar = com.google.android.material.R.id.snackbar_text;
        TestSupport.idleUntil(() -> lock.findViewById(snackbar) != null);
        assertEquals(lock.getString(R.string.invalid_pin_content_message), text(lock, snackbar));
        assertEquals("Enter Your Pin", text(lock, R.id.title));
        assertTrue(lock.findViewById(R.id.pin_tv_lyt).isEnabled());

        // A four-digit but wrong PIN takes a different path from the non-digit one: an inline
        // "Invalid Pin" error, with the screen still open and the app still locked.
        type(lock, "9999");
        TestSupport.idleUntil(() -> lock.findViewById(R.id.error_tv).isShown());
        assertEquals("Invalid Pin", text(lock, R.id.error_tv));
        assertFalse(lock.isFinishing());
        assertTrue(TertApp.instance.lockAuth.isLocked());
    }

    @Test
    public void logOutAsksFirstThenClearsTheAccountAndOpensTheLaunchScreen() {
        EnterPinAuthActivity lock = lockedScreen("logout@example.com");

        // Cancelling the confirmation must leave the auth token, the PIN and the stored user as
        // they were. Only the positive button clears all three, finishes the lock screen and
        // starts the launch screen.
        lock.findViewById(R.id.log_out_btn).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(TertApp.instance.lockAuth.getAuthToken());
        assertEquals("1234", TertApp.instance.lockAuth.getPin());
        assertEquals("logout@example.com", TertRepository.getUser().getEmail());

        lock.findViewById(R.id.log_out_btn).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(TertApp.instance.lockAuth.getAuthToken());
        assertNull(TertApp.instance.lockAuth.getPin());
        assertNull(TertRepository.getUser());
        assertTrue(lock.isFinishing());
        assertEquals(LaunchScreenActivity.class.getName(),
                shadowOf(TertApp.instance).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enabledBiometricsShowTheFingerprintAndUnlock() {
        // Accepting the offer turns biometrics on, so the lock screen opens a BiometricPrompt at
        // once and keeps the fingerprint icon hidden while that prompt is up.
        EnterPinAuthActivity lock =
                lockScreenAfterBiometricOffer("finger@example.com", DialogInterface.BUTTON_POSITIVE);
        assertTrue(TertApp.instance.lockAuth.isBiometricAuthEnabled());
        View fingerprint = lock.findViewById(R.id.fingerprint_icon);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(fingerprint.isShown());

        // A user cancel closes the prompt and reveals the icon. Clicking the icon opens a new
        // prompt, and its success unlocks just as the PIN does.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        TestSupport.idleUntil(fingerprint::isShown);
        fingerprint.performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.idleUntil(lock::isFinishing);
        assertFalse(TertApp.instance.lockAuth.isLocked());
    }

    @Test
    public void ignoredBiometricsKeepTheFingerprintHidden() {
        // Declining the offer leaves biometrics off, so no prompt is opened and the icon stays
        // hidden.
        EnterPinAuthActivity lock =
                lockScreenAfterBiometricOffer("nofinger@example.com", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(TertApp.instance.lockAuth.isBiometricAuthEnabled());
        assertFalse(lock.findViewById(R.id.fingerprint_icon).isShown());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    /**
     * The phone has a fingerprint enrolled; a signed-in user sets up a PIN, answers the biometric
     * offer with the given button, and the app is later locked.
     */
    private static EnterPinAuthActivity lockScreenAfterBiometricOffer(String email, int button) {
        // A usable sensor needs three things: the fingerprint system feature, detected hardware
        // and at least one enrolled fingerprint. Here one is set.
        shadowOf(TertApp.instance.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints =
                Shadow.extract(TertApp.instance.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // The account is created on the Backend and its sign-in token is handed to the app
        // directly, so no sign-in screens are involved.
        Backend.addAccount(email, TestSupport.PASSWORD, "Ada", "Lovelace", "ada", null);
        TertApp.instance.setToken(Backend.signIn(email));

        GetStartedActivity setUp = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        // PIN creation takes the same digits twice. The title changing from "Create Your Pin" to
        // "Confirm Your Pin" marks the second step, and the offer dialog is awaited only after
        // both entries match.
        setUp.showCreatePinFragment();
        TestSupport.idleUntil(() -> "Create Your Pin".contentEquals(text(setUp, R.id.title)));
        type(setUp, "1234");
        TestSupport.idleUntil(() -> "Confirm Your Pin".contentEquals(text(setUp, R.id.title)));
        type(setUp, "1234");
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        dialogButton(button);

        // Locking after set-up makes the next EnterPinAuthActivity a locked one, carrying
        // whichever biometric choice was made.
        TertApp.instance.lockAuth.lock();
        return Robolectric.buildActivity(EnterPinAuthActivity.class).setup().get();
    }

    /** The app as a phone starts it again: its preferences and the key store are kept. */
    private static void restartApp() throws Throwable {
        // findSpecial with TestTertApp as the special caller binds to TertApp.onCreate itself
        // rather than the override. So the key store providers and Backend are not set up again,
        // and the statics TestTertApp resets keep their current values. privateLookupIn supplies
        // the private access that findSpecial requires.
        MethodHandles.privateLookupIn(TestTertApp.class, MethodHandles.lookup())
                .findSpecial(TertApp.class, "onCreate", MethodType.methodType(void.class),
                        TestTertApp.class)
                .invoke((TestTertApp) TertApp.instance);
    }

    private static EnterPinAuthActivity lockedScreen(String email) {
        // The lock screen is built directly after locking, with no launch screen or dashboard in
        // between.
        TestSupport.signInUnlocked(email, "1234");
        TertApp.instance.lockAuth.lock();
        return Robolectric.buildActivity(EnterPinAuthActivity.class).setup().get();
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants. The latest dialog must be an androidx
     * AlertDialog, or the cast throws.
     */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.idleUntil(() -> true);
    }

    /**
     * Both the lock screen and the PIN set-up screen use the id pin_tv_lyt for an EditText, so one
     * helper types into either.
     */
    private static void type(android.app.Activity activity, String pin) {
        ((EditText) activity.findViewById(R.id.pin_tv_lyt)).setText(pin);
    }

    private static CharSequence text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
