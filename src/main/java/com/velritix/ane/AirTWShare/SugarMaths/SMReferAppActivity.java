/*
 * Lets a teacher pick contacts and send them a referral for the app through a server POST.
 * SelectContactsBaseActivity handles contact picking and calls back here; only the multi-contact
 * callback leads to a request, made by sendContactsToServer, whose success shows onApiFinished's
 * dialog. The teacher id from the start intent is both returned to the base class through
 * getTeacherId and posted with the contacts, and requests queued under this activity's tag are
 * cancelled in onStop.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.Dialogs.HelpPopupDialog;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SMReferAppActivity extends SelectContactsBaseActivity {

	private static final String URL_refer_app_link = "https://app-server.example/api/refer_app.php";
	private static final String request_tag = "tag_request_referapp";
	/**
	 * Preference key for the first-run check, so the help popup appears only while
	 * Utils.isFirstTime reports true for it.
	 */
	private static final String key = "teacher_panel_more_refer_app";
	private static final String msg = "You can refer Sugar Maths app to your friends and relatives here";
	
	/**
	 * Read from the "teacher_id" extra; it is null when the extra is absent.
	 */
	String mTeacherId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTeacherId = getIntent().getStringExtra("teacher_id");
		setTitle("Refer App...");
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// popup help dialog if first time
		if(Utils.isFirstTime(this, key)) {
			HelpPopupDialog dlg = new HelpPopupDialog();
			dlg.show(getSupportFragmentManager(), key, msg, null);
		}
	}
	
	@Override
	public void onContactSelected(Uri contactUri, String displayName) {
		Extension.log("SMReferAppActivity.onContactSelected().displayName: " + displayName);
	}

	@Override
	public void onSelectionCleared() {
		Extension.log("SMReferAppActivity.onSelectionCleared ()");
	}

	@Override
	public void onMultipleContactsSelected(String namesArray, String numbersArray) {
		sendContactsToServer(namesArray, numbersArray);
	}

	@Override
	public String getTeacherId() {
		return mTeacherId;
	}

	@Override
	public String getMessageType() {
		return "referapp";
	}

	@Override
	protected void onStop() {
		// Cancelling with this tag stops Volley from delivering responses to this activity after
		// it is stopped.
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}
	
	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	final void showBusy(boolean flag) {
		if(flag)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}

	final void sendContactsToServer(final String namesArray, final String numbersArray) {
		if(!Utils.isInternetConnected(this)) {
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
		}
		else {
			showBusy(true);
			StringRequest req = new StringRequest(
							Request.Method.POST, 
							URL_refer_app_link, 
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									showBusy(false);
									Extension.log("SUCCESS.RESPONSE: " + response);
									onApiFinished(response);
								}
							}, 
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									showBusy(false);
									Extension.log("ERROR.RESPONSE: " + error.getMessage());
									showToast("Error occurred while sending data to server. Check internet connection and try again.");
								}
							}) 
			{
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("teacher_id",	mTeacherId);
					params.put("contactnameArr",	namesArray);
					params.put("phonenoArr", 	numbersArray);
					params.put("referapp",		"yes");
					Utils.dumpParams(URL_refer_app_link, params);
					return params;
				}
			};
			
			// 30-second timeout with zero retries, so the referral request is sent only once.
			req.setRetryPolicy(new DefaultRetryPolicy((int)TimeUnit.SECONDS.toMillis(30), 0, 1.0f));
			Extension.addToRequestQueue(this, req, request_tag, false);
		}
	}
	
	/**
	 * The response body is not inspected; any successful response shows this dialog, which cannot
	 * be dismissed without a choice: Close finishes the activity and Send To More keeps it open
	 * for another selection.
	 */
	final void onApiFinished(String respnose) {
		new AlertDialog.Builder(this)
		.setMessage("Referral SMS has been successfully sent to selected contacts.\n\nDo you want to send to more contacts?")
		.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		})
		.setNegativeButton("Send To More", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setCancelable(false)
		.create().show();
	}
}
