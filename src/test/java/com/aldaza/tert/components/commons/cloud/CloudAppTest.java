/*
 * Tests of CloudApp's synchronisation between TertRepository and the Backend. They cover saving
 * each result kind, deleting, pull-to-refresh merges, refresh without a network, pushing and
 * pulling the grading system, renewing a stale PIN token, overlapping sync requests, profile
 * refresh and an expired sign-in. Each test signs in unlocked, usually opens the dashboard and
 * waits for its first sync, then changes one side and waits on a condition. Local and backend
 * copies are matched by the local sync id and the backend record's "_id".
 */
package com.aldaza.tert.components.commons.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.commons.LaunchScreenActivity;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.components.dashboard.calculate.SaveResultActivity;
import com.aldaza.tert.components.dashboard.results.ResultFragment;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.models.QCGPACalculation;
import com.aldaza.tert.models.QuickCalculation;
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The round trips CloudApp makes with the backend, from an unlocked dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAppTest {

    private static final String PIN = "1234";

    @Test
    public void savingEachKindPostsItAndKeepsTheBackendId() {
        String email = "save@tert.example";
        TestSupport.signInUnlocked(email, PIN);
        DashboardActivity dashboard = openDashboard();
        GradeSystem system = Settings.getGradingSystem();

        // Each kind goes through onCalculate, which starts the save screen. save then checks that
        // the Backend's "gpa", "quick-cgpa" or "cgpa" collection holds it; for CGPA, onCalculate
        // takes the tab constant instead of a calculation.
        dashboard.onCalculate(new GPACalculation("", List.of(new Course("Maths", 3, "A")), system));
        save(dashboard, email, "Year one", "gpa");
        dashboard.onCalculate(new QCGPACalculation("",
                List.of(new QuickCalculation("", 4f, 3, system)), system));
        save(dashboard, email, "Quick", "quick-cgpa");
        dashboard.onCalculate(ResultFragment.CGPA_TAB);
        save(dashboard, email, "Overall", "cgpa");
    }

    @Test
    public void deletingSyncedResultDeletesItOnTheBackendThenForGood() {
        String email = "delete@tert.example";
        TestSupport.signInUnlocked(email, PIN);
        // Backend.addResult returns the id the Backend gave the record, and synced stores the
        // local copy under it, so the result counts as already uploaded.
        String id = synced(gpa("Year one", Settings.getGradingSystem()),
                Backend.addResult(email, "gpa", Map.of("save_as", "Year one"))).getId();
        DashboardActivity dashboard = openDashboard();
        TestSupport.idleUntil(() -> shows(dashboard, "Year one"));

        RecyclerView list = dashboard.findViewById(R.id.list);
        // The row's delete button asks for confirmation, and the confirmed delete still waits out
        // the snackbar's undo time.
        list.getChildAt(0).findViewById(R.id.delete_calc).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Snackbar's undo runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Only after the undo time is the local document removed and the Backend record deleted.
        TestSupport.idleUntil(() -> TertRepository.getDocument(id) == null);
        assertTrue(Backend.results(email, "gpa").isEmpty());
    }

    @Test
    public void pullToRefreshMergesWithTheBackendAndStops() {
        String email = "refresh@tert.example";
        TestSupport.signInUnlocked(email, PIN);
        DashboardActivity dashboard = openDashboard();
        GradeSystem system = Settings.getGradingSystem();
        // Set-up cases: "Gone" has a sync id the Backend never had. "Deleted GPA" and "Deleted
        // quick" exist on both sides but are deleted locally with deleteCalcTemp, and "Never
        // uploaded" has no sync id and is deleted locally too. "Offline" is local only, and "Other
        // install" is on the Backend only.
        Calculation gone = synced(gpa("Gone", system), "not-on-backend");
        Calculation deletedGpa = synced(gpa("Deleted GPA", system),
                Backend.addResult(email, "gpa", Map.of("save_as", "Deleted GPA")));
        Calculation deletedQuick = synced(new QCGPACalculation("Deleted quick",
                List.of(new QuickCalculation("", 4f, 3, system)), system),
                Backend.addResult(email, "quick-cgpa", Map.of("save_as", "Deleted quick")));
        Calculation neverUploaded = gpa("Never uploaded", system);
        TertRepository.saveCalculation(neverUploaded);
        for (Calculation calc : List.of(deletedGpa, deletedQuick, neverUploaded)) {
            TertRepository.deleteCalcTemp(calc.getId());
        }
        TertRepository.saveCalculation(gpa("Offline", system));
        Backend.addResult(email, "gpa", Map.of("save_as", "Other install", "gpa", 3.5));

        SwipeRefreshLayout refresh = pull(dashboard);
        TestSupport.idleUntil(() -> !refresh.isRefreshing());

        // After the merge the four deleted or unmatched results are gone locally, and the deleted
        // quick result is gone from the Backend. The two backend GPAs are the uploaded "Offline"
        // and "Other install", which is pulled down and shown.
        for (Calculation calc : List.of(gone, deletedGpa, deletedQuick, neverUploaded)) {
            assertNull(TertRepository.getDocument(calc.getId()));
        }
        assertTrue(Backend.results(email, "quick-cgpa").isEmpty());
        String offlineId = byTitle("Offline").getSyncId();
        List<Map<String, Object>> gpas = Backend.results(email, "gpa");
        assertEquals(2, gpas.size());
        assertTrue(gpas.stream().anyMatch(r -> r.get("_id").equals(offlineId)));
        TestSupport.idleUntil(() -> shows(dashboard, "Other install"));
    }

    @Test
    public void pullToRefreshOfflineSaysSoAndStops() {
        TestSupport.signInUnlocked("offline@tert.example", PIN);
        DashboardActivity dashboard = openDashboard();
        ConnectivityManager connectivity =
                (ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the refresh stops without calling the Backend and shows the
        // no-connection message.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SwipeRefreshLayout refresh = pull(dashboard);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(refresh.isRefreshing());
        assertTrue(shows(dashboard, dashboard.getString(R.string.no_connection_error_message)));
    }

    @Test
    public void savingTheGradingSystemPushesIt() {
        String email = "grading@tert.example";
        TestSupport.signInUnlocked(email, PIN);
        DashboardActivity dashboard = openDashboard();
        // setUpGS opens the grading-system screen, and the first row's score is set to 7. The list
        // is scrolled to its last item before save_btn is looked up, so findViewById can reach the
        // button.
        dashboard.setUpGS();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = dashboard.findViewById(R.id.list);
        ((EditText) list.getChildAt(0).findViewById(R.id.score_et)).setText("7");
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.findViewById(R.id.save_btn).performClick();

        // firstScore reads the score of the first grade in the Backend's copy.
        TestSupport.idleUntil(() -> firstScore(Backend.gradingSystem(email)) == 7.0);
    }

    /**
     * A sync that meets a stale PIN token fetches a new one and retries the call; the retried call
     * brings the backend's newer grading system, which replaces the phone's on the open screen.
     * A newer phone copy is pushed instead.
     */
    @Test
    public void syncRenewsAStalePinTokenAndKeepsTheNewerGradingSystem() {
        String email = "newer@tert.example";
        TestSupport.signInUnlocked(email, PIN);
        ActivityController<DashboardActivity> controller =
                Robolectric.buildActivity(DashboardActivity.class).setup();
        TestSupport.idleUntilSynced();
        controller.get().setUpGS();
        shadowOf(Looper.getMainLooper()).idle();
        // The Backend's copy is dated a minute ahead, newer than the phone's. Expiring PIN tokens
        // makes the token lockAuth holds stale for the next call.
        Backend.setGradingSystem(email, List.of(Map.of("grade", "X", "score", 4.0)),
                System.currentTimeMillis() + 60_000);
        Backend.expirePinTokens(email);
        String stale = TertApp.instance.lockAuth.getPinToken();

        // Turning the phone starts the dashboard, and its sync, anew on the grading-system screen.
        controller.recreate();
        // recreate rebuilds the dashboard, still on the grading-system screen, and starts another
        // sync that meets the stale token.
        TestSupport.idleUntilSynced();

        assertNotEquals(stale, TertApp.instance.lockAuth.getPinToken());
        // A short idle lets the screen show the pulled system: two children, the first row having
        // grade "X".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = controller.get().findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("X", ((TextView) list.getChildAt(0).findViewById(R.id.grade_et)).getText().toString());

        // The phone copy is dated two minutes ahead, past the Backend's one minute, so this sync
        // pushes instead of pulling and the Backend's first score becomes 9.
        GradeSystem phone = new GradeSystem(List.of(new GradeSetting("Y", 9f)));
        phone.setLastUpdated(new Date(System.currentTimeMillis() + 120_000));
        TertRepository.updateGradingSystem(phone);
        CloudApp.sync();
        TestSupport.idleUntil(() -> firstScore(Backend.gradingSystem(email)) == 9.0);
    }

    /**
     * A sync asked for while one runs ends at once; the one running posts the result saved offline
     * once.
     */
    @Test
    public void syncAskedTwiceAtOncePostsOnce() {
        String email = "twice@tert.example";
        TestSupport.signInUnlocked(email, PIN);
        TertRepository.saveCalculation(gpa("Offline", Settings.getGradingSystem()));
        List<Boolean> finished = new ArrayList<>();

        // The second request arrives while the first runs and emits false at once; the first emits
        // true when done. The order [false, true] and the single backend record show "Offline" was
        // posted once.
        CloudApp.sync().subscribe(finished::add);
        CloudApp.sync().subscribe(finished::add);
        TestSupport.idleUntil(() -> finished.size() == 2);

        assertEquals(List.of(false, true), finished);
        assertEquals(1, Backend.results(email, "gpa").size());
        assertEquals(byTitle("Offline").getSyncId(), Backend.results(email, "gpa").get(0).get("_id"));
    }

    @Test
    public void syncRefreshesTheStoredProfile() {
        // The stored first name is changed to "Old", so the sync's refresh from the Backend's
        // "Ada" can be seen.
        TertUser user = TestSupport.signInUnlocked("profile@tert.example", PIN);
        user.setFirstName("Old");
        TertRepository.saveUser(user);

        openDashboard();

        TestSupport.idleUntil(() -> "Ada".equals(TertRepository.getUser().getFirstName()));
    }

    @Test
    public void expiredSignInLogsOutToTheLaunchScreen() {
        String email = "expired@tert.example";
        TestSupport.signInUnlocked(email, PIN);
        DashboardActivity dashboard = openDashboard();
        // Revoked sign-in tokens make the refresh's call fail. The app answers by logging out: it
        // starts the launch screen through the application and clears the auth token.
        Backend.expireTokens(email);

        SwipeRefreshLayout refresh = pull(dashboard);
        TestSupport.idleUntil(() -> !refresh.isRefreshing());

        Intent next = shadowOf(TertApp.instance).getNextStartedActivity();
        assertEquals(LaunchScreenActivity.class.getName(), next.getComponent().getClassName());
        assertNull(TertApp.instance.lockAuth.getAuthToken());
    }

    /**
     * The dashboard, once the sync it starts has finished.
     */
    private static DashboardActivity openDashboard() {
        // Waiting for the sync the dashboard starts on setup means each test begins from a settled
        // store.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TestSupport.idleUntilSynced();
        return dashboard;
    }

    /**
     * Saves the calculation the dashboard sent to the save screen under a title, and checks the
     * backend holds it under the id the local copy now has.
     */
    private static void save(DashboardActivity dashboard, String email, String title, String kind) {
        // onCalculate started SaveResultActivity, so the save screen is built from that recorded
        // intent.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        SaveResultActivity screen = Robolectric.buildActivity(SaveResultActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.calc_title_et)).setText(title);
        screen.findViewById(R.id.save_btn).performClick();

        // The sync id is set only once the post succeeds, so waiting for it waits for the upload.
        TestSupport.idleUntil(() -> byTitle(title).getSyncId() != null);
        String syncId = byTitle(title).getSyncId();
        assertTrue(Backend.results(email, kind).stream().anyMatch(r -> r.get("_id").equals(syncId)));
    }

    /**
     * Pulls the results list down, as a user's pull starts a refresh.
     */
    private static SwipeRefreshLayout pull(DashboardActivity dashboard) {
        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.swipe_refresh_layout);
        try {
            // setRefreshing(true) shows the spinner but does not notify the listener. So the
            // private mListener is read by reflection and called directly, as a user's drag would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            refresh.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return refresh;
    }

    private static GPACalculation gpa(String title, GradeSystem system) {
        return new GPACalculation(title, List.of(new Course("Maths", 3, "B")), system);
    }

    /**
     * Setting the sync id before saving makes the local copy look already uploaded under that id.
     */
    private static Calculation synced(Calculation calc, String syncId) {
        calc.setSyncId(syncId);
        TertRepository.saveCalculation(calc);
        return calc;
    }

    /**
     * Returns the first stored result with this title, or fails the test naming the missing title.
     */
    private static Calculation byTitle(String title) {
        for (Calculation calc : TertRepository.getResults()) {
            if (title.equals(calc.getTitle())) {
                return calc;
            }
        }
        throw new AssertionError("No result " + title);
    }

    @SuppressWarnings("unchecked")
    private static double firstScore(Map<String, Object> gradingSystem) {
        // Expects "system" to be a list of maps with a numeric "score"; an empty list throws
        // instead of returning.
        return ((Number) ((List<Map<String, Object>>) gradingSystem.get("system")).get(0).get("score"))
                .doubleValue();
    }

    /**
     * Whether a view on the dashboard shows this text.
     */
    private static boolean shows(DashboardActivity dashboard, String text) {
        return shows(dashboard.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first walk of the view tree. A TextView with matching text answers with isShown, so a
     * hidden match counts as no match and the walk goes on through its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
