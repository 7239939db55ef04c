/*
 * Shows the invite layout for an organisation. The host activity must implement OrgDataListener,
 * which onAttach checks; the organisation item is read from the host in onCreate and again in
 * onActivityCreated and kept in mOrgItem.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;

/** Invite */
public class OrgInviteMoreFragment extends Fragment {
	OrgDataListener mListener;
	JOrgItem mOrgItem;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// If the host does not implement OrgDataListener, the fragment fails at attach time
			// with a message naming the host.
			mListener = (OrgDataListener) context;
		} catch (ClassCastException e) {
			String strErrMsg = context.toString() + " must implement OrgDataListener!";
			Extension.log(strErrMsg);
			e.printStackTrace();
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
		View v = inflater.inflate(R.layout.fragment_invite_more, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mOrgItem = mListener.getMyOrgItem();
	}

}
