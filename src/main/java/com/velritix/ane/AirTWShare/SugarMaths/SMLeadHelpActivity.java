/*
 * Shows a two-step help screen for leads, by default only once. A flag in the activity's own
 * private preferences is cleared on first display, and later launches then finish at once unless
 * the intent carries explicit set to true. The first tap in onClick swaps to the help_2 image, and
 * the second tap closes the screen.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.velritix.ane.AirTWShare.R;

public class SMLeadHelpActivity extends FragmentActivity {

    private boolean show_leads_help = true;
    private ImageView ivHelp;
    private int image_index = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With explicit true, the stored flag is not read, so the help opens even after it has
        // been seen.
        boolean explicit = getIntent().getBooleanExtra("explicit", false);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (!explicit) {
            show_leads_help = prefs.getBoolean(getString(R.string.key_show_leads_help), true);
            if (!show_leads_help)
                finish();
        }

        setContentView(R.layout.smac_leads_help);
        ivHelp = (ImageView) findViewById(R.id.imageHelp);

        // The flag is written as false on every setup, explicit launches included. commit() writes
        // it synchronously before the screen is used.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.key_show_leads_help), false);
        editor.commit();

        image_index = 0;
    }

    public void onClick(View view) {
        // image_index goes from 0 to 1 on the first tap, which swaps the image; any later tap
        // finishes the activity.
        if (image_index < 1) {
            image_index++;
            ivHelp.setImageResource(R.drawable.help_2);
        }
        else
            finish();
    }
}
