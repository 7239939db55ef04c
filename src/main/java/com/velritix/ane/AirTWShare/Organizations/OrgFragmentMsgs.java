/*
 * Hosts an organisation's messages as two tabs, Official and Member, each a child fragment created
 * by a FragmentTabHost through the child fragment manager. The host activity must implement
 * OrgDataListener: onAttach checks this, and onCreate and onActivityCreated read the organisation
 * item from it. onActivityCreated also logs the item's name, id, owner flag and official flag. Two
 * dialogs are provided: one tells the viewer that their join request is pending, and one offers to
 * join, whose positive button asks the listener to send the join request.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;

import java.util.Locale;

/** Organization messages wrapper */
public class OrgFragmentMsgs extends Fragment {
	OrgDataListener mListener;
	JOrgItem mOrgItem;
	private FragmentTabHost mTabhost;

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
		View v = inflater.inflate(R.layout.fragment_org_messages, container, false);

		mTabhost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
		// setup must run before addTab; each tab's fragment is placed in the view with id
		// android.R.id.tabcontent.
		mTabhost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

		mTabhost.addTab(mTabhost.newTabSpec("official").setIndicator("Official"), MyOrgOfficialMsgsFragment.class, null);
		mTabhost.addTab(mTabhost.newTabSpec("member").setIndicator("Member"), MyOrgMemberMsgsFragment.class, null);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mOrgItem = mListener.getMyOrgItem();

		Extension.log(String.format(Locale.getDefault(), "ORGITEM.name: %s, ID: %d, OWNER: %s, OFFICIAL: %s", mOrgItem.organisation_name, mOrgItem.organisation_id, String.valueOf(mOrgItem.is_owner), String.valueOf(mOrgItem.is_official)));
	}

	final void showRequestPendingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Your join request is still pending!");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	final void showAskJoinDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("JOIN");
		// Shows the organisation's name and address between the prompt and the question.
		builder.setMessage(String.format("You have to be a member to view messages!\n\n%s\n%s\n\nJoin this organization?", mOrgItem.organisation_name, mOrgItem.address));

		builder.setPositiveButton("Request to Join", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				// Closes the dialog first, then leaves sending the request to the host activity.
				mListener.sendJoinRequest();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}

}
