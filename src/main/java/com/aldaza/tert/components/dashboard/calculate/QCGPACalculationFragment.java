/*
 * Hosts a quick CGPA calculation list. The RecyclerView gets a vertical LinearLayoutManager and a
 * QCGPACalculationRecyclerViewAdapter, and the adapter's callbacks lead back to this fragment's
 * calculate and scrollToEnd. The host context must implement OnCalcFragmentInteractionListener,
 * which onAttach enforces. The host receives each finished QCGPACalculation and handles the
 * grading-system setup button. If there is no grading system or it has no grade settings, the list
 * is hidden and a prompt group is shown instead.
 */
package com.aldaza.tert.components.dashboard.calculate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.components.dashboard.results.BackDropFragment;
import com.aldaza.tert.models.QCGPACalculation;
import com.aldaza.tert.models.QuickCalculation;

import java.util.List;

public class QCGPACalculationFragment extends BackDropFragment {

    private RecyclerView recyclerView;
    private OnCalcFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_quick_cgpacalculation, container, false);
        recyclerView = view.findViewById(R.id.list);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        // The anonymous listener captures layoutManager, so the adapter can ask for scrolls
        // without a reference to the layout manager.
        OnQCGPAAdapterInteractionListener listener = new OnQCGPAAdapterInteractionListener() {
            @Override
            public void calculate(List<QuickCalculation> quickCalculations) {
                QCGPACalculationFragment.this.calculate(quickCalculations);
            }

            @Override
            public void scrollToEnd(int position) {
                QCGPACalculationFragment.this.scrollToEnd(position,layoutManager);
            }
        };

        // The activity serves as the adapter's context.
        QCGPACalculationRecyclerViewAdapter adapter = new QCGPACalculationRecyclerViewAdapter(listener, getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        setUpGradingSystemLink(view);

        return view;
    }

    private void setUpGradingSystemLink(View view) {
        View groupView = view.findViewById(R.id.no_grade_system_group);

        // The null check runs first, so getGradeSettings is only called on an existing grading
        // system.
        if (Settings.getGradingSystem() == null || Settings.getGradingSystem().getGradeSettings().isEmpty()) {
            groupView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            groupView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        Button button = view.findViewById(R.id.no_grade_system_btn);
        // mListener is set in onAttach and cleared in onDetach, so the click relies on the
        // fragment being attached.
        button.setOnClickListener(v -> mListener.setUpGS());
    }

    private void scrollToEnd(int position, LinearLayoutManager layoutManager) {
        Context context = this.getContext();

        // getContext returns null once the fragment is detached; the scroll is then skipped.
        if (context == null) {
            return;
        }

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected void onStop() {
                super.onStop();
            }

            @Override
            protected int getVerticalSnapPreference(){
                // SNAP_TO_START aligns the target item's top with the top of the list.
                return SNAP_TO_START;
            }
        };

        smoothScroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    private void calculate(List<QuickCalculation> quickCalculations) {
        // The calculation is built with an empty title and the grading system current at this
        // moment.
        mListener.onCalculate(new QCGPACalculation("", quickCalculations, Settings.getGradingSystem()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast during attach if the host cannot receive calculations or setup requests.
        if (context instanceof  OnCalcFragmentInteractionListener) {
            mListener = (OnCalcFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnQCGPAAdapterInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Lets the adapter pass finished entries and scroll requests back to the fragment.
     */
    public interface OnQCGPAAdapterInteractionListener {
        void calculate(List<QuickCalculation> quickCalculations);
        void scrollToEnd(int position);
    }

}
