/*
 * Hosts a tabbed results screen and shows one child results fragment at a time in a container,
 * swapping in a GPA, CGPA or QCGPA fragment when a tab is selected. The starting tab comes from
 * the "TAB" argument or, without one, the layout's selected tab. Each swap slides left or right
 * depending on whether the new tab index is lower or higher than the one shown. Pull-to-refresh
 * checks connectivity, then runs CloudApp.sync and stores its result in TertApp.instance.synced.
 * The floating button passes the selected tab position to the host, which must implement
 * OnResultFragmentInteractionListener or attaching throws.
 */
package com.aldaza.tert.components.dashboard.results;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.BackDrop;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.commons.cloud.CloudApp;

public class ResultFragment extends Fragment {
    /**
     * These values are tab positions in the layout's order, and changeTab switches on them to
     * choose the child fragment.
     */
    public static final int GPA_TAB = 0;
    public static final int CGPA_TAB = 1;
    public static final int QCGPA_TAB = 2;
    private static final String ARG_SELECT_TAB = "TAB";

    private OnResultFragmentInteractionListener mListener;
    private View indicator;
    private TabLayout tbl;
    /**
     * A value of -1 means no child has been shown yet, so switchFragment skips the slide animation
     * on the first swap.
     */
    private int curTab = -1;
    /**
     * Holds the requested tab; it stays -1 until it is read from the arguments or falls back to
     * the selected tab.
     */
    private int moveTo = -1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Animation.AnimationListener animationListener;

    public static ResultFragment newInstance(int tab) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SELECT_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            moveTo = getArguments().getInt(ARG_SELECT_TAB);
        }

        View view = inflater.inflate(R.layout.results_backdrop, container, false);
        indicator = view.findViewById(R.id.tab_selected_indicator);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(getOnRefreshListener());
        tbl = view.findViewById(R.id.tab_layout);

        // With no arguments, moveTo is still -1 and the tab the layout already has selected is
        // used instead.
        if (moveTo < 0) {
            moveTo = tbl.getSelectedTabPosition();
        }

        // getTabAt returns null for an index that has no tab, so an unknown requested position
        // leaves the container empty rather than throwing.
        TabLayout.Tab currentTab = tbl.getTabAt(moveTo);
        if (currentTab != null) {
            currentTab.select();
            // This first swap runs before BackDrop.setup below, so animationListener is still
            // unset when it is passed to this child.
            changeTab(currentTab);
        }

        this.animationListener = BackDrop.setup(tbl, indicator, this::changeTab);

        // Wire up floating action button
        FloatingActionButton fab = view.findViewById(R.id.fab);
        // mListener is assigned in onAttach, which runs before onCreateView, so it is set by the
        // time this click can happen.
        fab.setOnClickListener(v -> mListener.onCalculate(tbl.getSelectedTabPosition()));

        return view;
    }

    private SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        return () -> {
            // Without a view there is nothing to anchor a Snackbar to, so the spinner is just
            // stopped.
            if (getView() == null) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            if (!TertApp.instance.hasConnection()) {
                Snackbar.make(
                        getView(),
                        R.string.no_connection_error_message,
                        Snackbar.LENGTH_SHORT
                ).show();

                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            // The flag is set to true before the sync starts, and the subscriber then overwrites
            // it with the value the sync emits.
            TertApp.instance.synced = true;
            CloudApp.sync().subscribe(synced -> {
                TertApp.instance.synced = synced;
                swipeRefreshLayout.setRefreshing(false);
            });
        };
    }

    private void changeTab(TabLayout.Tab tab) {
        BackDropFragment backDropFragment;
        switch (tab.getPosition()) {
            case GPA_TAB:
                backDropFragment = new GPAResultFragment();
                break;
            case CGPA_TAB:
                backDropFragment = new CGPAResultFragment();
                break;
            case QCGPA_TAB:
                backDropFragment = new QCGPAResultFragment();
                break;
            default:
                // Only positions 0 to 2 have a fragment, and any other tab makes this throw.
                throw new IllegalArgumentException("Unknown Tab at " + tab.getPosition());
        }
        backDropFragment.setAnimationListener(this.animationListener);
        switchFragment(backDropFragment, tab.getPosition());
    }

    private void switchFragment(Fragment fragment, int tabIndex) {
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        // For example, going from CGPA (1) to GPA (0) takes this branch, and going from 0 to 2
        // takes the next one. Reselecting the same index or the first swap sets no custom
        // animation.
        if (curTab > -1 && curTab > tabIndex) {
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        } else if (curTab > -1 && curTab < tabIndex) {
            ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        }

        curTab = tabIndex;
        // replace is used only when the container already holds a fragment, and add is used for
        // the first child.
        if (getChildFragmentManager().findFragmentById(R.id.result_fragment_container) != null) {
            ft.replace(R.id.result_fragment_container, fragment);
        } else {
            ft.add(R.id.result_fragment_container, fragment);
        }

        ft.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, and any other context makes attaching
        // fail at once.
        if (context instanceof OnResultFragmentInteractionListener) {
            mListener = (OnResultFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnResultFragmentInteractionListener");
        }
    }

    public interface OnResultFragmentInteractionListener {
        void onCalculate(int currentTab);
    }
}
