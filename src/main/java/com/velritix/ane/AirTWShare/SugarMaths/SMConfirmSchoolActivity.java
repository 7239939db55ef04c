package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Models.JSchool;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Utils;

/**
 * Shows the school passed in the "school" extra and asks the user to confirm it. Continue returns
 * RESULT_OK, Back (or the back key) RESULT_CANCELED so that another school can be searched.
 */
public class SMConfirmSchoolActivity extends Activity
{
    private static final String EVENTVAR = "school_confirmed";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sugarmaths_dialog_confirmation);
        setTitle(R.string.label_you_have_selected);

        JSchool school = getIntent().getParcelableExtra("school");

        TextView tv;
        tv = (TextView) findViewById(R.id.tvSchoolname);
        tv.setText(school.school_name);
        tv = (TextView) findViewById(R.id.tvClassSection);
        tv.setText(school.school_address);

        Button btn;
        btn = (Button) findViewById(R.id.btnBack);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        btn = (Button) findViewById(R.id.btnContinue);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Utils.trackEvent(SMConfirmSchoolActivity.this, EVENTVAR, "1");
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        Utils.trackEvent(this, EVENTVAR, "0");
        setResult(RESULT_CANCELED);
        finish();
    }
}
