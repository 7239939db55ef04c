/*
 * Shows a topic's keywords as swipeable pages and opens on the keyword index passed in the intent.
 * The adapter builds each page on demand from the topic's keyword list. YouTube-type keywords get
 * a video fragment and every other type gets an image fragment. Both kinds receive the student id
 * and their keyword as arguments.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECKeyword;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JECTopic;

public class ECKeywordDetailsActivity extends FragmentActivity{

    private int             keywordIndex;
    private JECTopic        topic;
    private JECKeyword      keyword;
    KeywordDetailsAdapter   mAdapter;
    ViewPager               mViewPager;
    private int             stud_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_keyword_details);

        //
        // get intent parameters
        //
        Intent intent = this.getIntent();
        this.topic = intent.getParcelableExtra("topic");
        // A missing extra defaults to 0, so the pager opens on the first keyword.
        this.keywordIndex = intent.getIntExtra("keyword_index", 0);
        this.keyword = intent.getParcelableExtra("current_keyword");
        this.stud_id = intent.getIntExtra("stud_id", 0);

        //
        // setup the pager with our adapter
        //
        mViewPager = (ViewPager)findViewById(R.id.pager);
        // FragmentStatePagerAdapter drops off-screen page fragments and keeps only their saved
        // state, so pages are rebuilt through getItem as the user swipes.
        mAdapter = new KeywordDetailsAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // This runs after setAdapter, so the pager already has pages to select. With index 2, the
        // third keyword is shown first.
        mViewPager.setCurrentItem(this.keywordIndex);

    }

    //
    // adapter for keyword viewpager
    //
    public class KeywordDetailsAdapter extends FragmentStatePagerAdapter {

        public KeywordDetailsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position indexes topic.keywords directly, and getCount keeps it within that
            // list's size.
            Fragment frag = getRelativeFragment(ECKeywordDetailsActivity.this.topic.keywords.get(position));
            Bundle bundle = new Bundle();
            bundle.putInt("stud_id", ECKeywordDetailsActivity.this.stud_id);
            bundle.putParcelable("keyword", ECKeywordDetailsActivity.this.topic.keywords.get(position));
            // The arguments go on before the fragment is returned, so the fragment can read its
            // keyword and student id when it is created.
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public int getCount() {
            return ECKeywordDetailsActivity.this.topic.keywords.size();
        }

        private Fragment getRelativeFragment(JECKeyword keyword){
            Fragment fragment;
            // The match ignores case, so "YouTube" and "youtube" both choose the video page. A
            // null keyword_type would throw here.
            if(keyword.keyword_type.equalsIgnoreCase("youtube")){
                fragment = new KeywordYoutubeFragment();
            }else{
                fragment = new KeywordImageViewFragment();
            }
            return fragment;
        }
    }
}
