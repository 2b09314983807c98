/*
 * Shows an editable list of courses in a RecyclerView: a header at position 0, one row per course,
 * and a footer at the end with add and calculate buttons. Only the course whose index equals
 * requestFocus appears as a full editing row; the others appear compacted, and tapping one moves
 * focus there through setFocus, which redraws the old and new rows. validationTracker holds one
 * flag per course, set by the title validator. isValid needs every flag set before the footer
 * hands the courses to the listener.
 */
package com.aldaza.tert.components.dashboard.calculate;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.utils.validator.EmptyFieldValidation;
import com.aldaza.tert.utils.validator.FieldValidator;

import java.util.ArrayList;
import java.util.List;

public class GPACalculationRecyclerViewAdapter_temp extends RecyclerView.Adapter<GPACalculationRecyclerViewAdapter_temp.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int FOOTER_ITEM_TYPE = 0;
    private static final int CONTENT_ITEM_TYPE = 1;
    private static final int COMPACTED_ITEM_TYPE = 2;
    private static final int HEADER_ITEM_TYPE = 3;

    /**
     * The constructor copies the caller's list, so adds and removes here leave that list
     * unchanged.
     */
    private final List<Course> courses;
    /**
     * Index-aligned with courses: every add or remove on one must be matched on the other, or
     * flags will belong to the wrong course.
     */
    private final List<Boolean> validationTracker;
    private final GradeSystem gradingSystem;
    private final GPACalculationFragment.OnAdapterInteractionListener listener;
    private final Context context;
    /**
     * A course index, not an adapter position; it starts at 0 until addCourse moves it.
     */
    private int requestFocus;
    /**
     * The footer holder is kept so the delete handler can disable the calculate button.
     */
    private HeaderViewHolder headerViewHolder;
    private FooterViewHolder footerViewHolder;

    public GPACalculationRecyclerViewAdapter_temp(List<Course> courses, GPACalculationFragment.OnAdapterInteractionListener listener, Context context) {
        this.courses = new ArrayList<>(courses);
        this.listener = listener;
        this.context = context;
        this.validationTracker = new ArrayList<>();
        // One entry per given course, valid when it has a title.
        for (Course course : this.courses) {
            validationTracker.add(!TextUtils.isEmpty(course.getTitle()));
        }
        // Read once; the grade spinner options and the grade lookups in the listeners all use this
        // instance.
        this.gradingSystem = Settings.getGradingSystem();

        // The appended blank course gets focus and a false flag, so isValid fails until a title is
        // entered.
        addCourse(new Course());
    }

    /**
     * Adapter positions are course index + 1 because of the header. Moving focus from 0 to 2
     * redraws positions 1 and 3, so getItemViewType recomputes which row is expanded.
     */
    private void setFocus(int position) {
        notifyItemChanged(requestFocus + 1);
        requestFocus = position;
        notifyItemChanged(requestFocus + 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_ITEM_TYPE;
        }

        // With 3 courses the positions are header 0, courses 1 to 3, and footer 4.
        if (position == courses.size() + 1) {
            return FOOTER_ITEM_TYPE;
        }

        // position - 1 turns the adapter position into a course index to compare with
        // requestFocus.
        return (position - 1 != requestFocus)? COMPACTED_ITEM_TYPE: CONTENT_ITEM_TYPE;
    }

    @Override
    public @NonNull
    ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // A recreated header or footer holder replaces the stored reference.
        if(viewType == HEADER_ITEM_TYPE) {
            headerViewHolder = new HeaderViewHolder(inflater.inflate(R.layout.header, parent, false));
            return headerViewHolder;
        } else if (viewType == FOOTER_ITEM_TYPE) {
            footerViewHolder = new FooterViewHolder(inflater.inflate(R.layout.gpacalculation_footer, parent, false));
            return footerViewHolder;
        } else if (viewType == COMPACTED_ITEM_TYPE) {
             return new CompactedViewHolder(inflater.inflate(R.layout.fragment_result_course_item, parent, false));
        } else {
            return new ContentViewHolder(inflater.inflate(R.layout.fragment_gpacalculation_item, parent, false));
        }
    }

    /**
     * After the add, the new course has index size - 1 and adapter position size. With 2 courses,
     * the third lands at index 2, position 3, and then becomes the expanded row.
     */
    public void addCourse(Course course) {
        courses.add(course);
        validationTracker.add(false);
        notifyItemInserted(courses.size());
        setFocus(courses.size() - 1);
    }

    /**
     * Returns true when the tracker is empty, meaning there are no courses.
     */
    public boolean isValid() {
        for(boolean validity: validationTracker) {
            if (!validity) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the live list, which the holders read and change in place.
     */
    public List<Course> getCourses() {
        return courses;
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {
        // Converts the adapter position into a course index before binding.
        holder.bind(position - 1);
    }

    @Override
    public int getItemCount() {
        // Adds 2 for the header and footer rows.
        return courses.size() + 2;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        // The header occupies adapter position 0, so course indices are shifted by one.
        int getContentPosition() {
            return getAdapterPosition() - 1;
        }

        /**
         * Left empty for the header and footer, which fill their views once in their constructors.
         */
        void bind(int position) {}
    }

    public class ContentViewHolder extends ViewHolder {
        public final View mView;
        public final EditText mTitleEt;
        public final Spinner mUnitSpinner;
        private final Spinner mGradeSpinner;
        private final TextView mCountView;
        private final Button mDeleteView;
        public Course mItem;
        private FieldValidator titleValidator;

        ContentViewHolder(View view) {
            super(view);

            mView = view;
            mTitleEt = view.findViewById(R.id.title_et);
            mUnitSpinner = view.findViewById(R.id.units_spinner_lyt).findViewById(R.id.spinner);
            mCountView = view.findViewById(R.id.course_count_label);
            mDeleteView = view.findViewById(R.id.remove_course);
            mGradeSpinner = view.findViewById(R.id.grade_spinner_lyt).findViewById(R.id.spinner);

            // Grade options follow the order of the grade settings, so a spinner index equals the
            // index of a GradeSetting, which is what gradeId stores.
            List<GradeSetting> gradeSettings = gradingSystem.getGradeSettings();
            String[] grades = new String[gradeSettings.size()];
            int i = 0;
            for(GradeSetting gradeSetting: gradeSettings) {
                grades[i] = gradeSetting.getGrade();
                i++;
            }

            mGradeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, grades));
            // Unit choices are 1 to 6, so spinner index = unit - 1.
            mUnitSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new Integer[]{1,2,3,4,5,6}));
        }

        @Override
        void bind(final int position) {
            // Reads the course from the holder's current adapter position, not from the position
            // argument.
            mItem = getCourses().get(getContentPosition());
            mTitleEt.setText(mItem.getTitle());
            // Unit 3 selects spinner index 2.
            mUnitSpinner.setSelection(mItem.getUnit()-1);
            mGradeSpinner.setSelection(mItem.getGradeId());
            // The label is 1-based: index 0 shows "Course 1".
            mCountView.setText(String.format("Course %d", position + 1));

            // The index is read at click time because earlier removals may have shifted this
            // holder.
            mDeleteView.setOnClickListener(view -> {
                int i = getContentPosition();
                if (i >= 0 && i < courses.size()) {
                    courses.remove(i);
                    validationTracker.remove(i);
                    // The removed row's adapter position is its index + 1.
                    notifyItemRemoved(i + 1);
                    
                    if (courses.size() < 1) {
                        footerViewHolder.calcBtn.setEnabled(false);
                    }
                }

                // If the removed course was expanded, focus moves to the previous index. Removing
                // index 0 leaves -1, which matches no row, so every course shows compacted.
                if (requestFocus == i) {
                    setFocus(requestFocus - 1);
                }
            });

            // Focus is requested after layout through post so the expanded row's title field can
            // take it.
            if (requestFocus == position) {
                mTitleEt.post(mTitleEt::requestFocus);
            }

            EmptyFieldValidation titleFieldValidation = new EmptyFieldValidation("This field cannot be empty");

            // A recycled holder is bound again, so the validator from the previous bind is unbound
            // before a new one is attached to the same EditText.
            if (this.titleValidator != null) {
                this.titleValidator.unbind();
            }

            // The title is written to the course only when validation passes. The failure callback
            // marks the course invalid but keeps its old title.
            this.titleValidator = new FieldValidator(mTitleEt, (data, validation, fieldValidator)-> {
                    getCourses().get(getContentPosition()).setTitle(data);
                    validationTracker.set(getContentPosition(), true);
            }, (data, validation, fieldValidator) -> {
                validationTracker.set(getContentPosition(), false);
            });

            this.titleValidator.setValidations(titleFieldValidation);
            this.titleValidator.enableTextChangeValidation();

            mGradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Course course = getCourses().get(getContentPosition());
                    // Both the grade text and its index are stored. bind restores the spinner from
                    // the index.
                    course.setGrade(gradingSystem.getGradeSettings().get(position).getGrade());
                    course.setGradeId(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            mUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Course course = getCourses().get(getContentPosition());
                    // Spinner index 0 stores unit 1.
                    course.setUnit(position+1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    public class CompactedViewHolder extends ViewHolder {
        public final View mView;
        public final TextView mTitleTv;
        public final TextView mUnitTv;
        public final TextView mGradeTv;
        public Course mItem;

        CompactedViewHolder(final View view) {
            super(view);
            mView = view;
            mTitleTv = view.findViewById(R.id.course_title);
            mUnitTv = view.findViewById(R.id.course_unit);
            mGradeTv = view.findViewById(R.id.course_grade);
        }

        @Override
        public void bind(int position) {
            mItem = getCourses().get(getContentPosition());
            // Tapping a compacted row makes it the expanded row.
            mView.setOnClickListener(view -> setFocus(getContentPosition()));
            String title = mItem.getTitle();
            // A null or empty title shows a placeholder string instead.
            mTitleTv.setText(title == null || title.isEmpty() ? context.getString(R.string.no_calculation_title_placeholder): title); 
            mUnitTv.setText(String.format("%s units", mItem.getUnit()));
            mGradeTv.setText(String.format("%s", mItem.getGrade()));
        }
    }

    public class FooterViewHolder extends ViewHolder {
        public final View mView;
        private Button addBtn;
        private Button calcBtn;

        FooterViewHolder(View view) {
            super(view);

            mView = view;

            addBtn = mView.findViewById(R.id.add_course_btn);
            calcBtn = mView.findViewById(R.id.calc_btn);


            // The new course starts with an empty title, unit 1 and the first grade of the grading
            // system. addCourse gives it focus and a false flag.
            addBtn.setOnClickListener(v -> {
                Course course = new Course();
                course.setTitle("");
                course.setUnit(1);
                course.setGrade(gradingSystem.getGradeSettings().get(0).grade);
                addCourse(course);
                calcBtn.setEnabled(true);
                listener.scrollToEnd(courses.size() - 1);
            });

            // Shows a Snackbar and skips calculation while any course is flagged invalid.
            calcBtn.setOnClickListener(v -> {
                if (!isValid()) {
                    Snackbar.make(mView, R.string.missing_field_error_message, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                listener.calculate(courses);
             });

            // Checked only when the footer holder is created. Later adds and deletes toggle the
            // button in their own handlers.
            if (courses.size() < 1) {
                calcBtn.setEnabled(false);
            }
        }
    }

    public class HeaderViewHolder extends ViewHolder {

        public final View mView;
        private final TextView titleView;

        HeaderViewHolder(View view) {
            super(view);
            mView = view;
            titleView = view.findViewById(R.id.title_tv);
            // The header text is set once here, since ViewHolder.bind does nothing for the header.
            titleView.setText(context.getString(R.string.calc_gpa_hint));
        }
    }

}
