/*
 * Checks, under Robolectric, the forgot-password screen that the forgot_pwd_btn on the get-started
 * screen's first tab opens. The screen shows one step fragment at a time in fragment_container,
 * and stepShown reads the step number (0, 1 or 2) from that fragment's "section_number" argument.
 * typeEmail writes into whichever step is shown. Only step 0 talks to the Backend, whose seeded
 * accounts decide whether the screen moves on or shows the server's message. The controller is
 * kept so that one test can recreate the activity and check that the step survives.
 */
package com.aldaza.tert.components.get_started;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /**
     * Kept so that aRecreatedScreenKeepsItsStep can call recreate().
     */
    private ActivityController<ForgotPasswordActivity> controller;
    /**
     * Reassigned after recreate() because recreation gives a new instance; the helpers always read
     * this field.
     */
    private ForgotPasswordActivity activity;

    @Test
    public void knownEmailGoesThroughTheThreeSteps() {
        Backend.addAccount("forgot@example.com", TestSupport.PASSWORD, "For", "Got", "forgot", "1234");
        openFromSignIn();
        Button next = activity.findViewById(R.id.next_btn);

        // This address has no dot after the @, and the screen is expected to stay on step 0 with
        // Next still enabled.
        typeEmail("forgot@example");
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stepShown());
        assertTrue(next.isEnabled());

        typeEmail("forgot@example.com");
        next.performClick();
        // The wait covers both conditions because Next may be off while the request runs, and a
        // click on a disabled button does nothing.
        TestSupport.idleUntil(() -> stepShown() == 1 && next.isEnabled());
        next.performClick();
        // Going from step 1 to step 2 involves no server, so one idle of the main looper is
        // enough.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stepShown());
        assertEquals("Finish", next.getText().toString());
        next.performClick();
        // Finish closes the screen at once, so the check runs without idling.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownEmailShowsTheServersMessageAndStays() {
        openFromSignIn();
        typeEmail("nobody@example.com");
        activity.findViewById(R.id.next_btn).performClick();

        // The message is the one the Backend answers, with a 404, for an email that no account
        // uses.
        TestSupport.idleUntil(() -> "No account uses this email".equals(TestSupport.snackbarText(activity)));
        // A failed request leaves the screen on step 0 and open.
        assertEquals(0, stepShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenKeepsItsStep() {
        Backend.addAccount("turned@example.com", TestSupport.PASSWORD, "Tur", "Ned", "turned", "1234");
        openFromSignIn();
        typeEmail("turned@example.com");
        activity.findViewById(R.id.next_btn).performClick();
        TestSupport.idleUntil(() -> stepShown() == 1);

        // recreate() destroys the activity and builds a new one from the saved state.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A single fragment means the step was restored and not added again on top of the restored
        // one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(1, stepShown());
        // Next still works after recreation and moves on from the restored step.
        activity.findViewById(R.id.next_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stepShown());
    }

    private void openFromSignIn() {
        GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tabs = getStarted.getSupportFragmentManager().findFragmentById(R.id.container);
        // The forgot button sits on the first page of the tabs fragment.
        tabs.getChildFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.forgot_pwd_btn).performClick();
        // The click only records the started intent; the screen under test is built from it.
        Intent next = shadowOf(getStarted).getNextStartedActivity();
        controller = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup();
        activity = controller.get();
    }

    private int stepShown() {
        Fragment step = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The step number is read from the fragment's arguments, which survive recreation.
        return step.getArguments().getInt("section_number");
    }

    private void typeEmail(String email) {
        Fragment step = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((EditText) step.getView().findViewById(R.id.email_address_et)).setText(email);
    }
}
