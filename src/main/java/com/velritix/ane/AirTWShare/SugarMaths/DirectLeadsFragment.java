/*
 * Shows direct leads in the list inherited from LeadsFragment, using an adapter that hides the
 * quotes text and accept button and shows each lead's phone number and a call icon. Tapping the
 * icon records a tracking event with the lead id and opens the phone dialer with that number.
 * updateData swaps in a new list holding the given leads, then refreshes the adapter.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.velritix.ane.AirTWShare.Models.JDirectLead;
import com.velritix.ane.AirTWShare.Models.JLead;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DirectLeadsFragment extends LeadsFragment {

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new LeadsAdapter(getActivity()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The cast assumes every item in the list is a JDirectLead; any other JLead item
				// would throw a ClassCastException here.
				final JDirectLead lead = (JDirectLead) getItem(position);
				View view = super.getView(position, convertView, parent);

				// Relies on the base adapter's getView having stored a ViewHolder as the row's
				// tag.
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.textQuotes.setVisibility(View.GONE);
				holder.labelMobileNo.setVisibility(View.VISIBLE);
				holder.textMobileNo.setVisibility(View.VISIBLE);
				holder.textMobileNo.setText(lead.phonenumber);

				holder.layoutAction.setVisibility(View.VISIBLE);
				holder.btnAccept.setVisibility(View.GONE);
				holder.ivActionCall.setVisibility(View.VISIBLE);
				holder.ivActionCall.setClickable(true);
				// The lead is stored on the icon itself because rows are recycled, so the listener
				// reads whichever lead the row shows when tapped.
				holder.ivActionCall.setTag(lead);
				holder.ivActionCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JDirectLead l = (JDirectLead) v.getTag();
						onCallClicked(l);
					}
				});

				return view;
			}
		};
		setListAdapter(mAdapter);
	}

	@Override
	public void updateData(List<JLead> newData) {
		// A new list is built, so later changes to the caller's list do not change mData; a null
		// newData throws here.
		mData = new ArrayList<JLead>();
		mData.addAll(newData);
		mAdapter.notifyDataSetChanged();
	}

	final void onCallClicked(JDirectLead lead) {
		Utils.trackTeacherPanelEvent(getActivity(), mTeacherId, String.valueOf(lead.lead_id), "directlead");

		String phone = lead.phonenumber;

		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
		startActivity(phoneIntent);
	}

}
