package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.CPrivileges;

/**
 * "About Us" tab: shows the organisation's about-us text. Officials who may post edit it through
 * the host's MyOrgAboutUsFragment dialog (OrgDataListener.aboutUs).
 */
public class OrgAboutUsFragment extends Fragment {
	OrgDataListener mListener;
	JOrgItem mOrgItem;
	TextView tvAboutUs;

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
		View v = inflater.inflate(R.layout.fragment_org_about_us_tab, container, false);
		tvAboutUs = (TextView) v.findViewById(R.id.textAboutUs);
		Button btnEdit = (Button) v.findViewById(R.id.btnEditAboutUs);
		btnEdit.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.aboutUs();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		showText();
	}

	final boolean canEdit() {
		return mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.POST);
	}

	/** Shows the text the host's org item holds now (it is updated once an edit is saved). */
	public void showText() {
		mOrgItem = mListener.getMyOrgItem();
		if (tvAboutUs == null)
			return;
		if (TextUtils.isEmpty(mOrgItem.about_us))
			tvAboutUs.setText(mOrgItem.organisation_name + "\n\nNo information added yet.");
		else
			tvAboutUs.setText(mOrgItem.about_us);
	}
}
