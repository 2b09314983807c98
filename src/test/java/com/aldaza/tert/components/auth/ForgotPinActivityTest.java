/*
 * Tests for resetting a forgotten PIN from the lock screen. open signs in with PIN 1234, locks,
 * clicks Forgot PIN and builds ForgotPinActivity from the intent the lock screen started; it keeps
 * both screens in fields. fill types the password, new PIN and confirmation, clicks reset and runs
 * the main looper. Outcomes are read from field errors, snackbar text, the Backend account and
 * lockAuth.
 */
package com.aldaza.tert.components.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPinActivityTest {

    /**
     * Kept so a test can type the new PIN into the lock screen that is still open behind the reset
     * screen.
     */
    private EnterPinAuthActivity lockScreen;
    private ForgotPinActivity activity;

    @Test
    public void rightPasswordSetsTheNewPinThatThenUnlocks() {
        open("new.pin@example.com");
        // A successful reset must also replace the PIN token, so the old one is kept for
        // comparison.
        String oldPinToken = TertApp.instance.lockAuth.getPinToken();
        fill(TestSupport.PASSWORD, "5678", "5678");

        TestSupport.idleUntil(() -> "Your PIN has been reset".equals(TestSupport.snackbarText(activity)));
        assertEquals("5678", Backend.account("new.pin@example.com").get("pin"));
        assertEquals("5678", TertApp.instance.lockAuth.getPin());
        assertNotEquals(oldPinToken, TertApp.instance.lockAuth.getPinToken());

        ((EditText) lockScreen.findViewById(R.id.pin_tv_lyt)).setText("5678");
        // The lock screen opened before the reset accepts "5678", which shows the new PIN reached
        // lockAuth while that screen waited.
        TestSupport.idleUntil(lockScreen::isFinishing);
        assertFalse(TertApp.instance.lockAuth.isLocked());
    }

    @Test
    public void fieldRulesShowTheirErrorsAndSendNothing() {
        open("pin.rules@example.com");
        // Each field is checked on its own. An empty password gets "required", and both a
        // two-digit PIN and an empty confirmation get the length message.
        fill("", "12", "");
        assertEquals("This field is required", error(R.id.pwd_et));
        assertEquals("The PIN must be 4 digits", error(R.id.pin_et));
        assertEquals("The PIN must be 4 digits", error(R.id.conf_pin_et));

        // With the lengths right, the letter in "12a4" and the differing "1243" get their own
        // messages. The reset button stays enabled and the Backend's PIN stays 1234, so nothing
        // was sent.
        fill(TestSupport.PASSWORD, "12a4", "1243");
        assertNull(error(R.id.pwd_et));
        assertEquals("The PIN can only contain digits", error(R.id.pin_et));
        assertEquals("The PINs do not match", error(R.id.conf_pin_et));
        TestSupport.idleUntil(() -> "Fill in every field correctly".equals(TestSupport.snackbarText(activity)));
        assertTrue(activity.findViewById(R.id.reset_btn).isEnabled());
        assertEquals("1234", Backend.account("pin.rules@example.com").get("pin"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        open("wrong.pwd@example.com");
        // The Backend refuses the password, its own message reaches the snackbar, and neither the
        // phone's PIN nor the Backend's changes.
        fill("not-the-password", "5678", "5678");

        TestSupport.idleUntil(() -> "Incorrect password".equals(TestSupport.snackbarText(activity)));
        assertEquals("1234", TertApp.instance.lockAuth.getPin());
        assertEquals("1234", Backend.account("wrong.pwd@example.com").get("pin"));
    }

    /** Signed in with PIN 1234, locked, and Forgot PIN tapped on the lock screen. */
    private void open(String email) {
        TestSupport.signInUnlocked(email, "1234");
        TertApp.instance.lockAuth.lock();
        lockScreen = Robolectric.buildActivity(EnterPinAuthActivity.class).setup().get();
        lockScreen.findViewById(R.id.forgot_pin_btn).performClick();
        activity = Robolectric.buildActivity(ForgotPinActivity.class,
                shadowOf(lockScreen).getNextStartedActivity()).setup().get();
    }

    private void fill(String password, String pin, String confirmation) {
        ((EditText) activity.findViewById(R.id.pwd_et)).setText(password);
        ((EditText) activity.findViewById(R.id.pin_et)).setText(pin);
        ((EditText) activity.findViewById(R.id.conf_pin_et)).setText(confirmation);
        activity.findViewById(R.id.reset_btn).performClick();
        // Runs the main looper's pending tasks so field errors are set before the caller reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String error(int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // A null error means the field passed its checks.
        return error == null ? null : error.toString();
    }
}
