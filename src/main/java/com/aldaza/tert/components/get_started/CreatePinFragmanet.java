/*
 * First PIN screen, where the user creates a PIN. It shows the shared PIN entry layout with a
 * creation title and without the forgot-PIN option, then passes whatever PIN is entered straight
 * to the host activity, with no checks of its own. The host must implement the listener interface
 * or attaching throws. On each resume, the host's main image is hidden.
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

import com.aldaza.tert.R;
import com.aldaza.tert.components.auth.PinAuthFragment;

public class CreatePinFragmanet extends Fragment {

    private OnCreatePinFragmentInteractionListener mListener;

    /**
     * Helper that wraps the inflated PIN layout; it stays null if no activity was present when the
     * view was created.
     */
    private PinAuthFragment lock;
    public interface OnCreatePinFragmentInteractionListener {
        void onCreatePin(String pin);
    }

    public CreatePinFragmanet() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View lockScreen = inflater.inflate(R.layout.pin_auth_layout, container, false);
        PinAuthFragment.PinAuthFragmentInteractionListener listener = this::onPinEntered;
        if (getActivity() != null) {
            lock = new PinAuthFragment(getActivity(), listener, lockScreen);
            lock.setTitle("Create Your Pin");
            // A PIN is only being created on this screen, so the forgot-PIN option is taken off
            // the layout.
            lock.removeForgotPin();
        }

        return lockScreen;
    }


    /**
     * A PIN entered while the fragment is detached is dropped without any feedback.
     */
    public void onPinEntered(String pin) {
        if (mListener != null) {
            mListener.onCreatePin(pin);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCreatePinFragmentInteractionListener) {
            mListener = (OnCreatePinFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCreatePinFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        ImageView mainImg = act.findViewById(R.id.main_image);
        // Assumes the host activity has a view with the main_image id.
        mainImg.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
