/*
 * Second PIN screen, where the user re-enters the PIN and the host checks it against the one just
 * created. On a match, the host posts the PIN and the returned LiveData is observed; each response
 * is stored through setPin on a new thread. Afterwards, on the view's thread, the loader is closed
 * and a biometric prompt is offered, and the flow finishes when that prompt's button is pressed or
 * when it cannot be shown. On a mismatch, the host switches back to the creation screen and a
 * snackbar reports it. PinAuthFragment wraps the inflated layout and handles the loader, title and
 * input.
 */
package com.aldaza.tert.components.get_started;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.components.auth.PinAuthFragment;
import com.aldaza.tert.models.API.PinTokenResponse;

public class ConfirmPinFragment extends Fragment {
    private OnConfirmPinFragmentInteractionListener mListener;

    private PinAuthFragment lock;

    /**
     * The host compares the PIN with the created one through onConfirmPin, posts it through
     * postPin, stores the result through setPin, and moves on through finishUp or
     * showCreatePinFragment.
     */
    public interface OnConfirmPinFragmentInteractionListener {
        boolean onConfirmPin(String pin);
        MutableLiveData<PinTokenResponse> postPin();
        boolean setPin(String pin, PinTokenResponse response);
        void finishUp();
        void showCreatePinFragment();
    }

    public ConfirmPinFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View lockScreen = inflater.inflate(R.layout.pin_auth_layout, container, false);
        PinAuthFragment.PinAuthFragmentInteractionListener listener = this::onPinEntered;

        if (getActivity() != null) {
            // The lock helper is only built when an activity is present; onPinEntered uses it
            // without checking for null.
            lock = new PinAuthFragment(getActivity(), listener, lockScreen);
            lock.setTitle("Confirm Your Pin");
        }

        return lockScreen;
    }

    public void onPinEntered(String pin) {
        lock.showLoader();
        if (mListener != null) {
            if(mListener.onConfirmPin(pin)) {
                lock.updateLoaderText("Updating Pin");
                lock.showLoader();

                // The observer is tied to this fragment's lifecycle, and every response it
                // receives starts another storing thread.
                mListener.postPin().observe(this, response -> {
                    lock.updateLoaderText("Unlocking App");

                    // setPin runs off the main thread; loader and dialog updates are posted back
                    // to the view. The listener is kept, as the fragment may detach meanwhile.
                    final OnConfirmPinFragmentInteractionListener listener = mListener;
                    Runnable r = () -> {
                        listener.setPin(pin, response);
                        lock.updateLoaderText("App Unlocked");

                        // When the view is gone or the fragment has detached, the loader is not
                        // closed and finishUp is not reached from here.
                        if (getView() != null && mListener != null) {
                            getView().post(() -> {
                                lock.closeLoader(true);

                                // The button on the biometric screen finishes the flow; a false
                                // return means the screen could not be shown, so the flow finishes
                                // straight away.
                                boolean canShow = lock.showBiometricRequestScreen((dialog, which) -> {
                                    mListener.finishUp();} );
                                if(!canShow) {
                                    if (mListener != null) {
                                        mListener.finishUp();
                                    }
                                }
                            });
                        }
                    };

                    new Thread(r).start();
                });

            } else {
                mListener.showCreatePinFragment();
                // The title goes with this screen, so the mismatch is told on the creation screen.
                Snackbar.make(getView(), "Pin Mismatch", Snackbar.LENGTH_SHORT).show();
                // The loader is closed without the success state after the mismatch.
                lock.closeLoader(false);
            }
        }

        // Reached on every path, including a detached fragment, so PIN input is always disabled
        // when this method returns.
        lock.enablePinTv(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        // The host's main image is hidden whenever this screen is shown again; the activity must
        // have a view with that id.
        ImageView mainImg = act.findViewById(R.id.main_image);
        mainImg.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws.
        if (context instanceof OnConfirmPinFragmentInteractionListener) {
            mListener = (OnConfirmPinFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnConfirmPinFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
