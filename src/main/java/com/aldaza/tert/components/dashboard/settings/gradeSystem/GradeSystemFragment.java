/*
 * Shows the grading system as an editable list. It loads a GradeSystem from Settings and passes
 * its grade settings to a GradeSystemRecyclerViewAdapter. The adapter calls back through an
 * OnAdapterListener to save, to scroll to a new row, or to show a message. Saving wraps the edited
 * settings in a new GradeSystem stamped with the current date, writes it through TertRepository,
 * pushes it to the cloud and shows a confirmation Snackbar. onSynced reloads the settings into the
 * adapter after a cloud sync.
 */
package com.aldaza.tert.components.dashboard.settings.gradeSystem;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.Settings;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.components.dashboard.SyncableFragment;
import com.aldaza.tert.models.GradeSetting;
import com.aldaza.tert.models.GradeSystem;
import com.aldaza.tert.repository.TertRepository;

import java.util.Date;
import java.util.List;

public class GradeSystemFragment extends Fragment implements SyncableFragment {

    private static final String LOG_TAG = GradeSystem.class.getName();
    private GradeSystemRecyclerViewAdapter adapter;
    /**
     * Kept as a field because scrollToEnd starts its smooth scroll on this layout manager.
     */
    private LinearLayoutManager layoutManager;

    public GradeSystemFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grading_system, container, false);
        View shadow = view.findViewById(R.id.shadow);
        // Below API 21 the shadow view is made visible, and on later versions its visibility is
        // left as the layout sets it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        }
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // The cast assumes the host is an AppCompatActivity, so the toolbar can become its action
        // bar.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }

        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        GradeSystem gradeSystem = getGradeSystem();

        // Each callback forwards to the fragment's private method of the same name, so the adapter
        // needs only this interface and not the fragment.
        OnAdapterListener adapterListener = new OnAdapterListener() {
            @Override
            public void save(List<GradeSetting> gradeSettings) {
                GradeSystemFragment.this.save(gradeSettings);
            }

            @Override
            public void scrollToEnd(int position) {
                GradeSystemFragment.this.scrollToEnd(position);
            }

            @Override
            public void show(String message) {
                GradeSystemFragment.this.show(message);
            }
        };

        // The adapter also uses this context to look up the missing-field message when Save is
        // pressed on an invalid list.
        adapter = new GradeSystemRecyclerViewAdapter(
                getActivity(),
                gradeSystem.getGradeSettings(),
                adapterListener
        );
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void save(List<GradeSetting> gradeSettings) {
        // The date is set after construction, so each save records when it happened.
        GradeSystem gradeSystem = new GradeSystem(gradeSettings);
        gradeSystem.setLastUpdated(new Date());
        TertRepository.updateGradingSystem(gradeSystem);
        CloudApp.putGradingSystem();
        show("Grading System Updated");
    }

    @NonNull
    private GradeSystem getGradeSystem() {
        return Settings.getGradingSystem();
    }

    private void scrollToEnd(int position) {
        if (getContext() == null) return;
        // SNAP_TO_START brings the target row's top to the top of the list, as far as the list can
        // scroll, so a newly added row appears at the top.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }

            @Override
            protected void onStop() {
                super.onStop();
            }
        };
        // The position comes from the adapter as the index of the last grade row, which is just
        // above the footer.
        smoothScroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    public void show(String message) {
        // A message arriving after the view is gone is dropped.
        if (getView() != null) {
            Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSynced() {
        getGradeSystem();
        // updateGradeSettings only replaces the adapter's lists, so notifyDataSetChanged is what
        // makes every row rebind with the synced values.
        adapter.updateGradeSettings(getGradeSystem().getGradeSettings());
        adapter.notifyDataSetChanged();
    }

    /**
     * Implemented inline in onCreateView and passed to the adapter.
     */
    public interface OnAdapterListener {
        void scrollToEnd(int position);
        void show(String message);
        void save(List<GradeSetting> gradeSettings);
    }
}
