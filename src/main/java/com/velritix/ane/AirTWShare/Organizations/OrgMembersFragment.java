/*
 * Shows the regular members of the organisation supplied by the host activity as a list, fetched
 * with a single POST request. The host is cast to OrgDataListener on attach, and its org item is
 * read again once the activity exists to decide whether each row gets an action button. The
 * response is parsed, filtered to members not flagged as official, and pushed to MemberAdapter,
 * whose rows open MyOrgUpgradeMemberActivity. A fetch cut off by onStop is remembered and repeated
 * on the next onResume.
 */
package com.velritix.ane.AirTWShare.Organizations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMyOrgMember;
import com.velritix.ane.AirTWShare.Models.JMyOrgMemberData;
import com.velritix.ane.AirTWShare.Models.JOrgItem;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.CPrivileges;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class OrgMembersFragment extends Fragment {
	private static final String URL_get_members = "https://members.example/heads/get_organisation_members_new.php";
	private static final String request_tag = "get_members_request";

	/**
	 * Null until the first response arrives; the adapter reports zero rows while it is null, so
	 * the empty view shows during loading.
	 */
	JMyOrgMemberData memberData;
	MemberAdapter memberAdapter;
	ListView lvMembers;

	OrgDataListener mListener;
	JOrgItem mOrgItem;

	/**
	 * Read by getView for every row, so it must be set before any data is loaded;
	 * onActivityCreated sets it ahead of the first fetch.
	 */
	private boolean canUpdate = false;
	/**
	 * True from queuing a request until either callback runs; onStop uses it to tell whether a
	 * fetch was cut off.
	 */
	private boolean fetchPending = false;
	private boolean reloadOnResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mListener is already set here because onAttach runs before onCreate; the item is read
		// again in onActivityCreated.
		mOrgItem = mListener.getMyOrgItem();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OrgDataListener) activity;
		} catch (ClassCastException e) {
			String msg = activity.toString() + " must implement OrgFragmentMembersListner!";
			Extension.log(msg);
			e.printStackTrace();
			throw new ClassCastException(msg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_org_members, container, false);
		lvMembers = (ListView) v.findViewById(R.id.list_members);
		TextView emptyMembers = (TextView) v.findViewById(R.id.emptyViewMembers);
		lvMembers.setEmptyView(emptyMembers);

		memberAdapter = new MemberAdapter();
		lvMembers.setAdapter(memberAdapter);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
		// Action buttons appear only when the viewer is an official of this organisation and their
		// privileges include UPGRADE; if either is false, every row hides its button.
		canUpdate = (mOrgItem.is_official && CPrivileges.hasPrivilege(mOrgItem.privileges, CPrivileges.UPGRADE));
		fetchMembers();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (reloadOnResume) {
			reloadOnResume = false;
			fetchMembers();
		}
	}

	@Override
	public void onStop() {
		// Cancels queued requests with this tag; a fetch still pending at this point is marked for
		// reload in onResume, and its progress dialog is dismissed here.
		Extension.cancelPendingRequests(request_tag);
		if (fetchPending) {
			fetchPending = false;
			reloadOnResume = true;
			Progressor.dismiss(getActivity());
		}
		super.onStop();
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		if (flag)
			Progressor.show(getActivity(), "", "Please wait...");
		else
			Progressor.dismiss();
	}

	final void onClickMemberAction(JMyOrgMember member, boolean editing) {
		Intent i = new Intent(getActivity(), MyOrgUpgradeMemberActivity.class);
		i.putExtra("member", member);
		i.putExtra("org_item", mOrgItem);
		i.putExtra("editing", editing);
		startActivity(i);
	}

	/**
	 * Replaces the list with a fresh one holding only entries whose is_official is false, in
	 * response order; for example, a response of three members with one official yields two rows.
	 */
	final void dataLoaded(String json) {
		JMyOrgMemberData data = JMyOrgMemberData.parseJson(json);
		memberData = new JMyOrgMemberData();
		// keep only the regular (non-official) members
		for (int i = 0; i < data.members.size(); i++) {
			if (!data.members.get(i).is_official) {
				memberData.members.add(data.members.get(i));
			}
		}
		memberAdapter.notifyDataSetChanged();
	}

	final void fetchMembers() {
		// Without a connection only a toast is shown: no dialog, no request, and fetchPending
		// keeps its value.
		if (!Utils.isInternetConnected(getActivity())) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}
		showBusy(true);

		StringRequest req = new StringRequest(Request.Method.POST, URL_get_members, /* listener */new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				fetchPending = false;
				showBusy(false);
				Extension.log("SUCCESS RESPONSE: " + response);
				dataLoaded(response);
			}
		}, /* error listener */new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				fetchPending = false;
				showBusy(false);
				Extension.log("ERROR RESPONSE: " + error.getMessage());
				showToast("Error getting messages!\nCheck your internet connection and try again.");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("organisation_id", String.valueOf(mOrgItem.organisation_id));
				params.put("get", "orgsmembers");

				Utils.dumpParams(URL_get_members, params);
				return params;
			}
		};// end request

		// Initial timeout 10000 ms, up to 3 retries, backoff multiplier 2: Volley adds twice the
		// current timeout after each failure, so the attempts time out at 10, 30, 90 and 270
		// seconds.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
		Extension.addToRequestQueue(getActivity(), req, request_tag);
		fetchPending = true;
	}

	private class ViewHolder {
		public NetworkImageView profileimageview;
		public TextView tvFirstname;
		public TextView tvDesignation;
		public TextView tvCompany;
		public TextView tvOrgDesignation;
		public TextView tvTimestamp;
		public Button btnAction;

		public void setOnClickListener(View.OnClickListener listener) {
			btnAction.setOnClickListener(listener);
		}

		/**
		 * Hides the field when the value is null, empty or only whitespace, for example "  " trims
		 * to length 0; otherwise it sets VISIBLE explicitly, because a recycled row may have
		 * hidden it.
		 */
		public void setText(TextView tv, String data) {
			if (data != null && !TextUtils.isEmpty(data) && data.trim().length() >= 1) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(data);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}

	View.OnClickListener memberUpdateClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			JMyOrgMember member = (JMyOrgMember) v.getTag();
			onClickMemberAction(member, false);
		}
	};

	private class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return memberData != null ? memberData.members.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return memberData != null ? memberData.members.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// Inflates a row and caches its views in a ViewHolder only when no recycled view is
			// given; recycled rows reuse the holder stored in their tag.
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_org_member, parent, false);
				holder = new ViewHolder();

				holder.profileimageview = (NetworkImageView) v.findViewById(R.id.profile_imageview);
				holder.tvFirstname = (TextView) v.findViewById(R.id.textFirstName);
				holder.tvDesignation = (TextView) v.findViewById(R.id.textDesignation);
				holder.tvCompany = (TextView) v.findViewById(R.id.textCompany);
				holder.tvOrgDesignation = (TextView) v.findViewById(R.id.textOrgDesignation);
				holder.tvTimestamp = (TextView) v.findViewById(R.id.textTimestamp);
				holder.btnAction = (Button) v.findViewById(R.id.btnAction);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			JMyOrgMember member = memberData.members.get(position);
			holder.setText(holder.tvFirstname, member.firstname);
			holder.setText(holder.tvDesignation, member.designation);
			holder.setText(holder.tvCompany, member.companyname);
			holder.tvOrgDesignation.setVisibility(View.GONE);
			holder.tvTimestamp.setText("Member since " + member.date);

			// Without an image URL the drawable is cleared, so a recycled row does not keep the
			// previous member's picture.
			if (!TextUtils.isEmpty(member.profileimage)) {
				holder.profileimageview.setImageUrl(member.profileimage, Extension.getImageLoader(getActivity()));
			} else {
				holder.profileimageview.setImageDrawable(null);
				holder.profileimageview.invalidate();
			}

			// The tag is reset on each bind, so a recycled button opens the member now shown, not
			// the one it was first bound to.
			if (canUpdate) {
				holder.btnAction.setVisibility(View.VISIBLE);
				holder.btnAction.setTag(member);
				holder.setOnClickListener(memberUpdateClickHandler);
			} else {
				holder.btnAction.setVisibility(View.GONE);
			}

			return v;
		}

	}

}
