/*
 * On each resume, checks whether a registered, verified member exists. If there is a member id and
 * an OTP-verified flag, it shows the hidden content view. Otherwise it starts
 * AddIndividualActivity for a result, using extras to choose between the full sign-up (otp_only
 * false) and verification alone for the stored user and global ids. Whatever comes back, a
 * USER_REGISTERED status is sent to the extension context (OK as SUCCESS, cancel as CANCELED), and
 * this activity finishes.
 */
package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velritix.ane.AirTWShare.util.Utils;

public class MainExActivity extends Activity {

	private static final String TAG = "MainExActivity";

	private static final int REQUEST_NEW = 11;

	String mMemberId;
	String mGlobalId;
	boolean mOTPVerified;
	ViewGroup view;

	public ExtensionContext _context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Extension.log("MainExActivity.onCreate()");
		super.onCreate(savedInstanceState);

		_context = Extension.getContext();
		// Without an extension context the resource ids below cannot be looked up, so the activity
		// ends before any layout is set.
		if (_context == null) {
			Extension.log("ExtensionContext is null! exiting...");
			finish();
		} else {
			// Layout and view ids are resolved by name through the extension context rather than
			// the generated R class.
			setContentView(_context.getResourceId("layout.activity_mainex"));
			view = (ViewGroup) findViewById(_context.getResourceId("id.content"));
			// The content stays hidden until onResume confirms a verified member.
			view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		Extension.log("onResume ()");
		super.onResume();

		//check if member-id is available
		mMemberId = Utils.getMemberId(this);
		mGlobalId = Utils.getGlobalId(this);
		mOTPVerified = Utils.getOTPVerified(this);

		// Both conditions are read again from Utils on every resume, so a login or verification
		// done in another screen is picked up when the user returns.
		if ((mMemberId != null && !mMemberId.isEmpty()) && mOTPVerified) {
			showMainView();
		} else {
			Intent i = new Intent(this, AddIndividualActivity.class);
			// An empty member id is treated the same as a missing one.
			if ((mMemberId == null || mMemberId.isEmpty())) {
				i.putExtra("otp_only", false);
			} else  if (!mOTPVerified) {
				i.putExtra("otp_only", true);
				i.putExtra("user_id", mMemberId);
				i.putExtra("global_id", mGlobalId);
			}

			startActivityForResult(i, REQUEST_NEW);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Extension.log("onActivityResult()");
		if (requestCode == REQUEST_NEW) {
			// Result codes other than OK and CANCELED send no event, but the activity still
			// finishes.
			switch (resultCode) {
				case RESULT_OK:
					Extension.getContext().dispatchStatusEventAsync("USER_REGISTERED", "SUCCESS");
					break;
				case RESULT_CANCELED:
					Extension.getContext().dispatchStatusEventAsync("USER_REGISTERED", "CANCELED");
					break;
			}
			Extension.log("finishing MainExActivity...");
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	void showMainView() {
		view.setVisibility(View.VISIBLE);
	}

    public void onClickSuggestMembers(View v) {
        startActivity(new Intent(this, ContactsListActivity.class));
    }

}
