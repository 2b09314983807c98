/*
 * Base fragment that builds its enter and exit animations from the resource given to the fragment
 * transaction and hooks an optional listener onto them, so a host can react when the transition
 * starts or ends.
 */
package com.aldaza.tert.components.dashboard.results;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class BackDropFragment extends Fragment {



    @Nullable
    private Animation.AnimationListener animationListener;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means the transaction named no animation, so null leaves the default
        // behaviour.
        if (nextAnim != 0) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity == null) {
                return null;
            }

            Animation animation = AnimationUtils.loadAnimation(fragmentActivity, nextAnim);
            if (animationListener != null) {
                animation.setAnimationListener(animationListener);
            }
            return animation;

        } else {
            return null;
        }
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.animationListener = listener;
    }

}
