/*
 * Lists the leads a teacher has accepted by reusing LeadsAdapter's row view and reshaping it. Each
 * row hides the quotes and accept button and shows the student's phone number with a call icon.
 * Tapping the icon logs a teacher-panel event and opens the dialer prefilled with that number.
 * updateData swaps in a fresh copy of the list and forces the rows to rebuild.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.velritix.ane.AirTWShare.Models.JAcceptedLead;
import com.velritix.ane.AirTWShare.Models.JLead;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AcceptedLeadsFragment extends LeadsFragment {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new LeadsAdapter(getActivity()) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // The cast requires every item in the adapter's data to be a JAcceptedLead; any
                // other JLead subtype here throws ClassCastException.
                final JAcceptedLead lead = (JAcceptedLead)getItem(position);
                View v = super.getView(position, convertView, parent);

                // Relies on the row returned by super.getView carrying a ViewHolder as its tag.
                ViewHolder holder = (ViewHolder)v.getTag();

                holder.textQuotes.setVisibility(View.GONE);
                holder.labelMobileNo.setVisibility(View.VISIBLE);
                holder.textMobileNo.setVisibility(View.VISIBLE);
                holder.textMobileNo.setText(lead.phonenumber);

                holder.layoutAction.setVisibility(View.VISIBLE);
                holder.btnAccept.setVisibility(View.GONE);
                holder.ivActionCall.setVisibility(View.VISIBLE);
                holder.ivActionCall.setClickable(true);
                // The lead is stored on the icon instead of being captured by the listener, and it
                // is re-set on every bind, so a recycled row always dials its current lead.
                holder.ivActionCall.setTag(lead);
                holder.ivActionCall.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        JAcceptedLead l = (JAcceptedLead) view.getTag();
                        onCallClicked(l);
                    }
                });

                return v;

            }
        };

        setListAdapter(mAdapter);

    }

    @Override
    public void updateData(List<JLead> newData) {

        // Copies into a new list, so later changes to the caller's list don't reach the adapter; a
        // null newData would throw at addAll.
        mData = new ArrayList<JLead>();
        mData.addAll(newData);

        // Invalidated rather than changed, so the list rebuilds all of its rows from the replaced
        // data.
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * Teacher wants to make a phone call to the student whose lead he's accepted
     */
    final void onCallClicked(JAcceptedLead lead) {
        // Logs the call tap against this teacher and lead id before the dialer opens.
        Utils.trackTeacherPanelEvent(getActivity(), mTeacherId, String.valueOf(lead.lead_id), "acceptedlead");

        String phone = lead.phonenumber;

        //to make a Call
        final String telPart = "tel";
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to press
        // call. Uri.fromParts encodes the number as the scheme-specific part of a tel URI.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(telPart, phone, null));
        startActivity(callIntent);
    }

}
