/*
 * Shows the current education, profession and annual-income preferences, and posts the full
 * partner-preference set to the server when the host activity calls savePrefs. When the activity
 * is created it reads the preferences from the host listener, writes each value under a bold
 * label, and seeds the listener's education list with the stored value. A save copies the
 * preferences through a Parcel and posts a form built from the stored fields plus the values now
 * on screen or gathered by the listener. On success it hands the updated copy back through the
 * listener. The Volley queue is created on the first save and is cancelled and stopped in
 * onDestroy.
 */
package com.velritix.ane.AirTWShare.Matrimony;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JPartnerPrefs;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MatProfessionalPrefsFragment extends Fragment {
	/**
	 * Host activity, cast in onAttach; it supplies the preferences, the id and the joined
	 * education list, and receives the saved copy.
	 */
	MatSearchDataListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here with a logged message, rather
		// than at the first listener call.
		try {
			mListener = (MatSearchDataListener) activity;
		} catch(ClassCastException cce) {
			String str = activity.toString() + " must implement MatSearchDataListener!";
			Extension.log(str);
			throw new ClassCastException(str);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mat_professional_prefs, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fields below are dereferenced directly, so the host must supply non-null preferences
		// by this point.
		prefs = mListener.getPartnerPrefs();

		// formatTitle searches the activity's view tree, which by this callback already contains
		// this fragment's inflated layout.
		formatTitle(R.id.textEducation, R.string.label_education, prefs.education);
		formatTitle(R.id.textProfession, R.string.label_profession, prefs.profession);
		formatTitle(R.id.textIncomeRange, R.string.label_annual_income, prefs.annual_income);

		// Resetting and then seeding the list means getEducation returns the stored education when
		// the user picks nothing new.
		mListener.initEducation();
		mListener.onEducationSelected(prefs.education); // what textEducation shows
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Cancelling by tag before stopping the queue keeps the response listeners from running
		// after the fragment is gone.
		if(requestQ != null) {
			requestQ.cancelAll(request_tag);
			requestQ.stop();
			requestQ = null;
		}
		super.onDestroy();
	}

	// =========================================================
	// Private attrs
	// =========================================================

	private static final String URL_save_prefs = "http://backend.example/heads/add_partner_preferences.php";
	private static final String request_tag = "tag_request";

	RequestQueue requestQ;

	/**
	 * prefs is the host's object and is only read here; newprefs is the copy made by each save,
	 * which receives the edited fields and is what onPrefsSaved passes on.
	 */
	JPartnerPrefs prefs = null;
	JPartnerPrefs newprefs = null;

	// =========================================================
	// Private methods
	// =========================================================

	final void formatTitle(int controlId, int titleId, String curValue) {
		TextView tv = (TextView)getActivity().findViewById(controlId);
		String title = getResources().getString(titleId);
		// The text is the label followed directly by the value, and only the label's range is
		// bold. A null value is concatenated as the text "null". getAnnualIncome and getProfession
		// later cut this text at its first ':'.
		SpannableStringBuilder str = new SpannableStringBuilder(title + curValue);
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(str);
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	final void setupRequestQueue() {
		requestQ = Volley.newRequestQueue(getActivity());
	}

	final void showBusy(boolean flag) {
		if(flag) Progressor.show(getActivity(), "", "Please wait...");
		else Progressor.dismiss();
	}

	final void onPrefsSaved(String response) {
		mListener.onPrefsSaved(newprefs);
	}

	public void savePrefs() {
		// The offline check comes before the copy and the progress indicator, so a failed check
		// changes nothing.
		if(!Utils.isInternetConnected(getActivity())) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			return;
		}

		// Writing prefs to a Parcel, rewinding to position 0 and reading it back through CREATOR
		// produces a separate JPartnerPrefs, so the edited fields go into newprefs rather than
		// into the host's object.
		Parcel p = Parcel.obtain();
		prefs.writeToParcel(p, 0);
		p.setDataPosition(0);
		newprefs = JPartnerPrefs.CREATOR.createFromParcel(p);
		p.recycle();

		showBusy(true);
		// The queue is created on the first save only and is reused by later saves until
		// onDestroy.
		if(requestQ == null) setupRequestQueue();
		StringRequest req = new StringRequest(Request.Method.POST,
			URL_save_prefs,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS RESPONSE: " + response);
					onPrefsSaved(response);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR RESPONSE: " + error.getMessage());
					showToast("Error connecting to server!\nCheck your internet and try again.");
				}
			}
		) {
			// Volley calls getParams when it builds the request body, so the on-screen values are
			// read then, and newprefs gets its income, education and profession from that call
			// before the success listener passes it on.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("matid", getMatId());
				// Basic info
				params.put("age", prefs.age);
				params.put("height", prefs.height);
				params.put("body_type", prefs.body_type);
				params.put("complexion", prefs.complexion);
				// These three values come from the screen and the listener rather than from prefs,
				// and each getter also stores its value into newprefs.
				params.put("annual_income", getAnnualIncome());
				params.put("income_currency", prefs.income_currency);
				params.put("education", getEducation());
				params.put("profession", getProfession());
				params.put("marital_status", prefs.marital_status);
				params.put("kuja_dosham", prefs.kuja_dosham);
				// Position/Location
				params.put("country", prefs.country);
				params.put("state", prefs.state);
				params.put("city", prefs.city);
				// Religion
				params.put("religion", prefs.religion);
				params.put("language", prefs.language);
				params.put("community", prefs.community);
				params.put("sub_caste", prefs.sub_caste);
				params.put("star", prefs.star);
				params.put("gotram", prefs.gotram);
				params.put("religion_id", prefs.religion_id);

				Utils.dumpParams(URL_save_prefs, params);
				return params;
			}
		};
		req.setTag(request_tag);
		// Initial timeout of 10 s, up to 3 retries, backoff multiplier 2: each retry adds twice
		// the current timeout, so the attempts wait 10, 30, 90 and 270 s.
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2));
		requestQ.add(req);
	}

	final String getAnnualIncome() {
		TextView tv = (TextView)getActivity().findViewById(R.id.textIncomeRange);
		String result = tv.getText().toString();
		// Keeps the text after the first ':', so "Label:5-10" gives "5-10"; with no colon, indexOf
		// returns -1 and the whole text is kept.
		result = result.substring(result.indexOf(":") + 1);
		newprefs.annual_income = result;
		return result;
	}

	final String getEducation() {
		// Comma-joined list from the host's education selections, seeded in onActivityCreated.
		newprefs.education = mListener.getEducation();
		return newprefs.education;
	}

	final String getProfession() {
		TextView tv = (TextView)getActivity().findViewById(R.id.textProfession);
		String result = tv.getText().toString();
		result = result.substring(result.indexOf(":") + 1);
		newprefs.profession = result;
		return result;
	}

	final String getMatId() {
		return mListener.getMatId();
	}
}
