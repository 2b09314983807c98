package com.aldaza.tert.components.feedback;

import static org.junit.Assert.assertEquals;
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

    private DashboardActivity dashboard;

    @Test
    public void feedbackReachesTheBackendAndTheDashboardShowsItsMessage() {
        send("feedback@example.com", "Crash", "It closes on save", 2);

        TestSupport.idleUntil(() -> "Thank you for your feedback".equals(TestSupport.snackbarText(dashboard)));
        assertEquals(Map.of("title", "Crash", "description", "It closes on save", "category", "General"),
                Backend.feedback("feedback@example.com").get(0));
    }

    @Test
    public void failedSendIsReported() {
        FeedbackActivity feedback = send("no.feedback@example.com", "", "No title", 0);

        TestSupport.idleUntil(() -> "Could not send feedback".equals(TestSupport.snackbarText(dashboard)));
        assertEquals("Field is required", ((EditText) feedback.findViewById(R.id.title_et)).getError().toString());
        assertTrue(Backend.feedback("no.feedback@example.com").isEmpty());
    }

    /** From a signed-in dashboard: nav_feedback, the form filled and sent, its result returned. */
    private FeedbackActivity send(String email, String title, String description, int category) {
        TestSupport.signInUnlocked(email, "1234");
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.idleUntilSynced();
        dashboard.findViewById(R.id.nav_feedback).performClick();
        ShadowActivity.IntentForResult request = shadowOf(dashboard).getNextStartedActivityForResult();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, request.intent).setup().get();

        ((EditText) feedback.findViewById(R.id.title_et)).setText(title);
        ((EditText) feedback.findViewById(R.id.desc_et)).setText(description);
        ((Spinner) feedback.findViewById(R.id.spinner)).setSelection(category);
        feedback.findViewById(R.id.send_btn).performClick();

        TestSupport.idleUntil(feedback::isFinishing);
        ShadowActivity result = shadowOf(feedback);
        shadowOf(dashboard).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        return feedback;
    }
}
