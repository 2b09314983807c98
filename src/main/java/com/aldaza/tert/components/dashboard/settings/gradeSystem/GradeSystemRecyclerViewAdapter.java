/*
 * Lists grade settings as editable grade and score rows, followed by one footer row with Add and
 * Save buttons. Three lists are kept in step by row index: mValues holds the settings, grades
 * holds each row's grade text for the uniqueness check, and validationTracker holds two flags per
 * row. The flag at index 2i is the grade's validity and the one at 2i+1 is the score's. Validators
 * attached during binding write edits into the setting, update these flags and enable Save. Save
 * passes the settings to the listener only when every flag is true, and otherwise shows a message.
 */
package com.aldaza.tert.components.dashboard.settings.gradeSystem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.tert.R;
import com.aldaza.tert.TextUtils;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.utils.validator.EmptyFieldValidation;
import com.aldaza.tert.utils.validator.FieldValidator;
import com.aldaza.tert.utils.validator.FloatPointFieldValidation;
import com.aldaza.tert.utils.validator.Validation;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link GradeSetting}
 */
public class GradeSystemRecyclerViewAdapter
        extends RecyclerView.Adapter<GradeSystemRecyclerViewAdapter.ViewHolder> {

    /**
     * The footer is the only item of this type and always sits at position mValues.size().
     */
    private static final int FOOTER_ITEM_TYPE = 0;
    private static final int CONTENT_ITEM_TYPE = 1;
    private final GradeSystemFragment.OnAdapterListener adapterListener;
    private List<GradeSetting> mValues;
    private Context context;
    /**
     * Parallel to mValues. Failed grade edits are stored here too, so uniqueness is checked
     * against what is actually typed.
     */
    private List<String> grades;
    /**
     * Two entries per row. For example, row 2's grade flag is at index 4 and its score flag is at
     * index 5.
     */
    private List<Boolean> validationTracker;
    private FooterViewHolder footerViewHolder;
    /**
     * Set to a newly added row's index and cleared back to NO_POSITION once that row is bound and
     * its grade field is focused.
     */
    private int requestFocus;

    public GradeSystemRecyclerViewAdapter(Context context,
                                          List<GradeSetting> gradeSettings,
                                          GradeSystemFragment.OnAdapterListener adapterListener) {
        this.context = context;
        this.adapterListener = adapterListener;
        updateGradeSettings(gradeSettings);
        // Reset after updateGradeSettings because its empty-list placeholder sets requestFocus, so
        // the initial blank row is not focused.
        requestFocus = RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mValues.size()) return FOOTER_ITEM_TYPE;
        return CONTENT_ITEM_TYPE;
    }

    public void updateGradeSettings(List<GradeSetting> gradeSettings) {
        validationTracker = new ArrayList<>();
        grades = new ArrayList<>();
        // The list is copied, so adding or removing rows does not change the caller's list, but
        // the GradeSetting objects themselves are shared.
        mValues = new ArrayList<>(gradeSettings);
        // An empty system still gets one blank, invalid row, so the list never has zero rows.
        if (mValues.isEmpty()) {
            addGradeSetting(new GradeSetting("", -1.0F));
        }

        for (GradeSetting gradeSetting : gradeSettings) {
            validationTracker.add(Boolean.TRUE);
            validationTracker.add(Boolean.TRUE);
            grades.add(gradeSetting.grade);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // The footer is inflated on the first call whatever the view type, so enableSave has a
        // button to work on as soon as any row exists. Footer requests always get this same cached
        // holder.
        if (footerViewHolder == null) {
            footerViewHolder = new FooterViewHolder(
                    layoutInflater.inflate(
                            R.layout.gradingsystem_footer,
                            parent,
                            false)
            );
        }

        if (viewType == FOOTER_ITEM_TYPE) return footerViewHolder;

        return new ContentViewHolder(layoutInflater.inflate(R.layout.fragment_grade_item,
                parent,
                false));
    }

    /**
     * A new row starts with an invalid grade and score (both empty), so saving is blocked until
     * both are typed.
     */
    public void addGradeSetting(GradeSetting gradeSetting) {
        mValues.add(gradeSetting);
        grades.add("");
        this.validationTracker.add(Boolean.FALSE);
        this.validationTracker.add(Boolean.FALSE);
        notifyItemInserted(mValues.size() - 1);
        // onBindViewHolder focuses this row's grade field when this position is bound.
        requestFocus = mValues.size() - 1;
        // Save becomes clickable even though the new row is still invalid, and pressing it then
        // shows the missing-field message.
        enableSave();
    }

    public boolean isValid() {
        // Returns true only if every grade and score flag is set.
        for (Boolean b : this.validationTracker) {
            if (!b) return false;
        }
        return true;
    }

    public List<GradeSetting> getSettings() {
        // Returns the adapter's own list, whose settings hold the values typed into the rows.
        return this.mValues;
    }

    @Override
    public void onBindViewHolder(@NonNull GradeSystemRecyclerViewAdapter.ViewHolder holder, int position) {
        if (!(holder instanceof ContentViewHolder)) {
            return;
        }

        final ContentViewHolder cHolder = (ContentViewHolder) holder;
        GradeSetting gradeSetting = mValues.get(position);
        cHolder.mItem = gradeSetting;
        cHolder.mGradeEt.setText(gradeSetting.grade);

        // A score of -1 marks an unset score and is shown as empty
        String score = String.valueOf(TextUtils.formatIfInt(gradeSetting.score));
        score = score.equals("-1") ? "" : score;
        cHolder.mScoreEt.setText(score);

        cHolder.mDeleteBtn.setOnClickListener((view) -> {
            // The last remaining row cannot be deleted, so the three lists never become empty.
            if (this.grades.size() <= 1) return;
            this.grades.remove(cHolder.getAdapterPosition());
            this.mValues.remove(cHolder.getAdapterPosition());
            // The first removal takes the grade flag at 2p, which shifts the score flag from 2p+1
            // down to 2p, so this second removal at the same index takes it. For row 1 of 3, flags
            // 2 and 3 go and four flags remain.
            this.validationTracker.remove((cHolder.getAdapterPosition() * 2));
            this.validationTracker.remove((cHolder.getAdapterPosition() * 2));
            notifyItemRemoved(cHolder.getAdapterPosition());
            enableSave();
        });

        // The focus request is posted so it runs after the row is laid out, and it happens only
        // once per added row.
        if (requestFocus == position) {
            cHolder.mGradeEt.post(cHolder.mGradeEt::requestFocus);
            requestFocus = RecyclerView.NO_POSITION;
        }

        Validation emptyValidator = new EmptyFieldValidation("This field cannot be empty.");
        Validation doubleValidator = new FloatPointFieldValidation("This can only contain numbers.");
        // Reports a duplicate when another row's grade text equals this one, using the row's
        // current adapter position to skip its own entry.
        Validation gradeValidator = new Validation() {
            @Override
            public boolean isValid(String text) {
                return isUnique(grades, text, cHolder.getAdapterPosition());
            }

            @Override
            public String getError() {
                return "Grade already exists.";
            }

            @Override
            public void setError(String error) {

            }
        };

        FieldValidator scoreValidation = new FieldValidator(
                cHolder.mScoreEt,
                (text, rule, validator) -> {
                    // Stores the parsed score directly in the bound setting and marks the score
                    // flag at 2p+1 valid.
                    cHolder.mItem.setScore(Float.parseFloat(text));
                    validationTracker.set((cHolder.getAdapterPosition() * 2) + 1, true);
                    enableSave();
                },
                (text, rule, validator) -> {
                    validationTracker.set((cHolder.getAdapterPosition() * 2) + 1, false);
                    enableSave();
                }
        );

        scoreValidation.setValidations(emptyValidator, doubleValidator);
        scoreValidation.enableTextChangeValidation();

        FieldValidator gradeValidation = new FieldValidator(
                cHolder.mGradeEt,
                /* Success Callback */
                (text, rule, validator) -> {
                    int pos = cHolder.getAdapterPosition();
                    cHolder.mItem.setGrade(text);
                    validationTracker.set(pos * 2, true);
                    // Records the accepted grade so later uniqueness checks in other rows see it.
                    grades.set(pos, text);
                    enableSave();
                },
                /* Failure Callback */
                (text, rule, validator) -> {
                    validationTracker.set(cHolder.getAdapterPosition() * 2, false);
                    enableSave();
                    // A rejected grade is still recorded. For example, with grades ["A","B"],
                    // typing "A" in row 1 marks flag 2 invalid and sets grades to ["A","A"], so
                    // row 0 is also seen as a duplicate if it is re-validated.
                    grades.set(cHolder.getAdapterPosition(), text);
                }
        );

        gradeValidation.setValidations(emptyValidator, gradeValidator);
        gradeValidation.enableTextChangeValidation();
    }

    /**
     * Returns true when no other index holds the same grade.
     */
    private boolean isUnique(List<String> grades, String grade, int index) {
        // Example: with grades ["A","B","A"] and index 2, "A" matches at i=0 and the method
        // returns false, while "C" returns true.
        for (int i = 0; i < grades.size(); i++) {
            if (index != i && grades.get(i).equals(grade)) return false;
        }
        return true;
    }

    private void enableSave() {
        // The footer does not exist yet while the initial settings are loaded
        if (this.footerViewHolder == null) return;
        // This only ever enables the button. Validity is checked when Save is clicked instead.
        this.footerViewHolder.saveBtn.setEnabled(true);
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer after the last grade row.
        return mValues.size() + 1;
    }

    /**
     * A shared base type, so the adapter can return either the content holder or the footer
     * holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Content View Holder Definition
     */
    public class ContentViewHolder extends ViewHolder {
        final View mView;
        final EditText mGradeEt;
        final EditText mScoreEt;
        final Button mDeleteBtn;

        /**
         * The setting currently bound to this row; the validators write edits straight into it.
         */
        GradeSetting mItem;

        ContentViewHolder(View view) {
            super(view);
            mView = view;
            mGradeEt = mView.findViewById(R.id.grade_et);
            mScoreEt = mView.findViewById(R.id.score_et);
            mDeleteBtn = mView.findViewById(R.id.remove_setting);
        }
    }

    /**
     * Footer View Holder View
     */
    public class FooterViewHolder extends ViewHolder {
        public final View mView;
        private final Button addBtn;
        private final Button saveBtn;

        FooterViewHolder(View view) {
            super(view);
            mView = view;
            addBtn = mView.findViewById(R.id.add_new_btn);
            saveBtn = mView.findViewById(R.id.save_btn);

            addBtn.setOnClickListener(v -> {
                // Appends a blank row whose score of -1 shows as empty, then asks the fragment to
                // scroll to that last grade row.
                addGradeSetting(new GradeSetting("", -1.0F));
                adapterListener.scrollToEnd(mValues.size() - 1);
            });

            saveBtn.setOnClickListener(v -> {
                // An invalid list only shows a message, and a valid one hands the adapter's
                // current settings to the fragment to persist.
                if (!isValid()) {
                    adapterListener.show(context.getString(R.string.missing_field_error_message));
                } else {
                    adapterListener.save(getSettings());
                }
            });

            // Save starts disabled and is first enabled by an edit, an added row or a deletion.
            saveBtn.setEnabled(false);
        }
    }
}
