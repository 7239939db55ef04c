package com.velritix.ane.AirTWShare.Matrimony;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatRelative;
import com.velritix.ane.AirTWShare.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Form to add a relative (a contact who can be asked about the profile) to a matrimony profile,
 * or to edit one (createInstance(relative, true)). Name and number can be picked from the
 * contacts; the saved relative is handed back to MatManageRelativesActivity.
 */
public class MatAddRelativeFragment extends MatSaveFormFragment<JMatRelative> {
	private static final String URL_save_relative = "https://api.example/heads/save_relatives.php";
	private static final String request_tag = "save_relative_request_tag";

	JMatRelative relative;

	EditText editName, editPhone, editInfo;

	public MatAddRelativeFragment() {
		super(URL_save_relative, request_tag);
	}

	public static MatAddRelativeFragment createInstance(JMatRelative relative, boolean editing) {
		MatAddRelativeFragment fragment = new MatAddRelativeFragment();
		Bundle args = new Bundle();
		args.putParcelable(MatManageRelativesActivity.KEY_ARGUMENT_RELATIVE, relative);
		args.putBoolean(MatManageRelativesActivity.KEY_ISEDITING, editing);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		relative = getArguments().getParcelable(MatManageRelativesActivity.KEY_ARGUMENT_RELATIVE);
		editing = getArguments().getBoolean(MatManageRelativesActivity.KEY_ISEDITING, false) && relative != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_add_relative, container, false);

		editName = (EditText)v.findViewById(R.id.edit_relative_name);
		editPhone = (EditText)v.findViewById(R.id.edit_relative_phone);
		editInfo = (EditText)v.findViewById(R.id.edit_relative_info);

		if(editing && savedInstanceState == null) {
			editName.setText(relative.relativename);
			editPhone.setText(relative.relativephone);
			editInfo.setText(relative.relativeinfo);
		}

		Button btnContacts = (Button)v.findViewById(R.id.btnContacts);
		btnContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getParentActivity().onClickBtnContacts(v);
			}
		});

		Button btnSave = (Button)v.findViewById(R.id.btnSave);
		btnSave.setText(editing ? "Update" : "Add");
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getParentActivity().onClickBtnSave(v);
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(editing ? "Edit Relative" : "Add Relative");
	}

	final MatManageRelativesActivity getParentActivity() {
		return (MatManageRelativesActivity)getActivity();
	}

	/** Fills in the contact picked from the contacts list. */
	public void populateData(String name, String number) {
		if(!TextUtils.isEmpty(name)) editName.setText(name);
		if(!TextUtils.isEmpty(number)) editPhone.setText(number);
	}

	@Override
	final String getMatId() {
		return getParentActivity().getMatId();
	}

	@Override
	final void putFormFields(Map<String, String> params, JMatRelative formRelative) {
		params.put("relativename", formRelative.relativename);
		params.put("relativephone", formRelative.relativephone);
		params.put("relativeinfo", formRelative.relativeinfo);
	}

	@Override
	final void onFormSaved(String response, JMatRelative formRelative) {
		JMatRelative saved = null;
		try {
			saved = JMatRelative.parseJsonObject(new JSONObject(response));
		} catch(JSONException je) {
			Extension.log("JSONException while parsing save_relatives response in MatAddRelativeFragment: " + je.getMessage());
		}
		if(saved == null) saved = formRelative;

		showToast(editing ? "Relative updated!" : "Relative added!");
		MatManageRelativesActivity act = getParentActivity();
		act.onBackPressed();
		act.onRelativeAdded(saved);
	}

	public void submitForm() {
		final JMatRelative formRelative = new JMatRelative(editing ? relative.autonum : 0,
				editName.getText().toString().trim(),
				editPhone.getText().toString().trim(),
				editInfo.getText().toString().trim());
		if(TextUtils.isEmpty(formRelative.relativename)) {
			showToast("Please enter the name of the relative!");
			return;
		}
		if(TextUtils.isEmpty(formRelative.relativephone)) {
			showToast("Please enter the phone number of the relative!");
			return;
		}
		postForm(formRelative, formRelative.autonum);
	}
}
