/*
 * Drives the dashboard's three calculators through Robolectric, from filling course or semester
 * rows, to the save screen's totals, to the row the results list shows once the result is titled
 * and handed back. Each test opens an offline dashboard, types into RecyclerView rows, clicks the
 * footer's calculate button and then reads the started SaveResultActivity. The helpers share one
 * pattern: they idle the main looper after a change whose effect is posted, and they take the
 * pending start request from the dashboard's shadow. Totals are checked as one string built by
 * stats, so a single comparison covers the type, point, units and both grade sums.
 */
package com.aldaza.tert.components.dashboard.calculate;

import static com.aldaza.tert.TestSupport.item;
import static com.aldaza.tert.TestSupport.open;
import static com.aldaza.tert.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.tert.R;
import com.aldaza.tert.TestSupport;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.QCGPACalculation;
import com.aldaza.tert.models.QuickCalculation;
import com.aldaza.tert.repository.TertRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

    /**
     * The date is formatted once, as day, month and four-digit year, and must match the date the
     * results list prints beside each saved calculation.
     */
    private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    @Test
    public void gpaOfTwoCoursesIsSavedAndListedUnderGpa() {
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        RecyclerView list = open(dashboard, R.id.nav_gpa);
        // Row 0 is the first course; the list's last item is the footer that holds the add and
        // calculate buttons.
        View course = item(list, 0);
        ((EditText) course.findViewById(R.id.title_et)).setText("Maths");
        pick(course, R.id.units_spinner_lyt, 2);
        pick(course, R.id.grade_spinner_lyt, 0);
        // With one course the footer is item 1; adding a course inserts row 1 and pushes the
        // footer to index 2, which is why calc_btn is clicked on item 2.
        item(list, 1).findViewById(R.id.add_course_btn).performClick();
        course = item(list, 1);
        pick(course, R.id.units_spinner_lyt, 1);
        pick(course, R.id.grade_spinner_lyt, 1);
        item(list, 2).findViewById(R.id.calc_btn).performClick();

        SaveResultActivity save = saveScreen(dashboard);
        // Spinner positions 2 and 1 give 3 and 2 units; with A worth 5 and B worth 4, 3×5 + 2×4 =
        // 23 of a possible 5×5 = 25, and 23 / 5 = 4.60.
        assertEquals("GPA 4.60 over 5 units, 23 of 25", stats(save));
        // Saving stays disabled until a title has been typed.
        assertFalse(save.findViewById(R.id.save_btn).isEnabled());
        assertEquals("[Year 1 " + TODAY + " 4.60]", saveAs(dashboard, save, "Year 1"));
        List<Course> courses = ((GPACalculation) TertRepository.getResults().get(0)).getCourses();
        assertEquals("Maths", courses.get(0).getTitle());
        // The second course was given no title, so it is stored under its position as "Course 2".
        assertEquals("Course 2", courses.get(1).getTitle());
    }

    @Test
    public void keyboardSendSavesOnlyWithATitle() {
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        // The untouched default course is calculated as it stands: one unit at the top grade, so 5
        // of 5 and a point of 5.00.
        item(open(dashboard, R.id.nav_gpa), 1).findViewById(R.id.calc_btn).performClick();
        SaveResultActivity save = saveScreen(dashboard);
        assertEquals("GPA 5.00 over 1 units, 5 of 5", stats(save));

        EditText title = save.findViewById(R.id.calc_title_et);
        // Sending with an empty title sets the field error and neither finishes the screen nor
        // stores anything.
        title.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("This field cannot be empty", title.getError().toString());
        assertFalse(save.isFinishing());
        assertTrue(TertRepository.getResults().isEmpty());

        title.setText("First");
        title.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(save.isFinishing());
        Calculation saved = TertRepository.getResults().get(0);
        assertEquals("First", saved.getTitle());
        assertEquals("Course 1", ((GPACalculation) saved).getCourses().get(0).getTitle());
    }

    @Test
    public void quickCgpaOfTwoSemestersIsSavedAndListedUnderQuickCgpa() {
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        RecyclerView list = open(dashboard, R.id.nav_quick_cgpa);
        semester(item(list, 0), "15", "3.5");
        item(list, 1).findViewById(R.id.add_course_btn).performClick();
        semester(item(list, 1), "10", "4.0");
        item(list, 2).findViewById(R.id.calc_btn).performClick();

        SaveResultActivity save = saveScreen(dashboard);
        // 15 units at 3.5 give 52.5 and 10 units at 4.0 give 40, so 92.5 of 25×5 = 125, and 92.5 /
        // 25 = 3.70.
        assertEquals("CGPA 3.70 over 25 units, 92.5 of 125", stats(save));
        assertEquals("[Two years " + TODAY + " 3.70]", saveAs(dashboard, save, "Two years"));
        List<String> semesters = new ArrayList<>();
        for (QuickCalculation semester : ((QCGPACalculation) TertRepository.getResults().get(0))
                .getQuickCalculations()) {
            semesters.add(semester.getTitle() + " " + semester.getTotalGradesPassed() + " of "
                    + semester.getTotalGradesTaken());
        }
        // The first semester, left untitled, is stored with a null title, while the added one is
        // stored as "Semester 2".
        assertEquals("[null 52.5 of 75.0, Semester 2 40.0 of 50.0]", semesters.toString());
    }

    @Test
    public void quickCgpaRefusesUnitsOrGpaThatAreNotNumbers() {
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        RecyclerView list = open(dashboard, R.id.nav_quick_cgpa);
        View row = item(list, 0);
        ((EditText) row.findViewById(R.id.units_et)).setText("15");
        // Units alone, with the GPA field still empty, are not enough to calculate.
        assertCalculateRefused(dashboard, list);

        // Units must be whole digits, so "1.5" is refused even though it is a number.
        semester(row, "1.5", "3.5");
        assertEquals("This field can only contain digits",
                ((EditText) row.findViewById(R.id.units_et)).getError().toString());
        assertCalculateRefused(dashboard, list);

        semester(row, "15", "four");
        assertEquals("This field can only contain decimal numbers",
                ((EditText) row.findViewById(R.id.grade_et)).getError().toString());
        assertCalculateRefused(dashboard, list);

        // A valid unit typed after a bad GPA leaves the row refused.
        ((EditText) row.findViewById(R.id.units_et)).setText("16");
        assertCalculateRefused(dashboard, list);
    }

    @Test
    public void cgpaCombinesSavedGpasFromTheCgpaTab() {
        TestSupport.saveGpa("Year 1", new Course("Maths", 3, "A"));
        TestSupport.saveGpa("Year 2", new Course("Physics", 4, "C"));
        DashboardActivity dashboard = TestSupport.offlineDashboard();
        // Tab 1 holds CGPA results; its calculate button combines the GPAs already saved.
        TestSupport.showTab(dashboard, 1).findViewById(R.id.calc_btn).performClick();

        SaveResultActivity save = saveScreen(dashboard);
        // Maths gives 3×5 = 15 and Physics 4×3 = 12, so 27 of 7×5 = 35, and 27 / 7 = 3.857, shown
        // as 3.86.
        assertEquals("CGPA 3.86 over 7 units, 27 of 35", stats(save));
        assertEquals("[All years " + TODAY + " 3.86]", saveAs(dashboard, save, "All years"));
        // After the CGPA is saved, the FAB starts another one whose totals are unchanged, so the
        // saved CGPA is not added into the next.
        dashboard.findViewById(R.id.fab).performClick();
        assertEquals("CGPA 3.86 over 7 units, 27 of 35", stats(saveScreen(dashboard)));
    }

    private static void assertCalculateRefused(DashboardActivity dashboard, RecyclerView list) {
        item(list, 1).findViewById(R.id.calc_btn).performClick();
        // The snackbar is posted, so the looper must run before its text can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fill in every field correctly",
                text(dashboard, com.google.android.material.R.id.snackbar_text));
        // No save screen was requested, so the refusal stopped the calculation before any activity
        // start.
        assertNull(shadowOf(dashboard).getNextStartedActivityForResult());
    }

    private static void semester(View row, String units, String gpa) {
        ((EditText) row.findViewById(R.id.units_et)).setText(units);
        ((EditText) row.findViewById(R.id.grade_et)).setText(gpa);
    }

    private static void pick(View course, int spinnerLayout, int position) {
        ((Spinner) course.findViewById(spinnerLayout).findViewById(R.id.spinner)).setSelection(position);
        // Idling lets the selection listener, which runs posted, update the row before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The save screen, its intent parcelled on the way as between a phone's activities. */
    private static SaveResultActivity saveScreen(DashboardActivity dashboard) {
        Parcel parcel = Parcel.obtain();
        // The pending start request is taken from the dashboard and its intent written to a
        // parcel, so every extra must survive parcelling as it would between real activities.
        shadowOf(dashboard).getNextStartedActivityForResult().intent.writeToParcel(parcel, 0);
        // The position is rewound to 0 so the intent is read back from the start of what was
        // written.
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(SaveResultActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /**
     * Titles and saves the result, hands it back to the dashboard and returns the rows of the
     * results list the dashboard then shows.
     */
    private static String saveAs(DashboardActivity dashboard, SaveResultActivity save, String title) {
        ((EditText) save.findViewById(R.id.calc_title_et)).setText(title);
        assertTrue(save.findViewById(R.id.save_btn).isEnabled());
        save.findViewById(R.id.save_btn).performClick();
        assertTrue(save.isFinishing());
        // The save screen's result code and data are handed to the dashboard as if it had finished
        // normally, which triggers the dashboard's result handling.
        shadowOf(dashboard).receiveResult(save.getIntent(), shadowOf(save).getResultCode(),
                shadowOf(save).getResultIntent());
        // The results list updates after a posted change, so the looper is idled before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return TestSupport.rows(dashboard.findViewById(R.id.list),
                R.id.result_title, R.id.calc_date, R.id.result_point);
    }

    /**
     * Builds one line such as "GPA 4.60 over 5 units, 23 of 25" from the five labels of the save
     * screen.
     */
    private static String stats(SaveResultActivity save) {
        return text(save, R.id.calc_type) + " " + text(save, R.id.gp_tv) + " over "
                + text(save, R.id.units_tv) + " units, " + text(save, R.id.grades_passed_tv)
                + " of " + text(save, R.id.grades_taken_tv);
    }
}
