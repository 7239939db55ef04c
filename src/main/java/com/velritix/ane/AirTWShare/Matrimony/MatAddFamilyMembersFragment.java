package com.velritix.ane.AirTWShare.Matrimony;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JFamilyMember;
import com.velritix.ane.AirTWShare.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Form to add a family member to a matrimony profile, or to edit one (createInstance(member,
 * true)). The saved member is handed back to MatManageFamilyMembersActivity.
 */
public class MatAddFamilyMembersFragment extends MatSaveFormFragment<JFamilyMember> {
	private static final String URL_save_family_member = "https://server.example/heads/save_familyinfo.php";
	private static final String request_tag = "save_family_member_request_tag";

	JFamilyMember member;

	Spinner spinnerRelationType, spinnerMaritalStatus;
	EditText editName, editEducation, editProfession, editCompanyname, editDesignation;

	public MatAddFamilyMembersFragment() {
		super(URL_save_family_member, request_tag);
	}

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
	@Override
	final String getMatId() {
		return getParentActivity().getMatId();
	}

	@Override
	final void putFormFields(Map<String, String> params, JFamilyMember formMember) {
		params.put("relationtype", formMember.relationtype);
		params.put("relation_name", formMember.relation_name);
		params.put("profession", formMember.profession);
		params.put("education", formMember.education);
		params.put("companyname", formMember.companyname);
		params.put("designation", formMember.designation);
		params.put("marital_status", formMember.marital_status);
	}

	@Override
	final void onFormSaved(String response, JFamilyMember formMember) {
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
		postForm(formMember, formMember.autonum);
	}
}
