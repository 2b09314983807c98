/*
 * RecyclerView adapter for lists of calculations, used both by the result fragments and by the
 * detail screen. Each row's class picks a view type: quick calculations get a compact row, and
 * every other kind gets the full row with title, date, GPA, delete icon and click-through. The
 * adapter keeps its own copy of the list, changed by addItem, removeCalc and setCalcs, and reports
 * through the listener's toggleView whether the list is now empty. Row clicks and deletes are
 * handed to the listener with the row's id or calculation.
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
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.CalculationType;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.models.QuickCalculation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GPARecyclerViewAdapter extends RecyclerView.Adapter<GPARecyclerViewAdapter.ViewHolder> {
    
    /**
     * Id of the calculation that owns these rows. It is prefixed to a row's title when that row
     * has no id of its own, and is null in the result fragments.
     */
    private String baseId;
    private final List<Calculation> mValues;
    private final ResultsAdapterInteractionListener mListener;
    /**
     * When false, the delete icon is hidden on every full row.
     */
    private final boolean mDeleteEnabled;
    private Context context;

    public GPARecyclerViewAdapter(String baseId, List<Calculation> items, 
                                  ResultsAdapterInteractionListener listener, Context context) {
        this(baseId, items, listener, context, true);
    }
    
    public GPARecyclerViewAdapter(String baseId, List<Calculation> items,
                                  ResultsAdapterInteractionListener listener, Context context,
                                  boolean deleteEnabled) {
        this.baseId = baseId;
        // Copied, so addItem, removeCalc and setCalcs leave the caller's list (a LiveData's value
        // that setCalcs may be handed again) alone.
        mValues = new ArrayList<>(items);
        mListener = listener;
        this.context = context;
        this.mDeleteEnabled = deleteEnabled;
        // The listener is optional, and without one no empty-list state is reported.
        if (mListener != null) {
            listener.toggleView(items.isEmpty());
        }
    }

    /**
     * Common base so the adapter can hold both row kinds and let each fill its own views through
     * bind.
     */
    public abstract class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);

        }
        public abstract void bind(ViewHolder holder, int position);
    }

    public class GPAViewHolder extends ViewHolder {
        final View mView;
        final TextView mTitleView;
        final TextView mDateView;
        final TextView mGradePoint;
        final View mDeleteIcon;

        Calculation mItem;

        GPAViewHolder(View view) {
            super(view);
            mView = view;
            this.mTitleView = view.findViewById(R.id.result_title);
            this.mDateView = view.findViewById(R.id.calc_date);
            this.mGradePoint = view.findViewById(R.id.result_point);
            this.mDeleteIcon = view.findViewById(R.id.delete_calc);
            
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
            // delete is shown.
            if (!mDeleteEnabled) {
                mDeleteIcon.setVisibility(View.INVISIBLE);
            }
        }
        public void bind(ViewHolder holder, int position) {
            // Dates show as day/month/four-digit year with leading zeros, in the default locale.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            
            mItem = mValues.get(position);
            mTitleView.setText(mItem.getTitle());
            mDateView.setText(dateFormat.format(mItem.getCreated()));
            mGradePoint.setText(String.format("%.2f", mItem.getGpa()));
            
            mDeleteIcon.setOnClickListener(v -> {
                // getAdapterPosition is read at click time, so the position stays right after rows
                // above were inserted or removed.
                mListener.onDelete(mItem, getAdapterPosition(), GPARecyclerViewAdapter.this);
            });

            mView.setOnClickListener(v -> {
                if (mListener != null) {
                    String itemId = mItem.getId();

                    // entries without their own id are addressed as "<parent id>~<title>"
                    if (itemId == null) {
                        itemId = baseId + "~" + mItem.getTitle();
                    }
                    
                    mListener.onShow(itemId);
                }
            });
        }
    }

    public class QCGPAViewHolder extends ViewHolder {
        final View mView;
        final TextView mTitleView;
        final TextView mGPAView;
        final TextView mUnitView;

        Calculation mItem;

        QCGPAViewHolder(View view) {
            super(view);
            mView = view;
            this.mTitleView = view.findViewById(R.id.result_title);
            this.mGPAView = view.findViewById(R.id.result_gpa);
            this.mUnitView = view.findViewById(R.id.result_units);
        }
        
        public void bind(ViewHolder holder, int position) {
            mItem = mValues.get(position);
            // Quick rows are numbered by position from 1, so the first row gets 1 in the
            // qcgpa_calculations_list_hint text.
            mTitleView.setText(context.getString(
                    R.string.qcgpa_calculations_list_hint, getAdapterPosition() + 1));
            // Unlike full rows, the GPA is shown unrounded, so 3.456 stays 3.456.
            mGPAView.setText(String.valueOf(mItem.getGpa()));
            mUnitView.setText(String.valueOf(mItem.getTotalUnits()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Calculation calculation = mValues.get(position);
        
        // Checks run in order, and a class that matches none falls through to the QCGPA type.
        if (calculation instanceof GPACalculation) {
            return CalculationType.GPA.ordinal();
        } else if (calculation instanceof CGPACalculation) {
            return CalculationType.CGPA.ordinal();
        } else if (calculation instanceof QuickCalculation) {
            return CalculationType.QC.ordinal();
        } else {
            return CalculationType.QCGPA.ordinal();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only QC gets its own holder; GPA, CGPA and QCGPA rows all use the full GPA row layout.
        if (viewType == CalculationType.QC.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_quick_calculation_item, parent, false);
            return new QCGPAViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_result_gpa_item, parent, false);
            return new GPAViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.bind(holder, position); 
    }

    public void addItem(Calculation item, int position) {
        // Positions past the end are clamped: with 3 items, position 7 inserts at 3, the end.
        if (position > mValues.size()) {
            position = mValues.size();
        }
        
        mValues.add(position, item);
        notifyItemInserted(position);
        // After an insert the list is never empty, so the empty state is turned off.
        mListener.toggleView(false);
    }
    
    @Override
    public int getItemCount() {
        return mValues.size();
    }
    
    public void removeCalc(int position) {
        // A position at or past the end is ignored, so a stale position removes nothing.
        if (position < mValues.size()) {
            mValues.remove(position);
            notifyItemRemoved(position);
            
            // Emptiness is only reported when the last item goes; removing one of several leaves
            // the state as it was.
            if (mValues.isEmpty()) {
                mListener.toggleView(true);
            }
        }
    }

    public void setCalcs(List<Calculation> calcs) {
        mValues.clear();
        mValues.addAll(calcs);
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.toggleView(calcs.isEmpty());
        }
    }
}
