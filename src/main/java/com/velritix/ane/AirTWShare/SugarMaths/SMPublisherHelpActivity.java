/*
 * Shows a static help screen that closes with RESULT_OK.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.velritix.ane.AirTWShare.R;

public class SMPublisherHelpActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smac_publisher_help);
    }


    /**
     * Sets RESULT_OK before finishing, so the starting activity receives it.
     */
    public void onClickClose(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
