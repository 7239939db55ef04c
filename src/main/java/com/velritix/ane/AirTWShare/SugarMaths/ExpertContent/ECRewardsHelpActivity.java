/*
 * Shows a static help page for rewards, and tapping its image closes the page.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velritix.ane.AirTWShare.R;

public class ECRewardsHelpActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_expert_rewards_help);
    }

    /**
     * Tapping the image finishes the activity without setting a result.
     */
    public void onClickImage(View view) {
        finish();
    }
}
