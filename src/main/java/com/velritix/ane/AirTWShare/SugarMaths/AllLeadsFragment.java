/*
 * Shows a list of leads with an Accept button and posts lead acceptance to a web API. A
 * LeadsAdapter subclass adjusts each row: the accept area is hidden for leads flagged hide_accept,
 * and the call icon and mobile number are always hidden. Pressing Accept opens a dialog whose text
 * and positive button depend on the listener's purchase and upgrade flags, leading either to a
 * pricing page or to the accept request. A parsed reply is handed back to the listener, which is
 * then told to invalidate data and switch to the accepted-leads tab; requests still pending are
 * cancelled when the fragment stops.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JLead;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllLeadsFragment extends LeadsFragment {
	private static final String  URL_accept_lead = "https://www.tutorportal.example/api/accept_free_leads.php";
	private static final String  request_tag = "tag_request_accept_lead";
	
	public AllLeadsFragment(){}
	
	public void onStop() {
		// Cancelling the pending accept requests here keeps their listeners from running after the
		// fragment has stopped.
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}
	
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mAdapter = new LeadsAdapter(getActivity()){
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		// The holder is taken from the tag of the view that super.getView returns, and may
        		// belong to a recycled row.
        		final JLead lead = (JLead) getItem(position);
        		
        		View view = super.getView(position, convertView, parent);
        		ViewHolder holder=(ViewHolder) view.getTag();
        		
        		// Each branch sets visibility explicitly because rows are recycled; an action area
        		// hidden for an earlier lead would otherwise stay hidden.
        		if(lead.hide_accept){
        			holder.layoutAction.setVisibility(View.GONE);
	            }else{
	            	holder.layoutAction.setVisibility(View.VISIBLE);
	            	holder.btnAccept.setVisibility(View.VISIBLE);
	            	holder.btnAccept.setText("Accept");
	            	// The click handler reads the lead back from this tag rather than from the
	            	// enclosing variable.
	            	holder.btnAccept.setTag(lead);
	            	holder.btnAccept.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JLead l = (JLead)v.getTag();
							onAcceptLead(l);
						}
					});
	            }
        		holder.ivActionCall.setVisibility(View.GONE);
        		
        		holder.ivNewLabel.setVisibility(lead.newlead ? View.VISIBLE : View.GONE);
        		
        		holder.textQuotes.setVisibility(View.VISIBLE);
        		
        		// hide mobile
        		holder.labelMobileNo.setVisibility(View.GONE);
        		holder.textMobileNo.setVisibility(View.GONE);
        		return view;
        	}
        };
        
        setListAdapter(mAdapter);
    }
	
	@Override
	public void updateData(List<JLead> newData){
		// mData becomes a fresh copy of newData, so later changes to the caller's list do not
		// reach it.
		mData = new ArrayList<JLead>();
		mData.addAll(newData);
		mAdapter.notifyDataSetChanged();
	}
	
	final void onAcceptLead(final JLead lead){
		String msg = mListener.getAcceptLeadMessage();
		// 1. show message dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// A purchased user sees a fixed confirmation instead of the listener's message.
		if(mListener.isPurchased()){
			msg = "Do you wish to accept this lead?";
		}
		
		builder.setMessage("\n"+msg+"\n");
		
		// Upgrade appears only when an upgrade is flagged and nothing is purchased; for example
		// isShowUpgrade true and isPurchased false opens the pricing page, while any other
		// combination offers Continue, which posts the accept.
		if(mListener.isShowUpgrade() && (!mListener.isPurchased()))
			builder.setPositiveButton("Upgrade!", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// The parent activity's alphanumeric teacher id is passed as the id query
					// value.
					String url = "https://www.tutorportal.example/pricing-tutor.php?id="+getParentActivity().mTeacherAlphaNumericId;
					Utils.openUrl(getActivity(), url);
				}
			});
		else
			builder.setPositiveButton("Continue!", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					sendAcceptToServer(lead);
				}
			});
		
		builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	final void sendAcceptToServer(final JLead lead){
		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST,URL_accept_lead, 
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: "+response);
					onApiFinished(response);
					// This runs after onApiFinished, so the list is invalidated even when the
					// reply could not be parsed.
					mAdapter.notifyDataSetInvalidated();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR.RESPONSE: "+error.getMessage());
					// On failure only the indicator is dismissed and a toast shown; the lead and
					// the list stay as they were.
					showToast("Server Error. Check internet connection and try again.");
				}
			}){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String,String>();
					params.put("teacher_id", mTeacherId);
					// lead_id is sent as its decimal string form.
					params.put("lead_id", String.valueOf(lead.lead_id));
					
					params.put("acceptlead", "yes");
					
					Utils.dumpParams(URL_accept_lead, params);
					return params;
				}
			};
			
			
			Extension.addToRequestQueue(getActivity(), req, request_tag, false);
	}
	
	protected boolean enoughBalance(int credits){
		// Equal values count as enough, e.g. a balance of 5 against a cost of 5 returns true.
		return mBalanceCredits >= credits;
	}
	
	final void onApiFinished(String response){
		CResult1 result = CResult1.parseJsonResponse(response);
		// unparsable response: nothing to update
		if(result == null)
			return;
		// 1. update the post-accept data
		mListener.updatePostAcceptLeadData(result.message, result.purchased, result.show_upgrade);
		
		// 2. invalidate data
		mListener.postInvalidateData();
		
		// The tab switch comes last, after the listener has been told to invalidate its data.
		mListener.setActiveTab(LeadsActivity.TAB_INDEX_ACCEPTED_LEADS);
	}
	
	
	
	static class CResult1{
		public String message;
		public boolean purchased;
		public boolean show_upgrade;
		
		public CResult1(){}

		public CResult1(String msg, boolean isPurchased, boolean needUpgrade){
			message = msg;
			purchased = isPurchased;
			show_upgrade  = needUpgrade;
		}
		
		/**
		 * All three keys are required: a missing key or a value that is not a boolean throws
		 * JSONException, which is logged and makes the method return null.
		 */
		public static CResult1 parseJsonResponse(String json){
			CResult1 result=null;
			try {
				JSONObject root = new JSONObject(json);
				
				result = new CResult1(root.getString("message"),
									  root.getBoolean("purchased"),
									  root.getBoolean("show_upgrade"));
			} catch (JSONException ex) {
				ex.printStackTrace();
				Extension.log("JSONException while parsing server response: "+ex.getMessage());
			}
			return result;
		}
	}
}
