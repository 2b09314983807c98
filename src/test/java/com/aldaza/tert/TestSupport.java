package com.aldaza.tert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.tert.components.auth.LockAuth;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.stubs.backend.Backend;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Brings the app to where a user's job starts, and waits for what the backend sends back.
 */
public final class TestSupport {

    public static final String PASSWORD = "password1";

    private TestSupport() {
    }

    /**
     * Retrofit calls back on OkHttp's threads and CloudEvent delivers to the main looper, so the
     * main looper is idled until the condition holds, for thirty seconds at most.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // This uses the wall clock, since the loop sleeps for real while network threads work.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // The looper is idled before each check, so results posted by CloudEvent have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The time limit is checked only after the condition, so a condition met on the last
            // pass still succeeds.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The short sleep gives OkHttp threads time to finish before the next idle.
            SystemClock.sleep(20);
        }
    }

    /**
     * An account with names and a PIN on the backend, signed in on this phone with its token, PIN
     * and PIN token stored and the app unlocked, as after sign-in and PIN entry.
     */
    public static TertUser signInUnlocked(String email, String pin) {
        String userName = email.substring(0, email.indexOf('@'));
        Backend.addAccount(email, PASSWORD, "Ada", "Lovelace", userName, pin);

        TertUser user = new TertUser();
        user.setEmail(email);
        user.setFirstName("Ada");
        user.setLastName("Lovelace");
        user.setUserName(userName);
        // The user is saved both to the repository and to the app's in-memory state, as a real
        // sign-in leaves them.
        TertRepository.saveUser(user);
        TertApp.instance.setUser(user);

        TertApp.instance.setToken(Backend.signIn(email));
        LockAuth lockAuth = TertApp.instance.lockAuth;
        lockAuth.savePin(pin);
        // The PIN token comes from the backend's own unlock for this account.
        lockAuth.savePinToken(Backend.unlock(email));
        lockAuth.unLock();
        return user;
    }

    /** Idles until the sync a signed-in dashboard started has finished. */
    public static void idleUntilSynced() {
        idleUntil(() -> {
            try {
                // This reads CloudApp's private static flag by name, so renaming that field breaks
                // this wait.
                Field syncing = CloudApp.class.getDeclaredField("syncing");
                syncing.setAccessible(true);
                return !syncing.getBoolean(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The text of the snackbar the activity shows, or null while none shows. */
    public static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * The dashboard of a phone with a stored PIN, unlocked, with no account token and no network:
     * its sync ends at once and saved results are not posted.
     */
    public static DashboardActivity offlineDashboard() {
        LockAuth lockAuth = TertApp.instance.lockAuth;
        // Only the PIN is stored; no account token is set.
        lockAuth.savePin("1234");
        lockAuth.unLock();
        // With no active network info the phone counts as offline.
        shadowOf((ConnectivityManager) TertApp.instance.getSystemService(
                Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /**
     * The view of a list's item once pending work has run, scrolled into sight if need be (which
     * may recycle the views of other items).
     */
    public static View item(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // The list scrolls only when the item is not already bound.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A position beyond the list gives no holder here, and this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a bottom navigation item and returns the list of the screen it shows. */
    public static RecyclerView open(DashboardActivity dashboard, int navItem) {
        dashboard.findViewById(navItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the screen shown has no view with this id.
        return dashboard.findViewById(R.id.list);
    }

    /** The texts of these views in each item that has them, e.g. "[Maths A, Physics B]". */
    public static String rows(RecyclerView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // Items without the first id are skipped, e.g. headers. At least one id must be passed.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = item(list, i);
            if (row.findViewById(ids[0]) != null) {
                List<String> texts = new ArrayList<>();
                for (int id : ids) {
                    texts.add(text(row, id));
                }
                rows.add(String.join(" ", texts));
            }
        }
        return rows.toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Taps a results tab and returns the list screen it shows. */
    public static View showTab(DashboardActivity dashboard, int position) {
        TabLayout tabs = dashboard.findViewById(R.id.tab_layout);
        tabs.getTabAt(position).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab's list lives in a child fragment of the results fragment, inside its own
        // container.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.result_fragment_container)
                .getView();
    }

    /** A GPA result saved earlier, scored with the grading system in use. */
    public static GPACalculation saveGpa(String title, Course... courses) {
        // The result is scored with the grading system in use when saved; later changes to the
        // system do not rescore it.
        GPACalculation gpa = new GPACalculation(title, Arrays.asList(courses),
                Settings.getGradingSystem());
        TertRepository.saveCalculation(gpa);
        return gpa;
    }
}
