package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.util.Linkify;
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
 * "Contact Us" tab: shows the organisation's address and contact info. Officials who may post
 * edit the contact info through the host's MyOrgContactInfoFragment dialog
 * (OrgDataListener.contactInfo).
 */
public class OrgContactUsFragment extends Fragment {
	OrgDataListener mListener;
	JOrgItem mOrgItem;
	TextView tvAddress;
	TextView tvContactInfo;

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
		View v = inflater.inflate(R.layout.fragment_org_contact_us_tab, container, false);
		tvAddress = (TextView) v.findViewById(R.id.textAddress);
		tvContactInfo = (TextView) v.findViewById(R.id.textContactInfo);
		Button btnEdit = (Button) v.findViewById(R.id.btnEditContactInfo);
		btnEdit.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.contactInfo();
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

	/** Shows the data the host's org item holds now (it is updated once an edit is saved). */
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
