/*
 * Tests of the automatic lock on DashboardActivity, driven by idle time on the main looper, by a
 * touch, and by leaving and returning to the app. Each test signs in unlocked, then checks
 * lockAuth and whether the application started EnterPinAuthActivity. Tests that end locked wait
 * for the sync before finishing.
 */
package com.aldaza.tert.components.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.auth.AuthUtils;
import com.aldaza.tert.components.auth.EnterPinAuthActivity;
import com.aldaza.tert.components.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void aMinuteWithoutInteractionLocksAndATouchRestartsTheCount() {
        TestSupport.signInUnlocked("idle@example.com", "1234");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        // Timing trace: 50 s, a touch, then 50 s more is 100 s in all but only 50 s since the
        // touch, so nothing locks. The next 11 s make 61 s since the touch, past the minute, so
        // the lock fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        dashboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertFalse(TertApp.instance.lockAuth.isLocked());
        assertNull(shadowOf(TertApp.instance).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(TertApp.instance.lockAuth.isLocked());
        assertEquals(EnterPinAuthActivity.class.getName(),
                shadowOf(TertApp.instance).getNextStartedActivity().getComponent().getClassName());
        TestSupport.idleUntilSynced();
    }

    @Test
    public void comingBackAfterAMinuteInTheBackgroundAsksForThePin() {
        TestSupport.signInUnlocked("away@example.com", "1234");
        ActivityController<DashboardActivity> dashboard =
                Robolectric.buildActivity(DashboardActivity.class).setup();

        // A return straight after going to the background stays unlocked and starts nothing.
        dashboard.pause().stop().restart().start().resume();
        assertFalse(TertApp.instance.lockAuth.isLocked());
        assertNull(shadowOf(TertApp.instance).getNextStartedActivity());

        dashboard.pause().stop();
        // Calendar reads the JVM's clock, which Robolectric does not move: the minute away is
        // set back on the last-used time stored when the app went to the background.
        new AuthUtils().setLastUsed(TertApp.instance, new Date(System.currentTimeMillis() - 61_000));
        // The last-used time was set 61,000 ms back, just over a minute ago, so this return must
        // lock.
        dashboard.restart().start().resume();
        assertTrue(TertApp.instance.lockAuth.isLocked());
        assertEquals(EnterPinAuthActivity.class.getName(),
                shadowOf(TertApp.instance).getNextStartedActivity().getComponent().getClassName());
        TestSupport.idleUntilSynced();
    }

    @Test
    public void aLastUsedTimeThatNoLongerDecryptsAsksForThePin() {
        TestSupport.signInUnlocked("rekeyed@example.com", "1234");
        ActivityController<DashboardActivity> dashboard =
                Robolectric.buildActivity(DashboardActivity.class).setup();

        dashboard.pause().stop();
        // Deleting the key under the LAST_USED alias leaves the stored last-used time
        // undecryptable. The return is then treated as needing the PIN, not as recent use.
        new AuthUtils().deleteKey(AuthUtils.Alias.LAST_USED.name());
        dashboard.restart().start().resume();
        assertTrue(TertApp.instance.lockAuth.isLocked());
        assertEquals(EnterPinAuthActivity.class.getName(),
                shadowOf(TertApp.instance).getNextStartedActivity().getComponent().getClassName());
        TestSupport.idleUntilSynced();
    }
}
