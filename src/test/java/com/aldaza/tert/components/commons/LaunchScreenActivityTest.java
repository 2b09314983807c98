package com.aldaza.tert.components.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.aldaza.tert.R;
import com.aldaza.tert.components.on_boarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenActivityTest {

    @Test
    public void freshInstallShowsGetStartedThatOpensOnBoarding() {
        LaunchScreenActivity activity =
                Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();

        View button = activity.findViewById(R.id.main_button);
        assertTrue(button.isShown());
        button.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
