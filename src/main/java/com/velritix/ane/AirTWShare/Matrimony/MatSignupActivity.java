package com.velritix.ane.AirTWShare.Matrimony;

import android.os.Bundle;

import com.velritix.ane.AirTWShare.Organizations.MyOrgMatSignupActivity;

/**
 * Matrimony signup of the member outside any organisation: the same form and upload as an
 * organisation's matrimony signup (MyOrgMatSignupActivity / MyOrgMatSignupFragment), started
 * without an "org_item", so the profile is saved for the member (user_id) alone.
 */
public class MatSignupActivity extends MyOrgMatSignupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Matrimony Signup");
	}
}
