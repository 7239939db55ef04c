package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;

/**
 * "Settings" tab, shown to members who may post: edit the about-us text and contact info, set the
 * custom member fields, add a member, and manage the organisation's matrimony profiles.
 */
public class MyOrgSettingsFragment extends Fragment {
	OrgDataListener mListener;
	JOrgItem mOrgItem;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OrgDataListener) activity;
		} catch (ClassCastException e) {
			String strErrMsg = activity.toString() + " must implement OrgDataListener!";
			Extension.log(strErrMsg);
			throw new ClassCastException(strErrMsg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_myorg_settings, container, false);

		Button btn = (Button) v.findViewById(R.id.btnAboutUs);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.aboutUs();
			}
		});

		btn = (Button) v.findViewById(R.id.btnContactInfo);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.contactInfo();
			}
		});

		btn = (Button) v.findViewById(R.id.btnCustomFields);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.addCustomFields();
			}
		});

		btn = (Button) v.findViewById(R.id.btnAddMember);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOrgActivity(MyOrgAddMemberActivity.class);
			}
		});

		btn = (Button) v.findViewById(R.id.btnMatProfiles);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOrgActivity(MyOrgMatMyProfilesActivity.class);
			}
		});

		btn = (Button) v.findViewById(R.id.btnMatSignup);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOrgActivity(MyOrgMatSignupActivity.class);
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
	}

	final void startOrgActivity(Class<?> cls) {
		Intent i = new Intent(getActivity(), cls);
		i.putExtra("org_item", mOrgItem);
		startActivity(i);
	}
}
