/*
 * Handles the actions of a results list: deleting a calculation after a confirm dialog with an
 * undo Snackbar, opening a result by id, and switching between the results group and the
 * empty-state group. The one-argument constructor leaves the view, both groups and the fab null,
 * so onDelete and toggleView do nothing for it while onShow still forwards. On delete, the row
 * leaves the adapter when the user confirms. It is only removed from the repository and the cloud
 * once the Snackbar is dismissed without Undo.
 */
package com.aldaza.tert.components.dashboard.results;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.models.Calculation;
import com.aldaza.tert.repository.TertRepository;

class ResultsAdapterInteractionListener {
    private final View view;
    private final OnViewResultFragmentInteractionListener mListener;
    private final View resultGroup;
    private final View noResultGroup;
    /**
     * May be null; toggleView shows or hides it only when it was given.
     */
    private FloatingActionButton fab;

    public ResultsAdapterInteractionListener(OnViewResultFragmentInteractionListener listener) {
        this(null, listener, null);
    }

    public ResultsAdapterInteractionListener(View view,
                                             OnViewResultFragmentInteractionListener listener,
                                             FloatingActionButton fab) {
        this.view = view;
        this.mListener = listener;
        this.resultGroup = (view == null) ? null : view.findViewById(R.id.results_group);
        this.noResultGroup = (view == null) ? null : view.findViewById(R.id.no_results_group);
        this.fab = fab;
    }

    public void onDelete(Calculation calc, int position, GPARecyclerViewAdapter adapter) {
        // The view anchors the Snackbar, so without it no dialog is shown and nothing is deleted.
        if (view == null) return;

        final Snackbar snackbar = Snackbar.make(
                view,
                String.format("'%s', successfully deleted", calc.getTitle()),
                Snackbar.LENGTH_LONG).setAction(
                "Undo",  (View v) -> adapter.addItem(calc, position)
        );

        // Undo re-adds the row at its old position and skips the delete. Any other dismissal, such
        // as a timeout or a swipe, deletes the calculation locally and in the cloud.
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (event != DISMISS_EVENT_ACTION) {
                    deleteCalc(calc);
                }
            }
        });

        // The Snackbar is prepared beforehand but shown only from the dialog's Delete button, and
        // Cancel leaves the list untouched.
        showDialog(calc, (dialog, which) -> {
            snackbar.show();
            adapter.removeCalc(position);
        });
    }

    private void deleteCalc(Calculation calc) {
        TertRepository.deleteCalcTemp(calc.getId());
        CloudApp.deleteResult(calc);
    }

    private void showDialog(Calculation calc, DialogInterface.OnClickListener confirmDelete) {
        // The dialog builder needs a Context, so a listener that is not one makes deletion a
        // silent no-op.
        if (!(mListener instanceof Context)) return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder((Context) mListener);

        alertDialog.setTitle("Confirm");
        alertDialog.setMessage(String.format(
                "Are you sure you want to delete '%s'", calc.getTitle())
        );
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setPositiveButton("Delete", confirmDelete);
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
    }

    public void onShow(String id) {
        mListener.onViewResult(id);
    }

    /**
     * An empty list hides the fab and the results group and shows the no-results group, and a
     * non-empty list does the reverse.
     */
    public void toggleView(boolean isEmpty) {
        if (resultGroup == null || noResultGroup == null) return;
        if (!isEmpty) {
            resultGroup.setVisibility(View.VISIBLE);
            noResultGroup.setVisibility(View.GONE);

            if (fab != null) {
                fab.show();
            }
        } else {
            if (fab != null) {
                fab.hide();
            }

            resultGroup.setVisibility(View.GONE);
            noResultGroup.setVisibility(View.VISIBLE);
        }
    }
}
