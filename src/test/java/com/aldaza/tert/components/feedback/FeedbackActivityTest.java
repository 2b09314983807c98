/*
 * Checks, under Robolectric, that the feedback form sends its fields to the in-memory Backend and
 * that the dashboard then reports the outcome in a snackbar. open signs in, builds the dashboard,
 * waits for it to sync, clicks nav_feedback and builds the form from the intent the dashboard
 * started for a result. send fills in and submits the form. returnResult waits for the form to
 * finish and passes its result code and intent back to the dashboard. The dashboard and the
 * captured request are fields because returnResult needs both after open has returned.
 */
package com.aldaza.tert.components.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.stubs.backend.Backend;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Set by open; returnResult delivers the form's result here and the tests read its snackbar.
     */
    private DashboardActivity dashboard;
    /**
     * The intent and request code the dashboard started the form with; returnResult needs the same
     * intent for receiveResult.
     */
    private ShadowActivity.IntentForResult request;

    @Test
    public void feedbackReachesTheBackendAndTheDashboardShowsItsMessage() {
        // Position 2 is picked in the spinner, yet the stored entry below is expected to carry the
        // category General.
        FeedbackActivity feedback = open("feedback@example.com");
        send(feedback, "Crash", "It closes on save", 2);
        returnResult(feedback);

        // The Backend check runs only after the dashboard has shown the message, so by then the
        // form's request has been answered.
        TestSupport.idleUntil(() -> "Thank you for your feedback".equals(TestSupport.snackbarText(dashboard)));
        assertEquals(Map.of("title", "Crash", "description", "It closes on save", "category", "General"),
                Backend.feedback("feedback@example.com").get(0));
    }

    @Test
    public void emptyFieldsAreNotSentAndAFailedSendIsReported() {
        FeedbackActivity feedback = open("no.feedback@example.com");
        // An empty title is the only missing field here; the form is expected to mark it and send
        // nothing.
        send(feedback, "", "It closes on save", 0);
        assertEquals("Field is required", ((EditText) feedback.findViewById(R.id.title_et)).getError().toString());
        // Time enough for a send to the backend to come back and close the form.
        long end = System.currentTimeMillis() + 2000;
        TestSupport.idleUntil(() -> feedback.isFinishing() || System.currentTimeMillis() > end);
        // A request that went out would have closed the form, so a form that is still open after
        // the wait means nothing was sent.
        assertFalse(feedback.isFinishing());

        // With its sign-in tokens removed, the account's feedback post is answered 401 and nothing
        // is stored.
        Backend.expireTokens("no.feedback@example.com");
        send(feedback, "Crash", "It closes on save", 0);
        // The form is still expected to close, and the dashboard then turns the failure into its
        // own message.
        returnResult(feedback);

        TestSupport.idleUntil(() -> "Could not send feedback".equals(TestSupport.snackbarText(dashboard)));
        assertTrue(Backend.feedback("no.feedback@example.com").isEmpty());
    }

    /** The form, opened from a signed-in dashboard's nav_feedback. */
    private FeedbackActivity open(String email) {
        TestSupport.signInUnlocked(email, "1234");
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The dashboard finishes its sync before nav_feedback is clicked.
        TestSupport.idleUntilSynced();
        dashboard.findViewById(R.id.nav_feedback).performClick();
        request = shadowOf(dashboard).getNextStartedActivityForResult();
        // The form is built from the dashboard's own intent, so it gets whatever extras the
        // dashboard put there.
        return Robolectric.buildActivity(FeedbackActivity.class, request.intent).setup().get();
    }

    private static void send(FeedbackActivity feedback, String title, String description, int category) {
        ((EditText) feedback.findViewById(R.id.title_et)).setText(title);
        ((EditText) feedback.findViewById(R.id.desc_et)).setText(description);
        ((Spinner) feedback.findViewById(R.id.spinner)).setSelection(category);
        // The click runs the form's checks first; the request goes out only if they pass.
        feedback.findViewById(R.id.send_btn).performClick();
    }

    /** Waits for the form to close and hands its result to the dashboard. */
    private void returnResult(FeedbackActivity feedback) {
        // The form finishes only after the send has been answered, so this wait also covers the
        // network round trip.
        TestSupport.idleUntil(feedback::isFinishing);
        ShadowActivity result = shadowOf(feedback);
        shadowOf(dashboard).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
    }
}
