package com.velritix.ane.AirTWShare.Organizations;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velritix.ane.AirTWShare.R;

/**
 * "Contact Us" tab: shows the organisation's address and contact info. Officials who may post
 * edit the contact info through the host's MyOrgContactInfoFragment dialog
 * (OrgDataListener.contactInfo).
 */
public class OrgContactUsFragment extends OrgInfoTabFragment {
	TextView tvAddress;
	TextView tvContactInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflateTab(inflater, container, R.layout.fragment_org_contact_us_tab, R.id.btnEditContactInfo);
		tvAddress = (TextView) v.findViewById(R.id.textAddress);
		tvContactInfo = (TextView) v.findViewById(R.id.textContactInfo);
		return v;
	}

	@Override
	void onEdit() {
		mListener.contactInfo();
	}

	/** Shows the data the host's org item holds now (it is updated once an edit is saved). */
	@Override
	public void showText() {
		mOrgItem = mListener.getMyOrgItem();
		if (tvAddress == null)
			return;
		String address = mOrgItem.organisation_name;
		String[] parts = {mOrgItem.address, mOrgItem.locality, mOrgItem.city, mOrgItem.state};
		String last = "";
		for (String part : parts) {
			// the address is often the locality itself; show each line once
			if (!TextUtils.isEmpty(part) && !TextUtils.equals(part, last)) {
				address += "\n" + part;
				last = part;
			}
		}
		tvAddress.setText(address);
		if (TextUtils.isEmpty(mOrgItem.contact_info))
			tvContactInfo.setText("No contact info added yet.");
		else {
			tvContactInfo.setText(mOrgItem.contact_info);
			Linkify.addLinks(tvContactInfo, Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
		}
	}
}
