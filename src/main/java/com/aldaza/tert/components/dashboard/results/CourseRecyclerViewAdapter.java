/*
 * RecyclerView adapter that shows the courses of one GPA calculation, one row per Course with its
 * title, grade and units. It reads the list it was given directly and never changes it.
 */
package com.aldaza.tert.components.dashboard.results;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.tert.R;
import com.aldaza.tert.models.Course;

import java.util.List;

public class CourseRecyclerViewAdapter 
        extends RecyclerView.Adapter<CourseRecyclerViewAdapter.ViewHolder> {

    private final List<Course> mValues;
    private final Context context;

    /**
     * Package-private, so it is built only within this package, with a context used to format the
     * unit text.
     */
    CourseRecyclerViewAdapter(List<Course> items, Context context) {
        mValues = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_result_course_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTitleView.setText(holder.mItem.getTitle());
        holder.mCourseGrade.setText(holder.mItem.getGrade());
        // Units go through the gpa_courses_units_format string resource, so the wording around the
        // number lives in resources, not code.
        holder.mUnitPoint.setText(context.getString(
                R.string.gpa_courses_units_format, holder.mItem.getUnit()));

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitleView;
        final TextView mUnitPoint;
        private final TextView mCourseGrade;

        /**
         * The course last bound to this holder, replaced on every rebind as rows are recycled.
         */
        Course mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            this.mTitleView = view.findViewById(R.id.course_title);
            this.mCourseGrade = view.findViewById(R.id.course_grade);
            this.mUnitPoint = view.findViewById(R.id.course_unit);
        }
        
    }
}
