/*
 * Shows a calculation passed in through the intent and lets the user save it under a title. The
 * save button starts disabled, and the title validator enables or disables it as the text changes.
 * Both the button and the keyboard's send action call save, which validates the title again,
 * stores the calculation locally and posts it to the cloud only when the app reports a connection.
 * After a successful save, finishUp returns RESULT_OK with the calculation type's ordinal and
 * closes the activity.
 */
package com.aldaza.tert.components.dashboard.calculate;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.aldaza.tert.R;
import com.aldaza.tert.TextUtils;
import com.aldaza.tert.components.commons.BaseActivity;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.CalculationType;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.utils.validator.EmptyFieldValidation;
import com.aldaza.tert.utils.validator.FieldValidator;
import com.aldaza.tert.utils.validator.Validation;

public class SaveResultActivity extends BaseActivity {

    /**
     * Key for the Parcelable Calculation. onCreate throws if the extra is missing.
     */
    public final static String CALCULATION_EXTRA = "calculation";
    public final static int GPA_TYPE = 0;
    public final static int CGPA_TYPE = 1;
    public final static int QCGPA_TYPE = 2;

    private TextView gpTV;
    private TextView unitTv;
    private TextView calcType;
    private TextView gradesTakenTV;
    private TextView gradesPassedTV;

    private EditText titleEt;

    private Calculation calculation;

    private Button saveBtn;

    private FieldValidator titleFieldValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculation_result);
        setUpToolbar();
        gpTV = findViewById(R.id.gp_tv);
        unitTv = findViewById(R.id.units_tv);
        calcType = findViewById(R.id.calc_type);
        gradesTakenTV = findViewById(R.id.grades_taken_tv);
        gradesPassedTV = findViewById(R.id.grades_passed_tv);
        saveBtn = findViewById(R.id.save_btn);
        // Stays disabled until the title validator first succeeds.
        saveBtn.setEnabled(false);
        titleEt = findViewById(R.id.calc_title_et);
        titleEt.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Send is consumed whether or not the save succeeds. Other actions return false and
            // fall through.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (save(calculation)) {
                    finishUp();
                }
                return true;
            }
            return false;
        });

        Validation emptyValidation = new EmptyFieldValidation("This field cannot be empty");
        // On failure, the validator re-enables text-change validation on itself and disables the
        // save button.
        titleFieldValidator = new FieldValidator(titleEt,
                (text, rule, validator) -> saveBtn.setEnabled(true),
                (text, rule, validator) -> {
                    validator.enableTextChangeValidation();
                    saveBtn.setEnabled(false);
                }
        );
        titleFieldValidator.enableTextChangeValidation();
        titleFieldValidator.setValidations(emptyValidation);

        Intent intent = getIntent();
        if (!intent.hasExtra(CALCULATION_EXTRA)) {
            throw new RuntimeException("Calculation extra expected");
        }
        // Read after the listeners are set up. They use the field, so they see this value when
        // they fire.
        calculation = intent.getParcelableExtra(CALCULATION_EXTRA);

        // Rounded to two decimals, so 3.456 shows as "3.46".
        gpTV.setText(String.format("%.2f", calculation.getGpa()));
        unitTv.setText(String.valueOf(calculation.getTotalUnits()));
        gradesPassedTV.setText(String.valueOf(TextUtils.formatIfInt(calculation.getTotalGradesPassed())));
        gradesTakenTV.setText(String.valueOf(TextUtils.formatIfInt(calculation.getTotalGradesTaken())));

        saveBtn.setOnClickListener(view -> {
            if (save(calculation)) {
                finishUp();
            }
        });

        // Only GPACalculation gets the GPA label. Every other Calculation type shows the CGPA
        // label.
        if (calculation instanceof GPACalculation) {
            calcType.setText(getString(R.string.gpa_calculation_type));
        } else {
            calcType.setText(getString(R.string.cgpa_calculation_type));
        }

    }

    private void finishUp() {
        Intent data = new Intent();
        // CGPACalculation is checked before GPACalculation, and any other type is reported as
        // QCGPA.
        if (calculation instanceof CGPACalculation) {
            // The key is the simple class name of CalculationType and the value is the enum
            // ordinal as an int.
            data.putExtra(CalculationType.class.getSimpleName(), CalculationType.CGPA.ordinal());
        } else if (calculation instanceof GPACalculation) {
            data.putExtra(CalculationType.class.getSimpleName(), CalculationType.GPA.ordinal());
        } else {
            data.putExtra(CalculationType.class.getSimpleName(), CalculationType.QCGPA.ordinal());
        }
        setResult(RESULT_OK, data);
        finish();
    }


    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        View shadowView = findViewById(R.id.shadow);
        // The separate shadow view is only shown below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowView.setVisibility(View.VISIBLE);
        }
        setSupportActionBar(toolbar);
    }

    private boolean save(Calculation calculation) {
        // An invalid title stops the save before anything is stored.
        if (!titleFieldValidator.validate()) {
            return false;
        }
        calculation.setTitle(titleEt.getText().toString());
        TertRepository.saveCalculation(calculation);
        // The cloud post happens only after the local save and only when the app reports a
        // connection.
        if (((TertApp) getApplication()).hasConnection()) {
            CloudApp.postNewResult(calculation);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                // CLEAR_TOP clears the activities above an existing parent instance so the user
                // returns to it.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
