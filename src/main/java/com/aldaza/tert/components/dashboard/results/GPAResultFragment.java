/*
 * Fragment listing saved GPA calculations from the repository. onAttach requires the host to
 * implement OnViewResultFragmentInteractionListener. onCreateView wires the calculate button to
 * the host's newGPACalc, seeds a GPARecyclerViewAdapter with the repository's current list, and
 * subscribes the adapter's setCalcs to later updates. onDetach clears the host reference.
 */
package com.aldaza.tert.components.dashboard.results;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldaza.tert.R;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.models.GPACalculation;
import com.aldaza.tert.repository.TertRepository;

import java.util.List;

public class GPAResultFragment extends BackDropFragment {

    private static final String LOG_TAG =  GPAResultFragment.class.getName();
    private OnViewResultFragmentInteractionListener mListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_gpa, container, false);

        Context context = view.getContext();
        LiveData<List<Calculation>> results = TertRepository.getResults(GPACalculation.class);
        // Read once so the adapter has rows to show before the first update arrives.
        List<Calculation> calculations = results.getValue();

        Button calcBtnView = view.findViewById(R.id.calc_btn);
        calcBtnView.setOnClickListener(v -> mListener.newGPACalc());
        
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Searched from the window's root view, so the FAB can belong to the host's layout rather
        // than this one.
        FloatingActionButton fab = container.getRootView().findViewById(R.id.fab);
        // mListener is already set here because onAttach runs before onCreateView.
        ResultsAdapterInteractionListener adapterListener = new ResultsAdapterInteractionListener(view, mListener, fab);
        GPARecyclerViewAdapter adapter = 
                new GPARecyclerViewAdapter(null, calculations, adapterListener, getContext());

        // Setting the adapter before or after observing makes no difference, since LiveData only
        // delivers once the view lifecycle is started.
        recyclerView.setAdapter(adapter);

        // Observed with the view's lifecycle so updates stop once this view is destroyed.
        results.observe(getViewLifecycleOwner(), adapter::setCalcs);
       
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is a setup error and fails right away.
        if (context instanceof OnViewResultFragmentInteractionListener) {
            mListener = (OnViewResultFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
