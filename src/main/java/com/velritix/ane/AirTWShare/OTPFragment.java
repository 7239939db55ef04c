/*
 * Runs a phone-verification screen where the user submits a one-time code, asks for it to be
 * resent, or switches to a new phone number. Each button leads to a method that builds a Volley
 * POST, shows a shared progress dialog, tags the request and queues it on a lazily created queue.
 * The response listeners close the dialog and report back by toast or, for a verified code, by
 * calling the host activity. The host must be an AddIndividualActivity, which supplies the user id
 * and receives the success callback.
 */
package com.velritix.ane.AirTWShare;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Models.JCountriesData;
import com.velritix.ane.AirTWShare.util.Progressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class OTPFragment extends Fragment {
	private static final String URL_send_otp = "https://api.example/heads/verifyOTP.php";
	private static final String URL_update_phone = "https://api.example/heads/update_phonenumber.php";
	private static final String URL_resend_otp = "https://api.example/heads/resendOTP.php";
	/**
	 * Tags let onStop cancel each kind of pending request by name; each request builder sets its
	 * own tag before queuing.
	 */
	private static final String tag_request = "tag_request_send_otp";
	private static final String tag_request_resend = "tag_request_resend_otp";
	private static final String tag_update_phone = "tag_update_phone";
	private static final String TAG = "OTPFragment";
	EditText editOTP;
	EditText editNewPhone;
	Spinner spinnerCountry;
	Button btnChangeNumber;
	ViewGroup layoutNewNumber;
	/**
	 * Created on the first request and kept until onDestroy, which stops it and resets it to null
	 * so a later request builds a new one.
	 */
	RequestQueue requestQ;

	/**
	 * Stays null until loadCountries parses the raw resource, then is reused both to fill the
	 * spinner and to look up dial codes.
	 */
	JCountriesData countries = null;

	public OTPFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_otp, container,
				false);
		// Views the click handlers read later are cached in fields; the submit and resend buttons
		// need no field because only their listeners use them.
		this.editOTP = (EditText) rootView.findViewById(R.id.edit_otp);
		this.editNewPhone = (EditText) rootView
				.findViewById(R.id.edit_new_phonenumber);
		this.layoutNewNumber = (ViewGroup) rootView
				.findViewById(R.id.layout_newnumber);
		this.spinnerCountry = (Spinner) rootView
				.findViewById(R.id.spinner_country);

		Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
		Button btnResend = (Button) rootView.findViewById(R.id.btn_resend);
		this.btnChangeNumber = (Button) rootView
				.findViewById(R.id.btn_change_number);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSubmit();
			}
		});
		btnResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickResend();
			}
		});
		btnChangeNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickChangePhoneNumber();
			}
		});
		return rootView;
	}

	/**
	 * Reads the raw countries resource into a string, closing the stream in every case, and parses
	 * it only when text was read; an IOException is printed and leaves countries as it was.
	 */
	final void loadCountries() {
		InputStream is = null;

		String json = "";

		try {
			is = this.getResources().openRawResource(R.raw.countries);
			json = loadTextFile(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!TextUtils.isEmpty(json)) {
			countries = new JCountriesData();
			countries.parseJson(json);
		}
	}

	/**
	 * Copies the stream in 4096-byte chunks until read reports no more bytes, then decodes the
	 * whole buffer at once as UTF-8, so a multi-byte character split across chunks still decodes
	 * correctly.
	 */
	private String loadTextFile(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int len;
		while ((len = inputStream.read(bytes)) > 0) {
			byteStream.write(bytes, 0, len);
		}

		return new String(byteStream.toByteArray(), "UTF8");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStop() {
		// Volley delivers no callbacks for cancelled requests, so the dialog those listeners would
		// have closed is dismissed here; the queue itself survives until onDestroy.
		if (this.requestQ != null) {
			this.requestQ.cancelAll(tag_request);
			this.requestQ.cancelAll(tag_request_resend);
			this.requestQ.cancelAll(tag_update_phone);
			Progressor.dismiss(getActivity());
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (this.requestQ != null) {
			this.requestQ.stop();
			this.requestQ = null;
		}
		super.onDestroy();
	}

	final String getUserId() {
		// The cast assumes the host is AddIndividualActivity; any other host throws
		// ClassCastException.
		return ((AddIndividualActivity) getActivity()).getUserId_2();
	}

	final void onClickResend() {
		String userid = getUserId();
		resendOTP(userid);
	}

	final void onClickSubmit() {
		// hide keyboard
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		String otp = this.editOTP.getText().toString();
		// An empty code is refused with a toast and never reaches the server; only a non-empty one
		// is posted with the user id.
		if (TextUtils.isEmpty(otp)) {
			Toast.makeText(getActivity(),
					"Please enter the OTP that you have received by SMS.",
					Toast.LENGTH_LONG).show();
		} else {
			String userid = ((AddIndividualActivity) getActivity())
					.getUserId_2();
			submitOTP(userid, otp);
		}
	}

	final void showToast(String msg, int duration) {
		Toast.makeText(getActivity(), msg, duration).show();
	}

	final void setupRequestQueue() {
		this.requestQ = Volley.newRequestQueue(getActivity()
				.getApplicationContext());
	}

	/**
	 * Sends user id, code and verify=yes as form fields; after closing the dialog, the success
	 * listener hands the reply text to checkResponse.
	 */
	final void submitOTP(final String user_id, final String otp) {
		if (this.requestQ == null) {
			setupRequestQueue();
		}

		StringRequest req = new StringRequest(Request.Method.POST, URL_send_otp,
		// SUCCESS LISTENER
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Extension.log("verifyOTP.php SUCCESS.RESPONSE: "
								+ response);
						Progressor.dismiss();
						checkResponse(response);
					}
				},
				// ERROR LISTENER
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Extension
								.log("verifyOTP.php FAIL.RESPONSE: "
										+ error.getMessage());
						Progressor.dismiss();
						showToast(
								"Error verifying OTP!\nCheck your internet connection and try again.",
								Toast.LENGTH_LONG);
					}
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", user_id);
				params.put("OTP", otp);
				params.put("verify", "yes");
				return params;
			}
		};

		// The dialog is shown before queuing, so it is already up when a fast response arrives and
		// dismisses it.
		Progressor.show(getActivity(), "", "Please wait...");
		req.setTag(tag_request);
		// Ten-second initial timeout, three retries, multiplier 2: Volley adds twice the current
		// timeout after each failure, so attempts wait 10, 30, 90 and 270 seconds before the error
		// listener runs.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));
		this.requestQ.add(req);
	}

	/**
	 * Expects a bare integer: 0 calls the activity's otpVerificationSuccess, 1 shows a mismatch
	 * toast, other numbers do nothing. Text Integer.valueOf cannot parse, including digits with
	 * surrounding whitespace or a newline, is only printed as a stack trace.
	 */
	final void checkResponse(String response) {
		try {
			int code = Integer.valueOf(response);
			if (code == 0) {
				AddIndividualActivity activity = (AddIndividualActivity) getActivity();
				activity.otpVerificationSuccess();
			} else if (code == 1) {
				showToast("OTP does not match!\nPlease enter correct OTP.",
						Toast.LENGTH_LONG);
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
	}

	/**
	 * Posts the user id with resend=OTP and shows the server's reply text as a long toast, using
	 * the same dialog and retry handling as submitOTP.
	 */
	final void resendOTP(final String user_id) {
		if (this.requestQ == null) {
			setupRequestQueue();
		}

		StringRequest req = new StringRequest(Request.Method.POST,
				URL_resend_otp,
				// SUCCESS LISTENER
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Extension.log("resendOTP.php SUCCESS.RESPONSE: "
								+ response);
						Progressor.dismiss();
						showToast(response, Toast.LENGTH_LONG);
					}
				},
				// ERROR LISTENER
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Extension
								.log("verifyOTP.php FAIL.RESPONSE: "
										+ error.getMessage());
						Progressor.dismiss();
						showToast(
								"Error resending OTP!\nCheck your internet connection and try again.",
								Toast.LENGTH_LONG);
					}
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", user_id);
				params.put("resend", "OTP");
				return params;
			}
		};

		Progressor.show(getActivity(), "", "Please wait...");
		req.setTag(tag_request_resend);
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));
		this.requestQ.add(req);
	}

	/**
	 * One button serves two steps: while the new-number panel is hidden, a press reveals it,
	 * relabels the button and fills the country spinner; once the panel is visible, each later
	 * press validates and sends the number.
	 */
	final void onClickChangePhoneNumber() {

		if (this.layoutNewNumber.getVisibility() == View.GONE) {
			this.layoutNewNumber.setVisibility(View.VISIBLE);
			this.btnChangeNumber.setText(R.string.btn_title_update_number);

			if (this.countries == null) {
				loadCountries();
			}
			ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					this.countries.getCountryNames());
			countryAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.spinnerCountry.setAdapter(countryAdapter);
			this.spinnerCountry.setSelection(this.countries
					.getIndexForCountry("India"));
		} else {
			// Trimming happens before the checks, so input made only of whitespace counts as
			// empty.
			String newnumber = this.editNewPhone.getText().toString().trim();
			if (newnumber == null || newnumber.isEmpty()) {
				showToast("Please enter new phone number!", Toast.LENGTH_LONG);
			} else if (!TextUtils.isDigitsOnly(newnumber)) {
				showToast("Please enter only digits in phone number.",
						Toast.LENGTH_LONG);
			} else {
				if (this.countries == null) {
					loadCountries();
				}
				String code = this.countries
						.getCodeForCountry(this.spinnerCountry.getSelectedItem()
								.toString().trim());
				// Dial code and number are joined with a dash; for example a code of 44 and the
				// input 7700900123 give 44-7700900123.
				newnumber = code.trim() + "-" + newnumber.trim();
				Extension.log("SENDING NEW NUMBER TO UPDATE: " + newnumber);
				updatePhoneNumber(newnumber);
			}
		}
	}

	/**
	 * Sends the combined number with update=phone and toasts the server's reply as it is;
	 * getParams reads the user id when Volley builds the body, not when this method is called.
	 */
	final void updatePhoneNumber(final String phonenumber) {
		if (this.requestQ == null) {
			setupRequestQueue();
		}

		StringRequest req = new StringRequest(Request.Method.POST,
				URL_update_phone,
				// SUCCESS LISTENER
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Extension.log("UPDATE PHONE RESPONSE SUCCESS: "
								+ response);
						Progressor.dismiss();
						showToast(response, Toast.LENGTH_LONG);
					}
				},
				// ERROR LISTENER
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Extension.log("UPDATE PHONE RESPONSE ERROR: "
								+ error.getMessage());
						Progressor.dismiss();
						showToast(
								"Error updating phone number!\nCheck your internet connection andr try again.",
								Toast.LENGTH_LONG);
					}
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", getUserId());
				params.put("phonenumber", phonenumber);
				params.put("update", "phone");
				return params;
			}
		};

		Progressor.show(getActivity(), "", "Please wait...");
		req.setTag(tag_update_phone);
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));
		this.requestQ.add(req);
	}

}
