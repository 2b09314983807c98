/*
 * Fragment listing saved CGPA calculations from the repository and keeping that list current.
 * onAttach takes the host as its listener. onCreateView wires the calculate button to that host,
 * builds a GPARecyclerViewAdapter seeded with the repository's current list, and subscribes the
 * adapter to later changes. onDetach drops the host again.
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
import com.aldaza.tert.models.CGPACalculation;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.repository.TertRepository;

import java.util.List;

public class CGPAResultFragment extends BackDropFragment {

    private static final String LOG_TAG = CGPACalculation.class.getName();

    private OnViewResultFragmentInteractionListener mListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_gpa, container, false);

        Context context = view.getContext();
        
        Button calcBtnView = view.findViewById(R.id.calc_btn);
        calcBtnView.setOnClickListener(v -> mListener.newCGPACalc());
       
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        
        LiveData<List<Calculation>> results = TertRepository.getResults(CGPACalculation.class);
        // The current value seeds the adapter, so rows show before the observer first fires.
        List<Calculation> calculations = results.getValue();

        // The FAB is looked up from the root of the whole window, not from this fragment's layout,
        // so it can belong to the host's views.
        FloatingActionButton fab = container.getRootView().findViewById(R.id.fab);

        ResultsAdapterInteractionListener adapterListener = new ResultsAdapterInteractionListener(view, mListener, fab);
        GPARecyclerViewAdapter adapter = new GPARecyclerViewAdapter(null, calculations, adapterListener, getContext());

        // Observed with the view's lifecycle so updates stop once this view is destroyed.
        results.observe(getViewLifecycleOwner(), adapter::setCalcs);

        recyclerView.setAdapter(adapter);
        
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction interface. onAttach runs before onCreateView, so
        // mListener is already set when the adapter listener is built there.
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
        // Released on detach so the fragment holds no reference to its former host.
        mListener = null;
    }


}
