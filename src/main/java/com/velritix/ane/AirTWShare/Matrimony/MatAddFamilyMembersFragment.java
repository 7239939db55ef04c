package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Form to add a family member to a matrimony profile, or to edit one (createInstance(member,
 * true)). The saved member is handed back to MatManageFamilyMembersActivity.
 */
public class MatAddFamilyMembersFragment extends Fragment {
	private static final String URL_save_family_member = "http://server.example/heads/save_familyinfo.php";
	private static final String request_tag = "save_family_member_request_tag";

	JFamilyMember member;
	boolean editing;

	Spinner spinnerRelationType, spinnerMaritalStatus;
	EditText editName, editEducation, editProfession, editCompanyname, editDesignation;

	public static MatAddFamilyMembersFragment createInstance(JFamilyMember member, boolean editing) {
		MatAddFamilyMembersFragment fragment = new MatAddFamilyMembersFragment();
		Bundle args = new Bundle();
		args.putParcelable(MatManageFamilyMembersActivity.KEY_ARGUMENT_MEMBER, member);
		args.putBoolean(MatManageFamilyMembersActivity.KEY_ISEDITING, editing);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		member = getArguments().getParcelable(MatManageFamilyMembersActivity.KEY_ARGUMENT_MEMBER);
		editing = getArguments().getBoolean(MatManageFamilyMembersActivity.KEY_ISEDITING, false) && member != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_add_family_member, container, false);

		spinnerRelationType = (Spinner)v.findViewById(R.id.spinner_relation_type);
		spinnerMaritalStatus = (Spinner)v.findViewById(R.id.spinner_marital_status);
		editName = (EditText)v.findViewById(R.id.edit_relation_name);
		editEducation = (EditText)v.findViewById(R.id.edit_education);
		editProfession = (EditText)v.findViewById(R.id.edit_profession);
		editCompanyname = (EditText)v.findViewById(R.id.edit_companyname);
		editDesignation = (EditText)v.findViewById(R.id.edit_designation);

		ArrayAdapter<CharSequence> relAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.relation_type_array, android.R.layout.simple_spinner_item);
		relAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRelationType.setAdapter(relAdapter);

		ArrayAdapter<CharSequence> maritalAdapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.marital_status_array, android.R.layout.simple_spinner_item);
		maritalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMaritalStatus.setAdapter(maritalAdapter);

		if(editing && savedInstanceState == null) {
			selectSpinnerItem(spinnerRelationType, member.relationtype);
			selectSpinnerItem(spinnerMaritalStatus, member.marital_status);
			editName.setText(member.relation_name);
			editEducation.setText(member.education);
			editProfession.setText(member.profession);
			editCompanyname.setText(member.companyname);
			editDesignation.setText(member.designation);
		}

		Button btnSave = (Button)v.findViewById(R.id.btnSave);
		btnSave.setText(editing ? "Update" : "Add");
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForm();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(editing ? "Edit Family Member" : "Add Family Member");
	}

	@Override
	public void onStop() {
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}

	final MatManageFamilyMembersActivity getParentActivity() {
		return (MatManageFamilyMembersActivity)getActivity();
	}

	final void selectSpinnerItem(Spinner spinner, String value) {
		for(int i = 0; i < spinner.getCount(); i++) {
			if(TextUtils.equals(value, spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		if(flag) Progressor.show(getActivity(), "", "Please wait...");
		else Progressor.dismiss();
	}

	static String textOf(EditText edit) {
		return edit.getText().toString().trim();
	}

	final JFamilyMember getFormMember() {
		return new JFamilyMember(editing ? member.autonum : 0,
				spinnerRelationType.getSelectedItem().toString(),
				textOf(editName),
				textOf(editProfession),
				textOf(editEducation),
				textOf(editCompanyname),
				textOf(editDesignation),
				spinnerMaritalStatus.getSelectedItem().toString());
	}

	/** The answer holds the saved member; its autonum identifies a newly added one. */
	final void onMemberSaved(String response, JFamilyMember formMember) {
		JFamilyMember saved = null;
		try {
			saved = JFamilyMember.parseJsonObject(new JSONObject(response));
		} catch(JSONException je) {
			Extension.log("JSONException while parsing save_familyinfo response in MatAddFamilyMembersFragment: " + je.getMessage());
		}
		if(saved == null) saved = formMember;

		showToast(editing ? "Family member updated!" : "Family member added!");
		if(editing) {
			getParentActivity().onMemberUpdated(saved);
		} else {
			getParentActivity().onBackPressed();
			getParentActivity().onMemberAdded(saved);
		}
	}

	public void submitForm() {
		final JFamilyMember formMember = getFormMember();
		if(TextUtils.isEmpty(formMember.relation_name)) {
			showToast("Please enter the name!");
			return;
		}
		if(!Utils.isInternetConnected(getActivity())) {
			showToast("No internet connection!\nPlease connect to internet and try again.");
			return;
		}

		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST,
			URL_save_family_member,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: " + response);
					onMemberSaved(response, formMember);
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
				params.put("matid", getParentActivity().getMatId());
				if(editing) params.put("autonum", String.valueOf(formMember.autonum));
				params.put("relationtype", formMember.relationtype);
				params.put("relation_name", formMember.relation_name);
				params.put("profession", formMember.profession);
				params.put("education", formMember.education);
				params.put("companyname", formMember.companyname);
				params.put("designation", formMember.designation);
				params.put("marital_status", formMember.marital_status);
				params.put(editing ? "update" : "add", "yes");

				Utils.dumpParams(URL_save_family_member, params);
				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
		Extension.addToRequestQueue(getActivity(), req, request_tag);
	}
}
