/*
 * Shows a three-page onboarding pager with one dot indicator per page, and finishes with RESULT_OK
 * when the user skips or taps create-account. The ViewPager callbacks drive the screen: scrolling
 * moves the highlighted dot, and page selection records currentSection. On the last page,
 * selection also swaps the skip and next buttons for the create-account button. The next button
 * reads currentSection, so it depends on onPageSelected having run. Each page is an
 * OnBoardingFragment that inflates one of three layouts by its 1-based section number.
 */
package com.aldaza.tert.components.on_boarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldaza.tert.R;

public class OnBoardingActivity extends AppCompatActivity {

    public static final String ON_BOARDED_PREFERENCE = "on_boarding";
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private ImageView[] indicators;
    private Button skipBtn;
    private Button nextBtn;
    private Button createAccBtn;
    private int currentSection;
    /**
     * Must match the three indicator views and the three layouts OnBoardingFragment can inflate,
     * since getCount returns it.
     */
    private final int NO_SECTIONS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Indicator order follows page order, so index i is lit for page i.
        indicators = new ImageView[NO_SECTIONS];
        indicators[0] = findViewById(R.id.indicator_1);
        indicators[1] = findViewById(R.id.indicator_2);
        indicators[2] = findViewById(R.id.indicator_3);

        skipBtn = findViewById(R.id.skip_btn);
        skipBtn.setOnClickListener(v -> {
            // Jumps with animation to the last page and then finishes at once, giving the same
            // RESULT_OK as create-account.
            mViewPager.setCurrentItem(2, true);
            finishUp();
        });

        nextBtn = findViewById(R.id.next_btn);
        // This button is hidden on the last page, so a tap can only come from page 0 or 1 and
        // currentSection + 1 never exceeds 2.
        nextBtn.setOnClickListener(v -> mViewPager.setCurrentItem(currentSection + 1, true));

        createAccBtn = findViewById(R.id.create_acc_btn);
        createAccBtn.setOnClickListener(v -> finishUp());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Lights the page that covers most of the screen. With position 0 and offset 0.6
                // the second dot is lit, while at offset 0.4 the first stays lit.
                int correctIndex = positionOffset >= 0.5 ? position + 1 : position;
                updateIndicators(correctIndex);
            }

            @Override
            public void onPageSelected(int position) {
                currentSection = position;
                // Pages 0 and 1 show skip and next, and page 2 shows only create-account.
                if (position < 2) {
                    createAccBtn.setVisibility(View.GONE);
                    skipBtn.setVisibility(View.VISIBLE);
                    nextBtn.setVisibility(View.VISIBLE);
                } else {
                    createAccBtn.setVisibility(View.VISIBLE);
                    skipBtn.setVisibility(View.GONE);
                    nextBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void updateIndicators(int position) {
        for (int i = 0; i < indicators.length; i++) {
            final int resId = i == position
                    ? R.drawable.indicator_selected
                    : R.drawable.indicator_unselected;
            indicators[i].setImageResource(resId);
        }
    }

    public void finishUp() {
        // No result data is attached, so the caller receives only RESULT_OK.
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * A non-static inner class, so it reads the activity's NO_SECTIONS. getItem creates each page
     * fragment when the pager asks for it.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return OnBoardingFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NO_SECTIONS;
        }
    }

    public static class OnBoardingFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public static OnBoardingFragment newInstance(int sectionNumber) {
            OnBoardingFragment fragment = new OnBoardingFragment();
            Bundle args = new Bundle();
            // Stores a 1-based section number, so pager position 0 becomes section 1 and
            // fragment_on_boarding_1.
            args.putInt(ARG_SECTION_NUMBER, sectionNumber + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            int layoutId;
            // Missing arguments fall back to the first page, and any number outside 1 to 3 throws
            // in the switch below.
            int section = getArguments() == null ? 1 : getArguments().getInt(ARG_SECTION_NUMBER);

            switch (section) {
                case 1:
                    layoutId = R.layout.fragment_on_boarding_1;
                    break;
                case 2:
                    layoutId = R.layout.fragment_on_boarding_2;
                    break;
                case 3:
                    layoutId = R.layout.fragment_on_boarding_3;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid ARG_SECTION_NUMBER -> section_number");
            }

            return inflater.inflate(layoutId, container, false);
        }
    }
}
