/*
 * Holds a single fragment container whose screen can change three ways: from the bottom
 * navigation, from the results screen's callbacks, or from the calculation fragments' callbacks.
 * Every switch goes through show, which also checks the matching navigation item. A finished
 * calculation opens SaveResultActivity, and a successful save brings back the results screen on
 * the tab named in the reply. Feedback opens FeedbackActivity, and a message it returns appears in
 * a snackbar. At creation a cloud sync starts, and when it completes the fragment on screen
 * reloads if it is a SyncableFragment.
 */
package com.aldaza.tert.components.dashboard;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.BaseActivity;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.components.dashboard.calculate.GPACalculationFragment;
import com.aldaza.tert.components.dashboard.calculate.OnCalcFragmentInteractionListener;
import com.aldaza.tert.components.dashboard.calculate.QCGPACalculationFragment;
import com.aldaza.tert.components.dashboard.calculate.SaveResultActivity;
import com.aldaza.tert.components.dashboard.results.CalculationDetailActivity;
import com.aldaza.tert.components.dashboard.results.OnViewResultFragmentInteractionListener;
import com.aldaza.tert.components.dashboard.results.ResultFragment;
import com.aldaza.tert.components.dashboard.settings.gradeSystem.GradeSystemFragment;
import com.aldaza.tert.components.feedback.FeedbackActivity;
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.CalculationType;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.repository.TertRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: one container showing the results, a calculation or the grading system, and a
 * bottom navigation bar to move between them and to send feedback.
 */
public class DashboardActivity extends BaseActivity implements
        ResultFragment.OnResultFragmentInteractionListener,
        OnViewResultFragmentInteractionListener,
        OnCalcFragmentInteractionListener {

    /**
     * Request codes that tell onActivityResult which screen replied.
     */
    private static final int SAVE_RESULT_REQUEST = 1;
    private static final int FEEDBACK_REQUEST = 2;
    /**
     * Extra key under which the feedback screen returns the message to show.
     */
    private static final String FEEDBACK_DATA_EXTRA = "data";

    private BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // This must be assigned before showResults below runs, since show checks an item on this
        // bar.
        navigation = findViewById(R.id.navigation);
        // Returning true lets the tapped item show as selected; show also checks it, so the two
        // agree.
        navigation.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_results) {
                showResults(ResultFragment.GPA_TAB);
            } else if (id == R.id.nav_gpa) {
                newGPACalc();
            } else if (id == R.id.nav_quick_cgpa) {
                newQCGPACalc();
            } else if (id == R.id.nav_grading_system) {
                setUpGS();
            } else if (id == R.id.nav_feedback) {
                startActivityForResult(new Intent(this, FeedbackActivity.class), FEEDBACK_REQUEST);
                // Feedback opens its own screen, so the selection stays where it was.
                return false;
            }
            return true;
        });

        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // The first launch opens on the GPA tab of the results.
            showResults(ResultFragment.GPA_TAB);
        }

        // The sync result itself is ignored; the only effect is a reload of the shown fragment.
        // CloudEvent delivers on the main thread, so the fragment manager can be read here.
        CloudApp.sync().subscribe(synced -> {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // A fragment whose view is gone, or a screen that is not syncable, is skipped.
            if (shown instanceof SyncableFragment && shown.getView() != null) {
                ((SyncableFragment) shown).onSynced();
            }
        });
    }

    /**
     * Replaces the shown fragment and checks the nav item, so the bar follows switches that did
     * not come from a tap, such as the results screen's calculate button.
     */
    private void show(Fragment fragment, int navItemId) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
        navigation.getMenu().findItem(navItemId).setChecked(true);
    }

    private void showResults(int tab) {
        show(ResultFragment.newInstance(tab), R.id.nav_results);
    }

    /**
     * The results screen's button starts a calculation of the tab's kind.
     */
    @Override
    public void onCalculate(int currentTab) {
        // A tab number outside the three known tabs starts nothing.
        switch (currentTab) {
            case ResultFragment.GPA_TAB:
                newGPACalc();
                break;
            case ResultFragment.CGPA_TAB:
                newCGPACalc();
                break;
            case ResultFragment.QCGPA_TAB:
                newQCGPACalc();
                break;
        }
    }

    @Override
    public void onViewResult(String id) {
        Intent intent = new Intent(this, CalculationDetailActivity.class);
        intent.putExtra(CalculationDetailActivity.CALCULATION_EXTRA, id);
        startActivity(intent);
    }

    /**
     * A CGPA is worked out over every saved GPA result.
     */
    @Override
    public void newCGPACalc() {
        // Only GPA results feed a CGPA. For example, saved results [GPA "Term 1", CGPA "Year", GPA
        // "Term 2"] give [Term 1, Term 2].
        List<GPACalculation> gpaCalculations = new ArrayList<>();
        for (Calculation calculation : TertRepository.getResults()) {
            if (calculation instanceof GPACalculation) {
                gpaCalculations.add((GPACalculation) calculation);
            }
        }

        // The title is left empty and is given on the save screen; this opens that screen rather
        // than a fragment.
        onCalculate(new CGPACalculation("", gpaCalculations));
    }

    @Override
    public void newGPACalc() {
        show(new GPACalculationFragment(), R.id.nav_gpa);
    }

    @Override
    public void newQCGPACalc() {
        show(new QCGPACalculationFragment(), R.id.nav_quick_cgpa);
    }

    /**
     * Shows the finished calculation on its own screen, where the user titles and saves it.
     */
    @Override
    public void onCalculate(Calculation calculation) {
        Intent intent = new Intent(this, SaveResultActivity.class);
        intent.putExtra(SaveResultActivity.CALCULATION_EXTRA, calculation);
        startActivityForResult(intent, SAVE_RESULT_REQUEST);
    }

    @Override
    public void setUpGS() {
        show(new GradeSystemFragment(), R.id.nav_grading_system);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches read the reply intent, so a reply without data is ignored, even one with
        // RESULT_OK.
        if (data == null) {
            return;
        }

        // A save that did not return RESULT_OK leaves the current screen as it is.
        if (requestCode == SAVE_RESULT_REQUEST && resultCode == RESULT_OK) {
            // The saved calculation's type ordinal is the results tab it is listed under.
            showResults(data.getIntExtra(CalculationType.class.getSimpleName(), ResultFragment.GPA_TAB));
        } else if (requestCode == FEEDBACK_REQUEST) {
            // No snackbar appears when the feedback screen sent no message.
            String message = data.getStringExtra(FEEDBACK_DATA_EXTRA);
            if (message != null) {
                Snackbar.make(findViewById(R.id.fragment_container), message, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }
}
