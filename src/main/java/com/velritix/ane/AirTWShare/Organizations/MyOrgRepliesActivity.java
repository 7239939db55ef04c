/*
 * Holds the message and organisation that the replies screen is opened for. On a fresh start it
 * takes them from the launching intent, and after recreation from the saved state. It exposes both
 * ids as strings.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.Models.JOrgMessage;
import com.velritix.ane.AirTWShare.R;

public class MyOrgRepliesActivity extends FragmentActivity {

    MyOrgRepliesFragment fragment;
    JOrgMessage mMessage;
    JOrgItem mOrgItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorg_replies);

        // A null bundle means a fresh launch. An extra missing from the intent leaves its field
        // null.
        if (savedInstanceState == null) {

            Intent i = getIntent();

            if (i.hasExtra("message_item"))
                mMessage = i.getParcelableExtra("message_item");

            if (i.hasExtra("org_item"))
                mOrgItem = i.getParcelableExtra("org_item");
        }
        else {
            mMessage = savedInstanceState.getParcelable("message_item");
            mOrgItem = savedInstanceState.getParcelable("org_item");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys that onCreate reads back when the activity is recreated.
        outState.putParcelable("message_item", mMessage);
        outState.putParcelable("org_item", mOrgItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both getters need the matching field to have been set in onCreate.
     */
    public String getMessageId() {
        return String.valueOf(mMessage.message_id);
    }

    public String getOrganisationId() {
        return String.valueOf(mOrgItem.organisation_id);
    }
}
