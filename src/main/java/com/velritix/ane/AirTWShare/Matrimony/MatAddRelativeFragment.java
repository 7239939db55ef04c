package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JMatRelative;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Form to add a relative (a contact who can be asked about the profile) to a matrimony profile,
 * or to edit one (createInstance(relative, true)). Name and number can be picked from the
 * contacts; the saved relative is handed back to MatManageRelativesActivity.
 */
public class MatAddRelativeFragment extends Fragment {
	private static final String URL_save_relative = "https://api.example/heads/save_relatives.php";
	private static final String request_tag = "save_relative_request_tag";

	JMatRelative relative;
	boolean editing;

	EditText editName, editPhone, editInfo;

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

	@Override
	public void onStop() {
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}

	final MatManageRelativesActivity getParentActivity() {
		return (MatManageRelativesActivity)getActivity();
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void showBusy(boolean flag) {
		if(flag) Progressor.show(getActivity(), "", "Please wait...");
		else Progressor.dismiss();
	}

	/** Fills in the contact picked from the contacts list. */
	public void populateData(String name, String number) {
		if(!TextUtils.isEmpty(name)) editName.setText(name);
		if(!TextUtils.isEmpty(number)) editPhone.setText(number);
	}

	final void onRelativeSaved(String response, JMatRelative formRelative) {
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
		if(!Utils.isInternetConnected(getActivity())) {
			showToast("No internet connection!\nPlease connect to internet and try again.");
			return;
		}

		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST,
			URL_save_relative,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: " + response);
					onRelativeSaved(response, formRelative);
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
				if(editing) params.put("autonum", String.valueOf(formRelative.autonum));
				params.put("relativename", formRelative.relativename);
				params.put("relativephone", formRelative.relativephone);
				params.put("relativeinfo", formRelative.relativeinfo);
				params.put(editing ? "update" : "add", "yes");

				Utils.dumpParams(URL_save_relative, params);
				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
		Extension.addToRequestQueue(getActivity(), req, request_tag);
	}
}
