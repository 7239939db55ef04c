package com.velritix.ane.AirTWShare.Organizations;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;

/**
 * "About Us" tab: shows the organisation's about-us text. Officials who may post edit it through
 * the host's MyOrgAboutUsFragment dialog (OrgDataListener.aboutUs).
 */
public class OrgAboutUsFragment extends OrgInfoTabFragment {
	TextView tvAboutUs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflateTab(inflater, container, R.layout.fragment_org_about_us_tab, R.id.btnEditAboutUs);
		tvAboutUs = (TextView) v.findViewById(R.id.textAboutUs);
		return v;
	}

	@Override
	void onEdit() {
		mListener.aboutUs();
	}

	/** Shows the text the host's org item holds now (it is updated once an edit is saved). */
	@Override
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
