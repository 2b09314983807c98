/*
 * Shows a list of courses as RecyclerView rows, followed by one footer row holding the add and
 * calculate buttons. At most one row, the one at requestFocus, is inflated as an editable form;
 * the rest show a compact summary. setFocus changes which row is expanded by notifying both the
 * old and the new position, so their view types are recomputed. The editable holder writes title,
 * unit and grade changes straight into the shared Course objects. The footer's calculate button
 * fills in empty titles and hands that same list to the listener.
 */
package com.aldaza.tert.components.dashboard.calculate;

import android.content.Context;
import android.text.Editable;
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
import com.aldaza.tert.components.commons.SimpleTextWatcher;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.utils.validator.FieldValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a list of {@link Course}.
 */
public class GPACalculationRecyclerViewAdapter
        extends RecyclerView.Adapter<GPACalculationRecyclerViewAdapter.ViewHolder> {

    /**
     * View type ids returned by getItemViewType; the footer always sits at index courses.size(),
     * after the last course.
     */
    private static final int FOOTER_ITEM_TYPE = 0;
    private static final int CONTENT_ITEM_TYPE = 1;
    private static final int COMPACTED_ITEM_TYPE = 2;
    /**
     * Copied from the constructor argument, so adding or removing rows leaves the caller's list
     * unchanged; getCourses and calculate expose this copy.
     */
    private final List<Course> courses;
    private final GPACalculationFragment.OnAdapterInteractionListener listener;
    private final GradeSystem gradingSystem;
    /**
     * isValid passes only if every entry is true, so an empty tracker counts as valid.
     */
    private final List<Boolean> validationTracker;
    /**
     * Set by FooterViewHolder's constructor, so they stay null until the footer holder has been
     * created.
     */
    private Button addBtn;
    private Button calcBtn;
    /**
     * Index of the single course row shown as the editable form; any other index is rendered
     * compacted.
     */
    private int requestFocus;
    private final Context context;
    /**
     * Created once, on the first onCreateViewHolder call of any view type, and returned for every
     * footer request.
     */
    private FooterViewHolder footerViewHolder;

    /**
     * Starts with a copy of the given courses plus one new Course, which becomes the focused row;
     * for example, two courses give rows 0 and 1, the new focused row 2, and the footer at 3.
     */
    public GPACalculationRecyclerViewAdapter(List<Course> courses,
                                             GPACalculationFragment.OnAdapterInteractionListener listener, Context context) {
        this.courses = new ArrayList<>(courses);
        this.listener = listener;
        this.context = context;
        this.validationTracker = new ArrayList<>();
        this.gradingSystem = Settings.getGradingSystem();
        addCourse(new Course());
    }

    /**
     * Notifying the old index before the change and the new one after it makes both rows rebind
     * with their new view type, collapsing the previous form and expanding the chosen row.
     */
    private void setFocus(int position) {
        notifyItemChanged(requestFocus);
        requestFocus = position;
        notifyItemChanged(requestFocus);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first, so the footer is never expanded, even when requestFocus
        // equals courses.size().
        if (position == courses.size()) {
            return FOOTER_ITEM_TYPE;
        } else if (position == requestFocus) {
            return CONTENT_ITEM_TYPE;
        } else {
            return COMPACTED_ITEM_TYPE;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The footer holder is built whatever the viewType, so addBtn and calcBtn exist once any
        // row has been created.
        if (footerViewHolder == null) {
            view = inflater.inflate(R.layout.gpacalculation_footer, parent, false);
            footerViewHolder = new FooterViewHolder(view);
        }
        if (viewType == FOOTER_ITEM_TYPE) {
            return footerViewHolder;
        } else if (viewType == COMPACTED_ITEM_TYPE) {
            view = inflater.inflate(R.layout.fragment_result_course_item, parent, false);
            return new CompactedViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.fragment_gpacalculation_item, parent, false);
            return new ContentViewHolder(view);
        }
    }

    /**
     * The new course is appended and immediately focused, so the previously focused row collapses.
     */
    public void addCourse(Course course) {
        courses.add(course);
        notifyItemInserted(courses.size() - 1);
        setFocus(courses.size() - 1);
    }

    public boolean isValid() {
        for (boolean s : validationTracker) {
            if (!s) return false;
        }
        return true;
    }

    public List<Course> getCourses() {
        return courses;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so the count is never zero, even with no courses.
        return courses.size() + 1;
    }

    public class FooterViewHolder extends ViewHolder {

        public final View mView;

        FooterViewHolder(View view) {
            super(view);
            mView = view;
            addBtn = mView.findViewById(R.id.add_course_btn);
            calcBtn = mView.findViewById(R.id.calc_btn);

            addBtn.setOnClickListener(v -> {
                // A new course starts with an empty title, 1 unit and the first grade of the
                // grading system, matching index 0 of both spinners in ContentViewHolder.
                Course newCourse = new Course();
                newCourse.setTitle("");
                newCourse.setUnit(1);
                newCourse.setGrade(gradingSystem.getGradeSettings().get(0).grade);
                addCourse(newCourse);
                calcBtn.setEnabled(true);
                listener.scrollToEnd(courses.size() - 1);
            });

            calcBtn.setOnClickListener(v -> {
                if (!isValid()) {
                    Snackbar.make(FooterViewHolder.this.mView, R.string.missing_field_error_message,
                            Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // Null or blank titles get a 1-based default before calculating, so an untitled
                // third course becomes "Course 3"; these titles are written into the shared Course
                // objects.
                for (int i = 0; i < courses.size(); i++) {
                    Course course = courses.get(i);
                    if (course.getTitle() == null || course.getTitle().isEmpty()) {
                        course.setTitle(String.format("Course %d", i + 1));
                    }
                }
                // The adapter's own list is passed, not a copy.
                listener.calculate(courses);
            });

            // Keeps calculation disabled when the list is empty at the moment the footer is built.
            if (courses.size() < 1) calcBtn.setEnabled(false);
        }
    }

    public class CompactedViewHolder extends ViewHolder {

        public final View mView;
        public final TextView mTitleTv;
        public final TextView mUnitTv;
        public final TextView mGradeTv;
        public Course mItem;

        CompactedViewHolder(View view) {
            super(view);
            mView = view;
            mTitleTv = mView.findViewById(R.id.course_title);
            mUnitTv = mView.findViewById(R.id.course_unit);
            mGradeTv = mView.findViewById(R.id.course_grade);
        }

        @Override
        public void bind(int position) {
            // Reads the course at the holder's current adapter position rather than the bind
            // argument.
            Course course = getCourses().get(getAdapterPosition());
            mItem = course;

            // Tapping a summary row focuses it, which turns it into the editable form when it
            // rebinds.
            mView.setOnClickListener(view -> {
                setFocus(getAdapterPosition());
            });

            String title = course.getTitle();
            // Null or empty titles show a placeholder string instead.
            title = title == null || title.isEmpty() ? context.getString(R.string.no_calculation_title_placeholder) : title;
            mTitleTv.setText(title);
            mUnitTv.setText(String.format("%s units", course.getUnit()));
            mGradeTv.setText(String.format("%s", course.getGrade()));
        }
    }

    public class ContentViewHolder extends ViewHolder {

        public final View mView;
        public final EditText mTitleEt;
        public final Spinner mUnitSpinner;
        public Course mItem;
        private final Spinner mGradeSpinner;
        private final TextView mCountView;
        private final Button mDeleteView;
        private FieldValidator titleValidator;
        private SimpleTextWatcher titleWatcher;

        ContentViewHolder(View view) {
            super(view);
            mView = view;
            mTitleEt = mView.findViewById(R.id.title_et);
            mUnitSpinner = mView.findViewById(R.id.units_spinner_lyt).findViewById(R.id.spinner);
            mCountView = mView.findViewById(R.id.course_count_label);
            mDeleteView = mView.findViewById(R.id.remove_course);
            mGradeSpinner = mView.findViewById(R.id.grade_spinner_lyt).findViewById(R.id.spinner);

            // The options keep the order of the grade settings, so a spinner index equals the
            // index into getGradeSettings and is stored as the course's gradeId.
            List<GradeSetting> gradeSettings = gradingSystem.getGradeSettings();
            String[] gradeOptions = new String[gradeSettings.size()];
            int i = 0;
            for (GradeSetting gradeSetting : gradeSettings) {
                gradeOptions[i] = gradeSetting.getGrade();
                i++;
            }
            mGradeSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, gradeOptions));

            // Units run from 1 to 6, so the spinner index is the unit minus one.
            mUnitSpinner.setAdapter(new ArrayAdapter<Integer>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    new Integer[]{1, 2, 3, 4, 5, 6}));
        }

        @Override
        void bind(int position) {
            Course course = getCourses().get(getAdapterPosition());
            // mItem is updated before setText, so a watcher still attached from an earlier bind
            // writes the text into this same course.
            mItem = course;
            mTitleEt.setText(course.getTitle());
            // Unit 1 selects index 0 and unit 6 selects index 5, matching the 1–6 option array.
            mUnitSpinner.setSelection(course.getUnit() - 1);
            mGradeSpinner.setSelection(course.getGradeId());
            // The label numbers rows from one, so position 0 reads "Course 1".
            mCountView.setText(String.format("Course %d", position + 1));

            mDeleteView.setOnClickListener(view -> {
                int adapterPosition = getAdapterPosition();
                // The range check skips the removal when the holder is no longer bound (position
                // -1) or its index is out of range.
                if (adapterPosition >= 0 && adapterPosition < courses.size()) {
                    courses.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);
                    if (courses.size() < 1) calcBtn.setEnabled(false);
                }
                // Compares with the position captured at bind time; when the deleted row was the
                // focused one, focus moves to the row before it, so deleting focused row 2 expands
                // row 1.
                if (requestFocus == position) {
                    setFocus(requestFocus - 1);
                }
            });

            // Posting defers requestFocus until after the view has been laid out.
            if (requestFocus == position) {
                mTitleEt.post(mTitleEt::requestFocus);
            }

            if (titleValidator != null) {
                titleValidator.unbind();
            }

            // The watcher of the previous bind is replaced, so a recycled view keeps one; it writes
            // to the current mItem.
            mTitleEt.removeTextChangedListener(titleWatcher);
            titleWatcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    mItem.setTitle(editable.toString());
                }
            };
            mTitleEt.addTextChangedListener(titleWatcher);

            mGradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Looks the course up by its current adapter position, then stores both the
                    // grade text and its index, so bind can restore the selection through
                    // setSelection(getGradeId()).
                    Course course = getCourses().get(getAdapterPosition());
                    course.setGrade(gradingSystem.getGradeSettings().get(position).getGrade());
                    course.setGradeId(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            mUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    Course course = getCourses().get(getAdapterPosition());
                    // Spinner index 0 maps to 1 unit.
                    course.setUnit(position + 1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View view) {
            super(view);
        }

        /**
         * The default does nothing, so the footer, which does not override it, is left unchanged
         * on bind.
         */
        void bind(int position) {

        }
    }
}
