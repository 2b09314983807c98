/*
 * Tests the first-run path: the launch screen's button, the onboarding pages, and the result that
 * sends later launches straight to GetStartedActivity. Robolectric's shadows only record started
 * intents and results, so each next screen is built by hand from the recorded intent, and the
 * result is passed back with receiveResult.
 */
package com.aldaza.tert.components.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.aldaza.tert.R;
import com.aldaza.tert.components.get_started.GetStartedActivity;
import com.aldaza.tert.components.on_boarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenActivityTest {

    @Test
    public void freshInstallShowsGetStartedThatOpensOnBoarding() {
        LaunchScreenActivity activity =
                Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();

        View button = activity.findViewById(R.id.main_button);
        // On a fresh install the main button is visible and opens OnBoardingActivity.
        assertTrue(button.isShown());
        button.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void finishedOnBoardingOpensSignInAndIsNotShownAgain() {
        LaunchScreenActivity launch =
                Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        launch.findViewById(R.id.main_button).performClick();
        // The launch screen starts onboarding for a result, so the request, and the intent to
        // build onboarding from, come from getNextStartedActivityForResult.
        ShadowActivity.IntentForResult request = shadowOf(launch).getNextStartedActivityForResult();
        OnBoardingActivity onBoarding =
                Robolectric.buildActivity(OnBoardingActivity.class, request.intent).setup().get();

        View next = onBoarding.findViewById(R.id.next_btn);
        View createAccount = onBoarding.findViewById(R.id.create_acc_btn);
        // Two Next clicks reach the last page. Skip still shows after the first; on the last page
        // both Next and Skip are GONE, leaving create account.
        next.performClick();
        assertTrue(onBoarding.findViewById(R.id.skip_btn).isShown());
        next.performClick();
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.GONE, onBoarding.findViewById(R.id.skip_btn).getVisibility());
        createAccount.performClick();

        assertTrue(onBoarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onBoarding).getResultCode());
        // Hands RESULT_OK back to the launch screen as the framework would after onboarding
        // finishes; the launch screen then starts GetStartedActivity.
        shadowOf(launch).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(GetStartedActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        // A new launch screen in the same test sees onboarding as done, so its button goes
        // straight to GetStartedActivity.
        LaunchScreenActivity again =
                Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        again.findViewById(R.id.main_button).performClick();
        assertEquals(GetStartedActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipFinishesOnBoardingAtOnce() {
        OnBoardingActivity onBoarding =
                Robolectric.buildActivity(OnBoardingActivity.class).setup().get();

        // Skip on the first page ends onboarding with the same RESULT_OK as finishing the pages.
        onBoarding.findViewById(R.id.skip_btn).performClick();

        assertTrue(onBoarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onBoarding).getResultCode());
    }
}
