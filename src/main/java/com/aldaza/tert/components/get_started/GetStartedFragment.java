/*
 * Shows the sign-in and sign-up forms as two swipeable pages under a tab bar. The pager and tabs
 * are linked both ways: a swipe selects the matching tab, and a tab tap moves the pager.
 */
package com.aldaza.tert.components.get_started;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.aldaza.tert.R;

public class GetStartedFragment extends Fragment {

    private GetStartedPagerAdapter pagerAdapter;
    private ViewPager mViewPager;

    public GetStartedFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_get_started, container, false);
        // The child fragment manager ties the page fragments to this fragment, so they go when
        // GetStartedActivity replaces it.
        pagerAdapter = new GetStartedPagerAdapter(getChildFragmentManager());
        mViewPager = rootView.findViewById(R.id.container);
        mViewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        return rootView;
    }

    /**
     * FragmentPagerAdapter calls getItem only for a page that has no fragment yet, so each call
     * builds a new one. Position 0 is sign-in and 1 is sign-up, and getCount keeps positions to
     * those two, so the default case is reached only for any other position.
     */
    private class GetStartedPagerAdapter extends FragmentPagerAdapter {

        protected final int SIGN_IN_PAGE = 0;
        protected final int SIGN_UP_PAGE = 1;


        GetStartedPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case SIGN_IN_PAGE:
                    return new SignInFragment();
                case SIGN_UP_PAGE:
                    return new BeginSignUpFragment();
                default:
                    throw new IllegalArgumentException("Invalid position -" + position);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
