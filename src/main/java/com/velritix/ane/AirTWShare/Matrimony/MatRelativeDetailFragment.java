/*
 * Shows one relative's name, phone and details, and lets the user edit or delete that entry from
 * within MatManageRelativesActivity. The relative arrives as a parcelable argument set by
 * createInstance and is read back in onCreate. Deleting takes two passes through deleteRelative,
 * guarded by deleteConfirmed. The button clears the flag, so the first pass shows a confirmation
 * dialog; the dialog's Delete button sets the flag and calls again to post the request. A
 * successful response notifies the activity through onRelativeDeleted, and requests under this
 * fragment's tag are cancelled in onStop.
 */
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
import com.velritix.ane.AirTWShare.Models.JMatRelative;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatRelativeDetailFragment extends Fragment {
	public static final String URL_delete_relative = "http://backend.example/heads/delete_relatives.php";
	public static final String request_tag = "delete_relative_request_tag";

	/**
	 * The relative travels in the arguments bundle rather than a constructor, so it is still
	 * available when the framework recreates the fragment.
	 */
	public static MatRelativeDetailFragment createInstance(JMatRelative relativeInfo) {
		MatRelativeDetailFragment fragment = new MatRelativeDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable("key_argument_relative", relativeInfo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must hold a relative under this key, because onCreateView dereferences it
		// without a check.
		relative = getArguments().getParcelable("key_argument_relative");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_relative_detail, container, false);
		setFieldValue(v, R.id.textRelativeName, relative.relativename);
		setFieldValue(v, R.id.textPhoneNumber, relative.relativephone);
		// Details are optional; when the details field is empty, the layout's own text in
		// textDetails is left as it is.
		if(!TextUtils.isEmpty(relative.relativeinfo)) setFieldValue(v, R.id.textDetails, relative.relativeinfo);

		Button btnDelete = (Button)v.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag makes every button press go through the confirmation dialog
				// first.
				deleteConfirmed = false;
				deleteRelative();
			}
		});
		Button btnEdit = (Button)v.findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editRelative();
			}
		});

		return v;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Requests queued through Extension under this tag are cancelled once the fragment stops,
		// so a late response is not handled for a hidden screen.
		Extension.cancelPendingRequests(MatRelativeDetailFragment.request_tag);
	}

	// =========================================================
	// Attributes
	// =========================================================

	JMatRelative relative;
	/**
	 * Set only by the dialog's Delete button, and cleared again at the start of the second pass in
	 * deleteRelative.
	 */
	private boolean deleteConfirmed = false;

	// =========================================================
	// Private methods
	// =========================================================

	final void setFieldValue(View parent, int id, String data) {
		TextView tv = (TextView)parent.findViewById(id);
		tv.setText(data);
	}

	/**
	 * This cast throws if the fragment is hosted by any other activity.
	 */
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

	/**
	 * The activity's back handling runs before it is asked to edit this same relative.
	 */
	final void editRelative() {
		getParentActivity().onBackPressed();
		getParentActivity().onClickEditRelative(relative);
	}

	final void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Delete Relative?");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		String msg = String.format(Locale.getDefault(), "Name: %s\nContact No: %s\n\nDelete this relative?",
			relative.relativename, relative.relativephone);
		builder.setMessage(msg);
		// The dialog cannot be dismissed by Back or by touching outside, so the user must choose
		// Delete or Cancel.
		builder.setCancelable(false);
		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteConfirmed = true;
				deleteRelative();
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

	final void onRelativeDeleted() {
		showToast("Successfully deleted relative: " + relative.relativename + " (" + relative.relativephone + ")");
		getParentActivity().onRelativeDeleted(relative);
	}

	final void deleteRelative() {
		// First pass: with no confirmation yet, only the dialog is shown.
		if(!deleteConfirmed) {
			confirmDelete();
			return;
		}

		// The flag is reset before the checks, so a failed connectivity check or request requires
		// a fresh confirmation.
		deleteConfirmed = false;
		if(!Utils.isInternetConnected(getActivity())) {
			showToast("No internet connection!\nPlease connect to internet and try again.");
			return;
		}

		showBusy(true);
		StringRequest req = new StringRequest(Request.Method.POST,
			URL_delete_relative,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: " + response);
					onRelativeDeleted();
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
				// autonum identifies the row to remove, and "delete" is always sent as "yes".
				params.put("autonum", String.valueOf(relative.autonum));
				params.put("delete", "yes");

				Utils.dumpParams(URL_delete_relative, params);
				return params;
			}
		};
		// Initial timeout of 10 s, up to 3 retries, and the timeout grows by twice its current
		// value on each retry.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
		// Queued through Extension under request_tag, which is the tag onStop cancels.
		Extension.addToRequestQueue(getActivity(), req, request_tag);
	}
}
