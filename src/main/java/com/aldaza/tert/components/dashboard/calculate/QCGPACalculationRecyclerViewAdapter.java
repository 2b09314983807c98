/*
 * Shows one editable row per QuickCalculation, followed by a single footer row that holds the add
 * and calculate buttons. The list validationTracker runs parallel to the list of calculations and
 * holds one flag per row. Each row's two field validators write the parsed values into that row's
 * calculation and update its flag as the text changes. The calculate button hands the list to the
 * listener only when every flag is true. requestFocus marks the row whose GPA field takes focus
 * when it is next bound, and each newly added row claims it.
 */
package com.aldaza.tert.components.dashboard.calculate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.TextUtils;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.models.QuickCalculation;
import com.aldaza.tert.utils.validator.EmptyFieldValidation;
import com.aldaza.tert.utils.validator.FieldValidator;
import com.aldaza.tert.utils.validator.FloatPointFieldValidation;
import com.aldaza.tert.utils.validator.IntegerFieldValidation;
import com.aldaza.tert.utils.validator.Validation;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link QCGPACalculationRecyclerViewAdapter} that displays {@link QuickCalculation} items and makes calls to the
 * specified {@link QCGPACalculationFragment.OnQCGPAAdapterInteractionListener}.
 */
public class QCGPACalculationRecyclerViewAdapter
        extends RecyclerView.Adapter<QCGPACalculationRecyclerViewAdapter.ViewHolder> {

    /**
     * The footer is the one position equal to calculations.size(). Every position before it is a
     * content row.
     */
    private static final int FOOTER_ITEM_TYPE = 0;
    private static final int CONTENT_ITEM_TYPE = 1;

    private final GradeSystem gradingSystem;
    private final List<QuickCalculation> calculations = new ArrayList<>();
    private final QCGPACalculationFragment.OnQCGPAAdapterInteractionListener listener;
    private final Context context;
    /**
     * Indexes match calculations one to one. New rows start as false, so calculate is refused
     * until both fields of that row have passed.
     */
    private final List<Boolean> validationTracker;
    private Button addBtn;
    private Button calcBtn;
    private int requestFocus;
    /**
     * Created on the first onCreateViewHolder call and reused for every footer request. Its
     * constructor is what assigns addBtn and calcBtn.
     */
    private FooterViewHolder footerViewHolder;

    public QCGPACalculationRecyclerViewAdapter(QCGPACalculationFragment.OnQCGPAAdapterInteractionListener listener,
                                        Context context) {
        this.listener = listener;
        this.context = context;
        validationTracker = new ArrayList<>();
        gradingSystem = Settings.getGradingSystem();
        // Starts with one blank row, so the first getItemCount is 2 (one content row plus the
        // footer).
        addCalculation(new QuickCalculation(gradingSystem));
    }

    private void setFocus(int position) {
        this.requestFocus = position;
    }


    @Override
    public int getItemViewType(int position) {
        // With 3 calculations, positions 0 to 2 are content rows and position 3 is the footer.
        return (position == calculations.size()) ? FOOTER_ITEM_TYPE : CONTENT_ITEM_TYPE;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The footer is inflated on the first call whatever viewType is asked for. This means
        // calcBtn and addBtn exist as soon as any row has been created.
        if (footerViewHolder == null) {
            footerViewHolder = new FooterViewHolder(layoutInflater.inflate(R.layout.gpacalculation_footer, parent, false));
        }
        if (viewType == FOOTER_ITEM_TYPE) {
            return footerViewHolder;
        }
        return new ContentViewHolder(layoutInflater.inflate(R.layout.fragment_qcgpacalculation_item, parent, false));
    }

    /**
     * The item and its flag are appended together, so both lists keep the same size before the
     * RecyclerView is told about the insert.
     */
    public void addCalculation(QuickCalculation calculation) {
        calculations.add(calculation);
        validationTracker.add(false);
        notifyItemInserted(calculations.size() - 1);
        setFocus(calculations.size() - 1);
    }

    /**
     * Returns false on the first unset flag. An empty tracker returns true.
     */
    public boolean isValid() {
        for (boolean b : validationTracker) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the live list rather than a copy, so the listener and the rows all see the same
     * objects.
     */
    public List<QuickCalculation> getCalculations() {
        return calculations;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so the count is never below 1.
        return calculations.size() + 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }

        /**
         * Empty by default. The footer has nothing per position, so it relies on this no-op.
         */
        void bind(int position) {
        }
    }

    public class FooterViewHolder extends ViewHolder {
        public final View mView;

        FooterViewHolder(View view) {
            super(view);
            mView = view;
            addBtn = mView.findViewById(R.id.add_course_btn);
            calcBtn = mView.findViewById(R.id.calc_btn);
            addBtn.setOnClickListener(v -> {
                // Before the add, the footer's position equals the row count, so with 2 rows the
                // new title is "Semester 3".
                QuickCalculation calculation = new QuickCalculation(String.format("Semester %s", getAdapterPosition() + 1), 0, 1, gradingSystem);
                addCalculation(calculation);
                // Re-enabled here because removing the last row disables it.
                calcBtn.setEnabled(true);
                listener.scrollToEnd(calculations.size() - 1);
            });
            calcBtn.setOnClickListener(v -> {
                if (!isValid()) {
                    Snackbar.make(mView, R.string.missing_field_error_message, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                listener.calculate(calculations);
            });
            // Only applies if the list is empty when the footer is first built. The constructor
            // adds a row before that can happen.
            if (calculations.size() < 1) {
                calcBtn.setEnabled(false);
            }
        }
    }

    public class ContentViewHolder extends ViewHolder {
        public final View mView;
        private final EditText mUnitsEt;
        private final EditText mGPAEt;
        private final TextView mGPAHint;
        public QuickCalculation mItem;
        private Button mDeleteView;
        private FieldValidator unitValidator;
        private FieldValidator gpaFieldValidator;

        ContentViewHolder(View view) {
            super(view);
            mView = view;
            mUnitsEt = view.findViewById(R.id.units_et);
            mGPAEt = view.findViewById(R.id.grade_et);
            mDeleteView = view.findViewById(R.id.remove_calc);
            mGPAHint = view.findViewById(R.id.course_grade_hint);
        }

        @NonNull
        private String formatOrEmptyIfZero(float value) {
            // A value of 0 is shown as an empty field, so the layout's hint shows instead of "0".
            return value == 0 ? "" : TextUtils.formatIfInt(value).toString();
        }

        @Override
        void bind(final int position) {
            // Reads the holder's current adapter position rather than the position argument.
            QuickCalculation calculation = getCalculations().get(getAdapterPosition());
            this.mItem = calculation;
            mUnitsEt.setText(formatOrEmptyIfZero(calculation.getTotalUnits()));
            mGPAEt.setText(formatOrEmptyIfZero(calculation.getGpa()));
            mDeleteView.setOnClickListener(view -> {
                int removePosition = getAdapterPosition();
                // getAdapterPosition can be -1 (no position) while a removal is pending, so
                // out-of-range positions are ignored.
                if (removePosition >= 0 && removePosition < calculations.size()) {
                    // Removing index 1 of 4 rows leaves 3 rows. The range update then rebinds new
                    // indices 1 and 2. remove(int) on the Boolean list removes by index, not by
                    // value.
                    calculations.remove(removePosition);
                    validationTracker.remove(removePosition);
                    notifyItemRemoved(removePosition);
                    // Rows below are rebound, so their hints and bound positions follow the shift.
                    notifyItemRangeChanged(removePosition, calculations.size() - removePosition);
                    // With no rows left, calculate is disabled until add is pressed again.
                    if (calculations.size() < 1) {
                        calcBtn.setEnabled(false);
                    }
                }
                // Compares against the position captured at bind time, kept current by the rebind
                // after each removal.
                if (requestFocus == position) {
                    // Moves the focus target up one row to follow the deleted row.
                    setFocus(requestFocus - 1);
                }
            });
            // The hint shows the 1-based row number.
            mGPAHint.setText(context.getString(R.string.qcgpa_calc_cgpa_hint, (getAdapterPosition() + 1)));
            if (requestFocus == position) {
                // post defers the focus request until the view has been attached and laid out.
                mGPAEt.post(mGPAEt::requestFocus);
            }
            Validation emptyFieldValidation = new EmptyFieldValidation("This field cannot be empty");
            Validation integerValidation = new IntegerFieldValidation("This field can only contain digits");
            Validation floatPointValidation = new FloatPointFieldValidation("This field can only contain decimal numbers");
            // Recycled holders keep the validators from their previous bind, so those are unbound
            // before this bind creates a new pair for these fields.
            if (unitValidator != null) {
                unitValidator.unbind();
            }
            if (gpaFieldValidator != null) {
                gpaFieldValidator.unbind();
            }
            // The first lambda stores the parsed units, recomputes that row's stats and sets the
            // row flag from whether the GPA field's current text passes. The second lambda clears
            // the flag.
            unitValidator = new FieldValidator(mUnitsEt,
                    (text, rule, validator) -> {
                        QuickCalculation target = getCalculations().get(getAdapterPosition());
                        target.setUnits(Integer.parseInt(text));
                        target.computeStats();
                        // The row's one flag stands for both fields, so the GPA field counts too.
                        validationTracker.set(getAdapterPosition(),
                                floatPointValidation.isValid(mGPAEt.getText().toString()));
                    },
                    (text, rule, validator) -> {
                        validationTracker.set(getAdapterPosition(), false);
                    });
            // Units must be non-empty and digits only.
            unitValidator.setValidations(emptyFieldValidation, integerValidation);
            unitValidator.enableTextChangeValidation();

            // Mirrors the units validator: it stores the GPA and sets the flag from whether the
            // units text is a valid integer.
            gpaFieldValidator = new FieldValidator(mGPAEt,
                    (text, rule, validator) -> {
                        QuickCalculation target = getCalculations().get(getAdapterPosition());
                        target.setGpa(Float.parseFloat(text));
                        target.computeStats();
                        validationTracker.set(getAdapterPosition(),
                                integerValidation.isValid(mUnitsEt.getText().toString()));
                    },
                    (text, rule, validator) -> {
                        validationTracker.set(getAdapterPosition(), false);
                    });
            // GPA must be non-empty and a decimal number.
            gpaFieldValidator.setValidations(emptyFieldValidation, floatPointValidation);
            gpaFieldValidator.enableTextChangeValidation();
        }
    }

}
