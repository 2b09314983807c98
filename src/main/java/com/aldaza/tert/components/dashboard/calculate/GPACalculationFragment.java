package com.aldaza.tert.components.dashboard.calculate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.components.dashboard.results.BackDropFragment;
import com.aldaza.tert.models.Course;
import com.aldaza.tert.models.GPACalculation;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects courses for one term's GPA and hands the calculation to the host to show and save.
 */
public class GPACalculationFragment extends BackDropFragment {

    /**
     * Null from onDetach until the next onAttach.
     */
    private OnCalcFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The quick CGPA screen's layout holds just what this screen needs too: the list and the
        // prompt to set up a grading system.
        View view = inflater.inflate(R.layout.fragment_quick_cgpacalculation, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        // Built once per view; it holds this view's layout manager for scrolling.
        OnAdapterInteractionListener listener = new OnAdapterInteractionListener() {
            @Override
            public void calculate(List<Course> courses) {
                // The grading system is read at the moment of calculating, so changes made after
                // the view was built are used. The title starts empty.
                mListener.onCalculate(new GPACalculation("", courses, Settings.getGradingSystem()));
            }

            @Override
            public void scrollToEnd(int position) {
                GPACalculationFragment.this.scrollToEnd(position, layoutManager);
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        // The list always starts with no courses.
        recyclerView.setAdapter(
                new GPACalculationRecyclerViewAdapter(new ArrayList<>(), listener, getActivity()));

        // Without grades there is nothing to pick from, so the list gives way to the set-up prompt.
        boolean noGrades = Settings.getGradingSystem().getGradeSettings().isEmpty();
        view.findViewById(R.id.no_grade_system_group).setVisibility(noGrades ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(noGrades ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.no_grade_system_btn).setOnClickListener(v -> mListener.setUpGS());

        return view;
    }

    /**
     * Brings the newly added course to the top of the list.
     */
    private void scrollToEnd(int position, LinearLayoutManager layoutManager) {
        // A scroll requested after the fragment has detached is dropped.
        if (getContext() == null) {
            return;
        }

        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                // This forces the target item to the top edge, rather than the scroller's default
                // placement.
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked at attach, so a wrong host fails at once, not later on a tap.
        if (context instanceof OnCalcFragmentInteractionListener) {
            mListener = (OnCalcFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCalcFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnAdapterInteractionListener {
        void calculate(List<Course> courses);
        void scrollToEnd(int position);
    }
}
