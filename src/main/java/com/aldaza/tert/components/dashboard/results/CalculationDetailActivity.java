/*
 * Activity showing one saved calculation, chosen by the id string in its intent extra. onCreate
 * resolves that id through getCalc, fills the summary fields, then picks a list by the
 * calculation's class. A CGPA shows its GPA calculations, whose rows open another instance of this
 * activity. A QCGPA shows its quick calculations, and anything else is treated as a GPA and shows
 * its courses. The id string is passed on to the nested adapters as their base id, so entries
 * without an id of their own can be found again.
 */
package com.aldaza.tert.components.dashboard.results;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.tert.R;
import com.aldaza.tert.TextUtils;
import com.aldaza.tert.components.commons.BaseActivity;
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.QCGPACalculation;
import com.aldaza.tert.repository.TertRepository;

import java.util.ArrayList;
import java.util.List;

public class CalculationDetailActivity extends BaseActivity {

    private static final String LOG_TAG = CalculationDetailActivity.class.getName();

    public static final String CALCULATION_EXTRA = "calculation";

    private TextView calcType;

    private TextView gpTV;
    private TextView unitTv;
    private TextView gradesTakenTV;
    private TextView gradesPassedTV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculation_detail);

        View shadow = findViewById(R.id.shadow);
        // Elevation shadows only exist from API 21, so older devices show a separate shadow view
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        calcType = findViewById(R.id.calc_type);
        gpTV = findViewById(R.id.gp_tv);
        unitTv = findViewById(R.id.units_tv);
        gradesTakenTV = findViewById(R.id.grades_taken_tv);
        gradesPassedTV = findViewById(R.id.grades_passed_tv);
        TextView listLabel = findViewById(R.id.list_label);
        
        Intent intent = getIntent();
        // Nothing can be shown without an id, so a missing extra fails at once.
        if (!intent.hasExtra(CALCULATION_EXTRA)) {
            throw new RuntimeException("Calculation extra expected");
        }

        String calcString = intent.getStringExtra(CALCULATION_EXTRA);
        Calculation calculation = getCalc(calcString);

        // Set as the activity's title, which the support action bar shows in the toolbar.
        setTitle(calculation.getTitle());
        // Two decimals, rounded in the default locale: a GPA of 3.456 shows as 3.46.
        gpTV.setText(String.format("%.2f", calculation.getGpa()));
        unitTv.setText(String.valueOf(calculation.getTotalUnits()));
        
        // using text utils to prevent .0 appending to integers when converted to float
        gradesPassedTV.setText(String.valueOf(TextUtils.formatIfInt(calculation.getTotalGradesPassed())));
        gradesTakenTV.setText(String.valueOf(TextUtils.formatIfInt(calculation.getTotalGradesTaken())));
        
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (calculation instanceof CGPACalculation) {
            this.calcType.setText(getString(R.string.cgpa_calculation_type));
            listLabel.setText(getString(R.string.cgpa_calculation_list_tag));
            
            CGPACalculation cgpaCalculation = (CGPACalculation) calculation;
            List<Calculation> gpaCalculations = new ArrayList<>(cgpaCalculation.getGpaCalculations());

            // Only onViewResult does anything here. Picking a GPA row opens this same activity for
            // that entry's id, which may be a composite "<CGPA id>~<title>" string. The
            // new-calculation callbacks are left empty because this screen starts none.
            ResultsAdapterInteractionListener interactionListener =
                    new ResultsAdapterInteractionListener(new OnViewResultFragmentInteractionListener() {
                @Override
                public void onViewResult(String id) {
                    Intent intent = new Intent(CalculationDetailActivity.this, CalculationDetailActivity.class);
                    intent.putExtra(CALCULATION_EXTRA, id);
                    startActivity(intent);
                }

                @Override
                public void newCGPACalc() {}

                @Override
                public void newGPACalc() {}

                @Override
                public void newQCGPACalc() {}
            });
            
            // Delete is disabled for nested entries, and calcString becomes the base id for
            // building composite ids.
            recyclerView.setAdapter(
                    new GPARecyclerViewAdapter(calcString, gpaCalculations, interactionListener, this, false));
            

        } else if (calculation instanceof QCGPACalculation) {
            calcType.setText(getString(R.string.gpa_calculation_type));
            listLabel.setText(getString(R.string.gpa_courses_list_tag));

            QCGPACalculation qcgpa = (QCGPACalculation) calculation;
            List<Calculation> calculations = new ArrayList<>(qcgpa.getQuickCalculations());

            // With no listener the rows open nothing, and the adapter never reports whether the
            // list is empty.
            recyclerView.setAdapter(
                    new GPARecyclerViewAdapter(calcString, calculations, null, this, false));
        } else {
            calcType.setText(getString(R.string.gpa_calculation_type));
            listLabel.setText(getString(R.string.gpa_courses_list_tag));

            // Any calculation that is neither CGPA nor QCGPA is cast here, including the empty
            // GPACalculation that getCalc returns for an unmatched title.
            GPACalculation gpaCalculation = (GPACalculation) calculation;
            List<Course> courses = new ArrayList<>(gpaCalculation.getCourses());

            recyclerView.setAdapter(
                    new CourseRecyclerViewAdapter(courses, this));
        }

    }

    private Calculation getCalc(String id) {
        // The id is split only at the first "~". "abc~Term 1" gives the stored id "abc" and the
        // title "Term 1", and a title that itself contains "~" stays whole.
        String[] idParts = id.split("~", 2);
        
        Calculation calculation = TertRepository.getCalc(idParts[0]);

        // A title part is only looked up inside a CGPA. A plain id, or a title under any other
        // kind, returns the stored calculation itself.
        if (idParts.length > 1 && calculation instanceof CGPACalculation) {
            CGPACalculation cgpaCalculation = (CGPACalculation) calculation;
            for (Calculation gpaCalculation : cgpaCalculation.getGpaCalculations()) {
                if (gpaCalculation.getTitle().equals(idParts[1])) {
                    return gpaCalculation;
                }
            }

            // When no nested entry has that title, an empty GPACalculation is shown rather than
            // null.
            return new GPACalculation();
        }
        
        return calculation; 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like back, returning to the previous screen instead of
        // recreating a parent activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
}
