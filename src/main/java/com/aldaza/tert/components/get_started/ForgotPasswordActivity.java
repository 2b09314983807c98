/*
 * Runs a three-step password reset screen: one fragment class inflates a different layout for each
 * step number, and the activity swaps these fragments in a container while highlighting the
 * matching step label. The Next button drives the flow through nextPage. On the first step the
 * typed email is sent through CloudApp.forgotPassword, and the screen advances only when the
 * observed response reports success. The second step advances directly, and the third finishes the
 * activity. pageIdx is the shared state: nextFragment, updateIndicators and nextPage read it
 * before it is incremented, so each advance calls them first and raises the index afterwards.
 */
package com.aldaza.tert.components.get_started;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.transition.TransitionManager;

import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.TextUtils;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.models.API.APIResponse;

public class ForgotPasswordActivity extends AppCompatActivity {

    private TextView[] stepLabels;
    private ViewGroup viewGroup;
    /**
     * Index of the step now shown, from 0 to 2. It is -1 only until onCreate adds the first
     * fragment, and readers treat pageIdx+1 as the step being moved to.
     */
    private int pageIdx = -1;
    private Button nextBtn;
    private ProgressBar progress;

    /**
     * One fragment type serves all three steps; the step number travels in its arguments, so the
     * FragmentManager can recreate it with the same layout.
     */
    public static class FragmentAdapter extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public FragmentAdapter() {
        }

        /**
         * The step goes into arguments rather than a constructor parameter, so the fragment keeps
         * the no-argument constructor used on recreation; newInstance(1) yields a fragment that
         * inflates the step 2 layout.
         */
        public static FragmentAdapter newInstance(int position) {
            FragmentAdapter adapter = new FragmentAdapter();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_SECTION_NUMBER, position);
            adapter.setArguments(bundle);

            return adapter;
        }

        @Nullable
        @Override
        public View onCreateView(
                @NonNull LayoutInflater inflater,
                @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState
        ) {
            View view = null;
            // Missing arguments fall back to step 0; a number outside 0 to 2 matches no case and
            // leaves the returned view null.
            switch (getArguments() == null ? 0 : getArguments().getInt(ARG_SECTION_NUMBER)) {
                case 0:
                    view = inflater.inflate(R.layout.forgot_password_step_1, container, false);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.forgot_password_step_2, container, false);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.forgot_password_step_3, container, false);
                    break;
            }
            return view;
        }

        /**
         * Returns null when the view is not created yet or the current step's layout has no email
         * field, so callers can tell a missing field apart from an empty entry.
         */
        public String getEmail() {
            if (getView() == null) {
                return null;
            }

            TextView editEmail = getView().findViewById(R.id.email_address_et);

            if (editEmail == null) {
                return null;
            }

            return editEmail.getText().toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        setUpToolbar();

        progress = findViewById(R.id.progress_horizontal);

        this.nextBtn = findViewById(R.id.next_btn);
        this.nextBtn.setOnClickListener(v -> nextPage(v));

        // The first child of the content frame is the inflated root layout; it is the scene for
        // the label transitions and the anchor for the Snackbar.
        this.viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        initStepLabels();

        // nextFragment reads pageIdx while it is still -1 so it adds step 0 instead of replacing;
        // the increment must come after. A recreated screen keeps the step it restored.
        if (savedInstanceState == null) {
            nextFragment();
            this.pageIdx += 1;
        } else {
            // Reads the index back from the fragment the FragmentManager re-added, so the labels
            // and button logic match the visible step.
            this.pageIdx = getFragment().getArguments().getInt(FragmentAdapter.ARG_SECTION_NUMBER);
        }
    }

    private void setUpToolbar() {
        View shadow = findViewById(R.id.shadow);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadow.setVisibility(View.VISIBLE);
        }
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    /**
     * Moves the highlight from the current step label to the next: with pageIdx 0, label 0 turns
     * plain black and label 1 gets the indicator background with white text. It is reached only
     * from steps 0 and 1, because nextPage finishes at step 2, so pageIdx+1 stays within the three
     * labels.
     */
    private void updateIndicators() {
        // An earlier step's transition is ended before this one begins.
        TransitionManager.endTransitions(viewGroup);
        TransitionManager.beginDelayedTransition(viewGroup);
        // Skipped at -1, when no label is highlighted yet.
        if (pageIdx > -1) {
            setTextAppearance(stepLabels[pageIdx], R.style.AppText_Medium);
            stepLabels[pageIdx].setBackgroundResource(0);
            stepLabels[pageIdx].setTextColor(Color.BLACK);
        }

        setTextAppearance(stepLabels[pageIdx+1], R.style.AppText_Medium);
        stepLabels[pageIdx+1].setBackgroundResource(R.drawable.step_indicator);
        stepLabels[pageIdx+1].setTextColor(Color.WHITE);
    }

    private void setTextAppearance(TextView textView, int appearanceId) {
        textView.setTextAppearance(this, appearanceId);
    }

    /**
     * At step 2 the screen closes. At step 0 the email is checked and posted, and advancing is
     * left to the response observer. At step 1 the screen advances at once, and the button
     * switches to the finish text because the next page is the last.
     */
    private void nextPage(View v) {
        if (pageIdx == 2) { // end
            finish();
            return;
        }
        FragmentAdapter fragmentAdapter = getFragment();
        // When no fragment is found at step 0, control falls into the branch that advances
        // directly. An address that fails TextUtils.isEmail leaves the screen unchanged, without a
        // message.
        if (pageIdx == 0 && fragmentAdapter != null) { // page 1
            final String email = fragmentAdapter.getEmail();
            if (email == null) {
                return;
            }
            if (TextUtils.isEmail(email)) {
                postEmail(email);
            }
        } else { // page 2
            updateIndicators();
            nextFragment();
            if (pageIdx == 1) {
                this.nextBtn.setText(getString(R.string.forgot_password_finish_btn));
            }
            pageIdx += 1;
        }
    }

    /**
     * A null LiveData from CloudApp means no request is watched. Otherwise the progress bar shows
     * and Next stays disabled until a response arrives, so the email cannot be submitted twice
     * while waiting.
     */
    private void postEmail(String email) {
        final MutableLiveData<APIResponse> response = CloudApp.forgotPassword(email);
        if (response == null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        nextBtn.setEnabled(false);
        response.observe(this, apiResponse -> {
            // A null value returns before the reset at the end, so the button stays disabled until
            // a non-null response is observed.
            if (apiResponse == null) {
                return;
            }

            // On success the same three calls as a manual advance move to step 1; on failure the
            // server message is shown and the step stays where it is.
            if (apiResponse.isSuccesful()) {
                updateIndicators();
                nextFragment();
                pageIdx += 1;
            } else {
                Snackbar.make(viewGroup, apiResponse.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
            progress.setVisibility(View.INVISIBLE);
            nextBtn.setEnabled(true);
        });
    }

    /**
     * Builds the fragment for step pageIdx+1. At -1 the container is empty, so the fragment is
     * added; otherwise it replaces the current step.
     */
    private void nextFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FragmentAdapter fragment;
        if (pageIdx == -1) {
            fragment = FragmentAdapter.newInstance(pageIdx + 1);
            fragmentTransaction.add(R.id.fragment_container, fragment);
        } else {
            fragment = FragmentAdapter.newInstance(pageIdx + 1);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * The cast relies on only FragmentAdapter instances being placed in this container; the result
     * is null when none has been committed yet.
     */
    private FragmentAdapter getFragment() {
        return (FragmentAdapter) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void initStepLabels() {
        stepLabels = new TextView[3];
        stepLabels[0] = findViewById(R.id.step_1_label);
        stepLabels[1] = findViewById(R.id.step_2_label);
        stepLabels[2] = findViewById(R.id.step_3_label);
    }
}
