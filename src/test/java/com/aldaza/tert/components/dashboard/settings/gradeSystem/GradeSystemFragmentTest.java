/*
 * Tests the grading-system editor: editing, removing and adding grade rows, saving them to
 * TertRepository and the backend, and refusing a save when a row is invalid. The first test signs
 * in so the save reaches the backend, waits for the cloud sync flag to clear, edits the default
 * scale and then checks that a new GPA both offers and scores the edited grades. The refusal tests
 * type bad values into one field at a time and click save in the list's footer, expecting a
 * snackbar and no stored settings. Rows are read back as grade and score pairs through the grades
 * helper.
 */
package com.aldaza.tert.components.dashboard.settings.gradeSystem;

import static com.aldaza.tert.TestSupport.item;
import static com.aldaza.tert.TestSupport.open;
import static com.aldaza.tert.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.components.dashboard.calculate.SaveResultActivity;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GradeSystemFragmentTest {

    @Test
    public void editedGradingSystemIsSavedAndScoresTheNextGpa() throws Exception {
        // Saving also puts the system to the backend, which needs a signed-in account.
        String email = "grades@example.com";
        TestSupport.signInUnlocked(email, "1234");
        // The dashboard is built signed in rather than offline, so saving can also reach the
        // backend.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // CloudApp's private static syncing flag is read by reflection, and editing waits until it
        // is false.
        Field syncing = CloudApp.class.getDeclaredField("syncing");
        syncing.setAccessible(true);
        TestSupport.idleUntil(() -> !getBoolean(syncing));

        RecyclerView list = open(dashboard, R.id.nav_grading_system);
        // The editor starts with the six default grades, each worth one less than the one before.
        assertEquals("[A 5, B 4, C 3, D 2, E 1, F 0]", grades(list));
        field(list, 1, R.id.score_et).setText("4.5");
        // Row 4 holds E, so E is removed and F moves up to row 4.
        item(list, 4).findViewById(R.id.remove_setting).performClick();
        // After the removal, the footer with the add and save buttons is item 5; adding puts a
        // blank row at 5 and moves the footer to 6.
        item(list, 5).findViewById(R.id.add_new_btn).performClick();
        field(list, 5, R.id.grade_et).setText("G");
        field(list, 5, R.id.score_et).setText("0.5");
        item(list, 6).findViewById(R.id.save_btn).performClick();

        assertEquals("Grading System Updated", snackbar(dashboard));
        List<String> stored = new ArrayList<>();
        for (GradeSetting setting : TertRepository.getGradingSystem().getGradeSettings()) {
            stored.add(setting.getGrade() + " " + setting.getScore());
        }
        // Scores are stored as floating-point numbers, hence "5.0", and the new G row is kept
        // after the others in the order shown.
        assertEquals("[A 5.0, B 4.5, C 3.0, D 2.0, F 0.0, G 0.5]", stored.toString());
        // The backend copy is written asynchronously, so the test idles until its list holds all
        // six grades.
        TestSupport.idleUntil(() -> ((List<?>) Backend.gradingSystem(email).get("system")).size() == 6);

        View course = item(open(dashboard, R.id.nav_gpa), 0);
        Spinner grade = course.findViewById(R.id.grade_spinner_lyt).findViewById(R.id.spinner);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < grade.getCount(); i++) {
            offered.add(grade.getItemAtPosition(i));
        }
        // The GPA calculator's grade spinner now offers exactly the edited grades in the edited
        // order.
        assertEquals("[A, B, C, D, F, G]", offered.toString());
        grade.setSelection(1);
        ((Spinner) course.findViewById(R.id.units_spinner_lyt).findViewById(R.id.spinner)).setSelection(1);
        item(dashboard.findViewById(R.id.list), 1).findViewById(R.id.calc_btn).performClick();
        SaveResultActivity save = Robolectric.buildActivity(SaveResultActivity.class,
                shadowOf(dashboard).getNextStartedActivityForResult().intent).setup().get();
        // B is now worth 4.5; at 2 units that gives 9 of 2×5 = 10, and 9 / 2 = 4.50.
        assertEquals("4.50 over 2 units, 9 of 10", text(save, R.id.gp_tv) + " over "
                + text(save, R.id.units_tv) + " units, " + text(save, R.id.grades_passed_tv)
                + " of " + text(save, R.id.grades_taken_tv));
    }

    @Test
    public void duplicateGradesAndBadScoresBlockSavingAndTheLastGradeStays() {
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        RecyclerView list = open(dashboard, R.id.nav_grading_system);
        // Typing A into B's row reports a duplicate and blocks saving.
        assertSaveRefused(dashboard, list, 1, R.id.grade_et, "A", "Grade already exists.");
        field(list, 1, R.id.grade_et).setText("B");
        assertSaveRefused(dashboard, list, 2, R.id.score_et, "", "This field cannot be empty.");
        assertSaveRefused(dashboard, list, 2, R.id.score_et, "x", "This can only contain numbers.");
        field(list, 2, R.id.score_et).setText("3");

        // A new grade whose score is left empty.
        item(list, 6).findViewById(R.id.add_new_btn).performClick();
        // A new row with a grade but no score shows no error on its grade field yet still blocks
        // saving.
        assertSaveRefused(dashboard, list, 6, R.id.grade_et, "G", null);

        // Seven rows remain, but removal stops at the last one, so only six take effect.
        for (int i = 0; i < 7; i++) {
            item(list, 0).findViewById(R.id.remove_setting).performClick();
        }
        assertEquals("[G ]", grades(list));
    }

    @Test
    public void deletingARowEditedToADuplicateForgetsItsGrade() {
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        RecyclerView list = open(dashboard, R.id.nav_grading_system);
        field(list, 1, R.id.grade_et).setText("A");
        // The duplicate row is removed while it still holds A.
        item(list, 1).findViewById(R.id.remove_setting).performClick();

        EditText first = field(list, 0, R.id.grade_et);
        first.setText("A");
        // Typing A again raises no duplicate error, so the removed row's grade no longer counts.
        assertNull(first.getError());
        assertEquals("[A 5, C 3, D 2, E 1, F 0]", grades(list));
    }

    private static void assertSaveRefused(DashboardActivity dashboard, RecyclerView list,
                                          int row, int field, String typed, String error) {
        EditText editText = field(list, row, field);
        editText.setText(typed);
        assertEquals(error, editText.getError() == null ? null : editText.getError().toString());
        // The footer is always the list's last item, whatever rows were added or removed.
        item(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.save_btn).performClick();
        assertEquals("Fill in every field correctly", snackbar(dashboard));
        // Nothing has been saved in these tests, so the stored grade settings must still be empty.
        assertTrue(TertRepository.getGradingSystem().getGradeSettings().isEmpty());
    }

    private static EditText field(RecyclerView list, int row, int field) {
        return item(list, row).findViewById(field);
    }

    /**
     * Wraps the reflective read so it can be used inside the idleUntil lambda, which cannot throw
     * the checked exception.
     */
    private static boolean getBoolean(Field field) {
        try {
            return field.getBoolean(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String snackbar(DashboardActivity dashboard) {
        // The snackbar is posted, so the looper is idled before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(dashboard, com.google.android.material.R.id.snackbar_text);
    }

    /** Each row's grade and score as shown. */
    private static String grades(RecyclerView list) {
        return TestSupport.rows(list, R.id.grade_et, R.id.score_et);
    }
}
