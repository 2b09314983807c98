/*
 * Checks the dashboard's results tabs and the detail screens they open: which list each tab shows,
 * what the FAB and the empty-list button start, and what a tapped GPA, CGPA or quick CGPA
 * displays. Calculations are stored straight into TertRepository before the dashboard is built, so
 * the tabs start with known rows. Delete runs through a confirmation dialog and an undo snackbar,
 * and only after the snackbar times out does the repository move the result to its deleted
 * calculations. The detail helper builds CalculationDetailActivity from whatever intent the
 * previous screen started, so a test can step from a CGPA into one of its members.
 */
package com.aldaza.tert.components.dashboard.results;

import static com.aldaza.tert.TestSupport.item;
import static com.aldaza.tert.TestSupport.rows;
import static com.aldaza.tert.TestSupport.saveGpa;
import static com.aldaza.tert.TestSupport.showTab;
import static com.aldaza.tert.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.components.dashboard.calculate.GPACalculationFragment;
import com.aldaza.tert.components.dashboard.calculate.QCGPACalculationFragment;
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.models.QCGPACalculation;
import com.aldaza.tert.models.QuickCalculation;
import com.aldaza.tert.repository.TertRepository;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    @Test
    public void tabsSwitchListsAndTheFabStartsTheTabsCalculation() {
        // Maths at 3 units and grade A gives a GPA of 5.00; the saved quick CGPA gives 3.70.
        saveGpa("Year 1", new Course("Maths", 3, "A"));
        saveQuick();
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        FloatingActionButton fab = dashboard.findViewById(R.id.fab);

        // listed reads only title and point, so no date appears in these strings.
        assertEquals("[Year 1 5.00]", listed(showTab(dashboard, 0)));
        View cgpaTab = showTab(dashboard, 1);
        // With nothing saved, the CGPA tab shows its empty group instead of the list, and the FAB
        // is hidden.
        assertEquals(View.VISIBLE, cgpaTab.findViewById(R.id.no_results_group).getVisibility());
        assertEquals(View.GONE, cgpaTab.findViewById(R.id.results_group).getVisibility());
        assertTrue(fab.isOrWillBeHidden());
        assertEquals("[Two years 3.70]", listed(showTab(dashboard, 2)));
        // Moving to a tab that has results shows the FAB again.
        assertFalse(fab.isOrWillBeHidden());

        // The FAB starts the calculator of the tab now shown, here the quick CGPA one, in the
        // dashboard's fragment container.
        fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof QCGPACalculationFragment);
    }

    /**
     * Opening a tab again reuses its kind's live query, which still shows what is saved later.
     */
    @Test
    public void reopenedTabsShareOneLiveQueryPerKind() throws ReflectiveOperationException {
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        // Each of the three tabs is opened twice before anything is saved.
        for (int tab : new int[]{0, 1, 2, 0, 1, 2}) {
            showTab(dashboard, tab);
        }
        // Saved after the tabs were opened, so the list must pick it up through its live query,
        // not through a fresh load.
        saveGpa("Year 1", new Course("Maths", 3, "A"));

        assertEquals("[Year 1 5.00]", listed(showTab(dashboard, 0)));
        // The repository's private static listeners map is read by reflection; renaming the field
        // makes this test fail at lookup.
        Field listeners = TertRepository.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Six openings over three kinds leave three entries, one per kind.
        assertEquals(3, ((Map<?, ?>) listeners.get(null)).size());
    }

    @Test
    public void emptyListsCalculateButtonStartsTheTabsCalculation() {
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        View gpaTab = showTab(dashboard, 0);
        // An empty GPA tab hides its results group and, like the CGPA tab, hides the FAB.
        assertEquals(View.GONE, gpaTab.findViewById(R.id.results_group).getVisibility());
        assertTrue(((FloatingActionButton) dashboard.findViewById(R.id.fab)).isOrWillBeHidden());

        gpaTab.findViewById(R.id.calc_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof GPACalculationFragment);
    }

    @Test
    public void tappingAGpaShowsItsTotalsAndCourses() {
        saveGpa("Year 1", new Course("Maths", 3, "A"), new Course("Physics", 2, "B"));
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        item(dashboard.findViewById(R.id.list), 0).performClick();

        CalculationDetailActivity detail = detail(dashboard);
        // Maths 3×5 = 15 and Physics 2×4 = 8, so 23 of 5×5 = 25, and 23 / 5 = 4.60.
        assertEquals("Year 1: GPA 4.60 over 5 units, 23 of 25", stats(detail));
        assertEquals("[Maths A 3 units, Physics B 2 units]", courses(detail));
    }

    @Test
    public void aCgpaListsItsGpasAndEachOpensItsOwnDetail() {
        GradeSystem grades = Settings.getGradingSystem();
        // The CGPA is built directly from two GPAs, skipping the calculator screens.
        TertRepository.saveCalculation(new CGPACalculation("All years", Arrays.asList(
                new GPACalculation("Year 1", Arrays.asList(new Course("Maths", 3, "A")), grades),
                new GPACalculation("Year 2", Arrays.asList(new Course("Physics", 4, "C")), grades))));
        String cgpaId = TertRepository.getResults().get(0).getId();
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        item(showTab(dashboard, 1).findViewById(R.id.list), 0).performClick();

        CalculationDetailActivity cgpa = detail(dashboard);
        assertEquals("All years: CGPA 3.86 over 7 units, 27 of 35", stats(cgpa));
        // The CGPA's detail lists its member GPAs as result rows with their own points.
        assertEquals("[Year 1 5.00, Year 2 3.00]", listed(cgpa.getWindow().getDecorView()));

        item(cgpa.findViewById(R.id.list), 1).performClick();
        // A member is opened by the parent CGPA's id and the member's title joined with "~".
        assertEquals(cgpaId + "~Year 2", shadowOf(cgpa).peekNextStartedActivity()
                .getStringExtra(CalculationDetailActivity.CALCULATION_EXTRA));
        CalculationDetailActivity member = detail(cgpa);
        // Physics alone: 4 units at C worth 3 give 12 of 20, so 3.00.
        assertEquals("Year 2: GPA 3.00 over 4 units, 12 of 20", stats(member));
        assertEquals("[Physics C 4 units]", courses(member));
    }

    @Test
    public void aQuickCgpaListsItsSemesters() {
        saveQuick();
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        item(showTab(dashboard, 2).findViewById(R.id.list), 0).performClick();

        CalculationDetailActivity detail = detail(dashboard);
        // The quick CGPA's detail labels its type as GPA, with the same 92.5 of 125 over 25 units
        // as when it was saved.
        assertEquals("Two years: GPA 3.70 over 25 units, 92.5 of 125", stats(detail));
        // Each semester row shows its title, entered GPA and units.
        assertEquals("[Semester 1 3.5 15, Semester 2 4.0 10]", rows(detail.findViewById(R.id.list),
                R.id.result_title, R.id.result_gpa, R.id.result_units));
    }

    @Test
    public void deleteAsksThenUndoRestoresOrTheResultIsSoftDeleted() {
        saveGpa("Year 1", new Course("Maths", 3, "A"));
        saveGpa("Year 2", new Course("Physics", 4, "C"));
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        View gpaTab = showTab(dashboard, 0);

        AlertDialog dialog = askDelete(gpaTab);
        // The dialog quotes the title of the result being deleted.
        assertEquals("Are you sure you want to delete 'Year 1'",
                text(dialog.getWindow().getDecorView(), android.R.id.message));
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming hides the row at once, before the repository has changed.
        assertEquals("[Year 2 3.00]", listed(gpaTab));
        assertEquals("'Year 1', successfully deleted",
                text(dashboard, com.google.android.material.R.id.snackbar_text));
        // The snackbar's undo action puts the row back in the list.
        dashboard.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("[Year 1 5.00, Year 2 3.00]", listed(gpaTab));

        answer(askDelete(gpaTab), DialogInterface.BUTTON_POSITIVE);
        // Idling five seconds lets the snackbar time out, and only then is the deletion stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[Year 2 3.00]", listed(gpaTab));
        assertEquals("[Year 2]", titles(TertRepository.getResults()));
        // The deleted result is kept in the repository's deleted calculations rather than dropped.
        assertEquals("[Year 1]", titles(TertRepository.getDeletedCalculations()));
    }

    @Test
    public void cancelKeepsTheResult() {
        saveGpa("Year 1", new Course("Maths", 3, "A"));
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        View gpaTab = showTab(dashboard, 0);

        answer(askDelete(gpaTab), DialogInterface.BUTTON_NEGATIVE);
        // The same five-second wait shows that cancelling leaves nothing pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[Year 1 5.00]", listed(gpaTab));
        assertEquals("[Year 1]", titles(TertRepository.getResults()));
        assertTrue(TertRepository.getDeletedCalculations().isEmpty());
    }

    /**
     * Stores a quick CGPA of 3.5 over 15 units and 4.0 over 10, giving 3.70 overall.
     */
    private static void saveQuick() {
        GradeSystem grades = Settings.getGradingSystem();
        TertRepository.saveCalculation(new QCGPACalculation("Two years", Arrays.asList(
                new QuickCalculation("Semester 1", 3.5f, 15, grades),
                new QuickCalculation("Semester 2", 4.0f, 10, grades)), grades));
    }

    /**
     * Clicks the delete icon on the first row and returns the dialog that click showed.
     */
    private static AlertDialog askDelete(View tab) {
        item(tab.findViewById(R.id.list), 0).findViewById(R.id.delete_calc).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets posted list and snackbar changes from the button land before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the activity start that the given screen requested and builds the detail screen from
     * its intent.
     */
    private static CalculationDetailActivity detail(android.app.Activity from) {
        return Robolectric.buildActivity(CalculationDetailActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The title and GPA of each row of a results list. */
    private static String listed(View screen) {
        return rows(screen.findViewById(R.id.list), R.id.result_title, R.id.result_point);
    }

    private static String courses(CalculationDetailActivity detail) {
        // Each course row as title, grade and units.
        return rows(detail.findViewById(R.id.list), R.id.course_title, R.id.course_grade,
                R.id.course_unit);
    }

    private static String titles(List<Calculation> calculations) {
        List<String> titles = new ArrayList<>();
        for (Calculation calculation : calculations) {
            titles.add(calculation.getTitle());
        }
        return titles.toString();
    }

    /**
     * Prefixes the detail's toolbar title to the same type, point, units and grade sums line.
     */
    private static String stats(CalculationDetailActivity detail) {
        return ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle() + ": "
                + text(detail, R.id.calc_type) + " " + text(detail, R.id.gp_tv) + " over "
                + text(detail, R.id.units_tv) + " units, " + text(detail, R.id.grades_passed_tv)
                + " of " + text(detail, R.id.grades_taken_tv);
    }
}
