/*
 * Keeps an indicator view centred over a TabLayout's selected tab and slides it sideways when
 * another tab is chosen. setup places the indicator once, after the first layout pass. It then
 * registers a tab listener that builds a translationX animator, calls the caller's optional
 * listener and hands the animator to the returned AnimationListener. The slide only starts when an
 * Animation using that listener starts, so the caller must attach the returned listener to an
 * Animation.
 */
package com.aldaza.tert.components.commons;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.google.android.material.tabs.TabLayout;

public class BackDrop {

    public interface TabSelectedListener {
        void invoke (TabLayout.Tab tab);
    }

    public static Animation.AnimationListener setup (TabLayout tbl, View indicator, TabSelectedListener listener) {
        // The callback removes itself on its first run because view widths are zero before layout,
        // so later layout passes never move the indicator again.
        indicator.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        indicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Tabs are treated as equal width: with a 900 px layout, 3 tabs, tab 1
                        // selected, left 0 and a 40 px indicator, width is 300 and left becomes
                        // 300 + 150 - 20 = 430.
                        int width = tbl.getWidth() / tbl.getTabCount();
                        int left = tbl.getLeft() + tbl.getSelectedTabPosition() * width;

                        left = left + (width / 2) - (indicator.getWidth() / 2);

                        indicator.setTranslationX(left);
                        // Centres the indicator vertically within the tab layout's height.
                        indicator.setTranslationY((tbl.getHeight() / 2) - (indicator.getHeight() / 2));
                    }
                });

        final FragmentAnimationListener fragAnimationListener = new FragmentAnimationListener();

        tbl.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ObjectAnimator animator = animateTabSelection(tbl, tab, indicator);
                if(listener != null)
                    listener.invoke(tab);
                // Replaces any animator that has not started yet, so only the latest selection's
                // slide runs.
                fragAnimationListener.setAnimator(animator);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return fragAnimationListener;
    }

    private static ObjectAnimator animateTabSelection(TabLayout tbl, TabLayout.Tab tab, View indicator) {
        int tabPosition = tab.getPosition();
        int width = tbl.getWidth() / tbl.getTabCount();
        int left = tbl.getLeft() + tabPosition * width;

        left = left + (width / 2) - (indicator.getWidth() / 2);

        // Animates from the indicator's current translationX to the new centre, using the same
        // centring as the initial placement.
        ObjectAnimator animator = ObjectAnimator.ofFloat(indicator, "translationX", left);
        animator.setDuration(300);
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        animator.setInterpolator(interpolator);
        return animator;
    }

    /**
     * Holds the pending animator and starts it when the attached Animation starts.
     */
    static class FragmentAnimationListener implements Animation.AnimationListener {

        private ObjectAnimator animator;

        @Override
        public void onAnimationStart(Animation animation) {
            if(animator != null)
                animator.start();
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        public void setAnimator(ObjectAnimator animator) {
            this.animator = animator;
        }
    }

}
