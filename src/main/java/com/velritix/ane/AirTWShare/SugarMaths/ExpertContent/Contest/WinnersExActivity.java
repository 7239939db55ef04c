/*
 * Pages through the winners of earlier contests, one WinnersFragment per id in prev_contests. Prev
 * and Next buttons step the ViewPager, and onPageSelected shows only the buttons that can still
 * move. onClickShowContest opens ShowContestActivity for the visible page's contest. tabTitles
 * holds one title per page, read by the pager adapter and changed through updateTitle. With no
 * earlier contests, only a no-data layout is set and none of the pager fields are created.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Contest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velritix.ane.AirTWShare.R;

import java.util.ArrayList;
import java.util.List;

public class WinnersExActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    //region Parameters
    private int stud_id;
    /**
     * Page order matches this array: page i shows contest prev_contests[i].
     */
    private int[] prev_contests;

    private WinnersPagerAdapter mAdapter;
    private ViewPager mViewPager;
    /**
     * One title per page, all starting as "Contest"; getPageTitle reads it and updateTitle
     * rewrites entries.
     */
    private List<String> tabTitles;

    private Button btnPrev;
    private Button btnNext;
    //endregion

    //region Creation and destruction
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        stud_id = intent.getIntExtra("stud_id", 0);
        prev_contests = intent.getIntArrayExtra("prev_contests");

        // The pager, adapter, buttons and titles are only created in this branch; the handlers
        // below use them and rely on this layout being the one shown.
        if (prev_contests != null && prev_contests.length >= 1) {
            setContentView(R.layout.smac_ec_winners_ex);

            tabTitles = new ArrayList<>();
            for (int i = 0; i < prev_contests.length; i++)
                tabTitles.add("Contest");

            // The page count is fixed here from the number of contests.
            mAdapter = new WinnersPagerAdapter(getSupportFragmentManager(), prev_contests.length);

            mViewPager = findViewById(R.id.pager);
            mViewPager.setAdapter(mAdapter);
            mViewPager.addOnPageChangeListener(this);

            ViewGroup bottomNavigationBar = findViewById(R.id.bottomNavigationBar);
            // The navigation bar only appears when there are at least two contests to move
            // between.
            if (prev_contests.length > 1)
                bottomNavigationBar.setVisibility(View.VISIBLE);
            else
                bottomNavigationBar.setVisibility(View.GONE);

            btnPrev = findViewById(R.id.btnPrev);
            btnNext = findViewById(R.id.btnNext);

            // The first page shown does not trigger onPageSelected, so Prev is hidden here for
            // page 0.
            btnPrev.setVisibility(View.GONE);

            btnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPrev();
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickNext();
                }
            });
        }
        else {
            setContentView(R.layout.smac_ec_winners_ex_nodata);
        }
    }
    //endregion

    //region Tab titles
    public void updateTitle(int position, String title) {
        // Ignores out-of-range positions and titles equal to the current one, so the adapter is
        // refreshed only on a real change; title must be non-null.
        if (position >= 0 && position < tabTitles.size() && ! title.contentEquals(tabTitles.get(position))) {
            tabTitles.set(position, title);
            mAdapter.notifyDataSetChanged();
        }
    }
    //endregion

    //region UI Event Handlers
    public void onTitleClicked(View view) {
        doFinishJob();
        finish();
    }

    private final void doFinishJob() {
    }

    public void onClickShowContest(View view) {
        // Maps the visible page to its contest, e.g. page 1 of {5, 8, 11} opens contest 8.
        int cur_contest_id = prev_contests[mViewPager.getCurrentItem()];

        Intent intent = new Intent(this, ShowContestActivity.class);
        intent.putExtra("stud_id", stud_id);
        intent.putExtra("contest_id", cur_contest_id);
        startActivity(intent);
    }

    final void onClickPrev() {
        int current = mViewPager.getCurrentItem();
        // Does nothing on the first page.
        if (current > 0) {
            mViewPager.setCurrentItem(current - 1, true);
        }
    }

    final void onClickNext() {
        int current = mViewPager.getCurrentItem();
        // Does nothing on the last page.
        if (current + 1 < mAdapter.getCount()) {
            mViewPager.setCurrentItem(current + 1, true);
        }
    }

    Handler handler = new Handler();

    //endregion

    //region OnPageChangeListener Methods
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // E.g. with 3 pages at position 2, Prev is visible and Next is gone.
        btnPrev.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        btnNext.setVisibility(position + 1 < mAdapter.getCount() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //endregion

    //region PagerAdapter for Winners!
    private class WinnersPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction, so the set of pages never changes while the activity lives.
         */
        private int count;

        public WinnersPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may destroy and recreate pages, so each call builds a
            // fresh fragment from the student id, that page's contest id and the page index.
            WinnersFragment fragment = WinnersFragment.createInstance(stud_id, prev_contests[position], position);
            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    //endregion
}
