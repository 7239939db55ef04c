package com.velritix.ane.AirTWShare.Matrimony;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JFamilyMember;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows one family member of a matrimony profile, with Edit (opens MatAddFamilyMembersFragment)
 * and Delete.
 */
public class MatFamilyMemberDetailFragment extends Fragment {
	public static final String URL_delete_family_member = "http://server.example/heads/delete_familyinfo.php";
	public static final String request_tag = "delete_family_member_request_tag";

	public static MatFamilyMemberDetailFragment createInstance(JFamilyMember member) {
		MatFamilyMemberDetailFragment fragment = new MatFamilyMemberDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable(MatManageFamilyMembersActivity.KEY_ARGUMENT_MEMBER, member);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		member = getArguments().getParcelable(MatManageFamilyMembersActivity.KEY_ARGUMENT_MEMBER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_family_member_detail, container, false);
		setFieldValue(v, R.id.textRelationType, member.relationtype);
		setFieldValue(v, R.id.textName, member.relation_name);
		setFieldValue(v, R.id.textEducation, member.education);
		setFieldValue(v, R.id.textProfession, member.profession);
		setFieldValue(v, R.id.textCompanyname, member.companyname);
		setFieldValue(v, R.id.textDesignation, member.designation);
		setFieldValue(v, R.id.textMaritalStatus, member.marital_status);

		Button btnDelete = (Button)v.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteConfirmed = false;
				deleteMember();
			}
		});
		Button btnEdit = (Button)v.findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editMember();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(member.relationtype);
	}

	@Override
	public void onStop() {
		super.onStop();
		Extension.cancelPendingRequests(MatFamilyMemberDetailFragment.request_tag);
	}

	// =========================================================
	// Attributes
	// =========================================================

	JFamilyMember member;
	private boolean deleteConfirmed = false;

	// =========================================================
	// Private methods
	// =========================================================

	final void setFieldValue(View parent, int id, String data) {
		TextView tv = (TextView)parent.findViewById(id);
		tv.setText(":   " + (TextUtils.isEmpty(data) ? "-" : data));
	}

	final MatManageFamilyMembersActivity getParentActivity() {
		return (MatManageFamilyMembersActivity)getActivity();
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		if(flag) Progressor.show(getActivity(), "", "Please wait...");
		else Progressor.dismiss();
	}

	final void editMember() {
		getParentActivity().onBackPressed();
		getParentActivity().onClickEditFamilyMember(member);
	}

	final void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete Family Member?");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		String msg = String.format(Locale.getDefault(), "%s: %s\n\nDelete this family member?",
			member.relationtype, member.relation_name);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteConfirmed = true;
				deleteMember();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteConfirmed = false;
			}
		});
		builder.create().show();
	}

	final void onMemberDeleted() {
		showToast("Successfully deleted family member: " + member.relation_name + " (" + member.relationtype + ")");
		getParentActivity().onMemberDeleted(member);
	}

	final void deleteMember() {
		if(!deleteConfirmed) {
			confirmDelete();
			return;
		}

		deleteConfirmed = false;
		if(!Utils.isInternetConnected(getActivity())) {
			showToast("No internet connection!\nPlease connect to internet and try again.");
			return;
		}

		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST,
			URL_delete_family_member,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: " + response);
					onMemberDeleted();
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR.RESPONSE: " + error.getMessage());
					showToast("Error connecting to server!\nPlease check your internet connection and try again.");
				}
			}
		) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("autonum", String.valueOf(member.autonum));
				params.put("matid", getParentActivity().getMatId());
				params.put("delete", "yes");

				Utils.dumpParams(URL_delete_family_member, params);
				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
		Extension.addToRequestQueue(getActivity(), req, request_tag);
	}
}
