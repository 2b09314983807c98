/*
 * Unlock screen for an existing PIN. The entered PIN goes to the host's checkPin, and the LiveData
 * it returns is observed. A null or invalid response shows "Invalid Pin" and re-enables input for
 * another try. A valid response is stored through setPin on a worker thread. Then, on the view's
 * thread, the loader is closed and a biometric prompt is offered, and the flow finishes when it is
 * answered or cannot be shown. The forgot-PIN link opens ForgotPinActivity.
 */
package com.aldaza.tert.components.get_started;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.aldaza.tert.R;
import com.aldaza.tert.components.auth.ForgotPinActivity;
import com.aldaza.tert.components.auth.PinAuthFragment;
import com.aldaza.tert.models.API.PinTokenResponse;

public class EnterPinFragment extends Fragment {
    private OnEnterPinFragmentInteractionListener mListener;

    private PinAuthFragment lock;

    public interface OnEnterPinFragmentInteractionListener {
        LiveData<PinTokenResponse> checkPin(String pin);
        boolean setPin(String pin, PinTokenResponse response);
        void finishUp();

    }

    public EnterPinFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View lockScreen = inflater.inflate(R.layout.pin_auth_layout, container, false);
        // An anonymous listener is used because this screen handles both PIN entry and the
        // forgot-PIN link, so both callbacks are forwarded to this fragment.
        PinAuthFragment.PinAuthFragmentInteractionListener listener = new PinAuthFragment.PinAuthFragmentInteractionListener() {
            @Override
            public void onPinEntered(String pin) {
                EnterPinFragment.this.onPinEntered(pin);
            }

            @Override
            public void forgotPin(View v) {
                EnterPinFragment.this.forgotPin(v);
            }
        };
        if (getActivity() != null) {
            lock = new PinAuthFragment(getActivity(), listener, lockScreen);
            lock.setTitle("Enter Your Pin");
        }

        return lockScreen;
    }

    private void onPinEntered(String pin) {
        lock.showLoader();

        if (mListener != null) {
            // The host returns the LiveData that will carry the server's verdict on the PIN.
            LiveData<PinTokenResponse> pinTokenLD = mListener.checkPin(pin);
            lock.showLoader();
            lock.updateLoaderText("Checking Pin");

            // Tied to this fragment's lifecycle, so responses stop arriving once it is destroyed.
            pinTokenLD.observe(this, response -> {
                // A null response and a response with an invalid PIN both close the loader and
                // show "Invalid Pin".
                if (response == null) {
                    lock.closeLoader(false);
                    // Input is disabled when a check starts, so both failure branches turn it back
                    // on to let the user retry.
                    lock.enablePinTv(true);
                    lock.updateLoaderText("Enter Your Pin");
                    lock.setError(true, "Invalid Pin");
                } else if (!response.isValidPin()) {
                    lock.closeLoader(false);
                    lock.enablePinTv(true);
                    lock.updateLoaderText("Enter Your Pin");
                    lock.setError(true, "Invalid Pin");
                } else {
                    lock.updateLoaderText("Unlocking App");
                    // setPin runs on a worker thread; failure only changes the loader text and
                    // unlocking still goes on. The listener is kept, as the fragment may detach.
                    final OnEnterPinFragmentInteractionListener listener = mListener;
                    Runnable r = () -> {
                        // The return value of setPin only changes the loader text; the unlock
                        // continues either way.
                        if (!listener.setPin(pin, response)) {
                            lock.updateLoaderText("Error while Unlocking App");
                        } else {
                            lock.updateLoaderText("Successfully Unlocked App");
                        }

                        // If the view is already gone, the loader stays open and finishUp is never
                        // called from this path.
                        if (getView() != null) {
                            getView().post(() -> {
                                lock.closeLoader(true);

                                // The button on the biometric screen finishes the flow, and a
                                // false return means the screen could not be shown, so the flow
                                // finishes at once.
                                boolean canShow = lock.showBiometricRequestScreen((dialog, which) -> {
                                    mListener.finishUp();
                                });

                                if(!canShow) {
                                    if (mListener != null) {
                                        mListener.finishUp();
                                    }
                                }
                            });
                        }
                    };

                    new Thread(r).start();
                }
            });
        }

        // Blocks further PIN entry while the check runs; this happens even when the fragment is
        // detached.
        lock.enablePinTv(false);
    }

    private void forgotPin(View v) {
        // Opens the PIN recovery screen on top of this one, with no result expected back.
        Intent i = new Intent(getContext(), ForgotPinActivity.class);
        startActivity(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws.
        if (context instanceof OnEnterPinFragmentInteractionListener) {
            mListener = (OnEnterPinFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPinFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        ImageView mainImg = act.findViewById(R.id.main_image);
        // Hides the host's main image each time this screen resumes; the activity must contain
        // that view.
        mainImg.setVisibility(View.GONE);
    }

}
