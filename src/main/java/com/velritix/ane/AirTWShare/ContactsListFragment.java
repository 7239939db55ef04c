package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Models.JReferralData;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's contacts that have a phone number, sorted by name, filtered by the search query.
 * When the host selects a single contact, a tap hands the contact to the host; otherwise contacts
 * are checked and referred together with the "Refer" button, and the member counts as having
 * done the referrals once at least MIN_REFERRALS are on record.
 */
public class ContactsListFragment extends ListFragment {

	private static final String URL_save_referrals = "http://api.example/heads/save_referrals.php";
	private static final String request_tag = "save_referrals_request";
	public static final int MIN_REFERRALS = 5;

	private static final String[] PROJECTION = {
			Contacts._ID,
			Contacts.DISPLAY_NAME_PRIMARY
	};

	/**
	 * Implemented by the activity that holds this fragment.
	 */
	public interface OnContactsInteractionListener {
		void onContactSelected(Uri contactUri, String displayName);

		void onSelectionCleared();

		boolean isSelectSingleContact();
	}

	private OnContactsInteractionListener mListener;
	private SimpleCursorAdapter mAdapter;
	private String mSearchTerm;

	public ContactsListFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnContactsInteractionListener)
			mListener = (OnContactsInteractionListener) context;
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	final boolean isSingleSelect() {
		return mListener == null || mListener.isSelectSingleContact();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		boolean single = isSingleSelect();
		ListView lv = getListView();
		if (!single) {
			Button btnRefer = new Button(getActivity());
			btnRefer.setText("Refer Selected Contacts");
			btnRefer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickRefer();
				}
			});
			lv.addHeaderView(btnRefer);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		mAdapter = new SimpleCursorAdapter(getActivity(),
				single ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice,
				null,
				new String[] { Contacts.DISPLAY_NAME_PRIMARY },
				new int[] { android.R.id.text1 },
				0);
		setListAdapter(mAdapter);
		setEmptyText("No contacts found.");

		loadContacts();
	}

	@Override
	public void onDestroy() {
		Extension.cancelPendingRequests(request_tag);
		Progressor.dismiss(getActivity());
		if (mAdapter != null) mAdapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Filters the list by the given name; null or empty shows all contacts again.
	 */
	public void setSearchQuery(String query) {
		mSearchTerm = TextUtils.isEmpty(query) ? null : query;
		if (mAdapter != null) {
			clearSelection();
			loadContacts();
		}
	}

	final void loadContacts() {
		Activity activity = getActivity();
		if (activity == null) return;
		Uri uri = mSearchTerm == null ? Contacts.CONTENT_URI
				: Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchTerm));
		String selection = Contacts.HAS_PHONE_NUMBER + "=1 AND " + Contacts.DISPLAY_NAME_PRIMARY + "<>''";
		Cursor c = null;
		try {
			c = activity.getContentResolver().query(uri, PROJECTION, selection, null, Contacts.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE");
		} catch (RuntimeException e) {
			e.printStackTrace();
			Extension.log("ContactsListFragment: contacts query failed: " + e.getMessage());
		}
		mAdapter.changeCursor(c);
	}

	final void clearSelection() {
		ListView lv = getListView();
		if (lv != null) lv.clearChoices();
		if (mListener != null) mListener.onSelectionCleared();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!isSingleSelect()) return; // the list view toggles the check
		Cursor c = (Cursor) l.getItemAtPosition(position);
		if (c == null || mListener == null) return;
		String name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME_PRIMARY));
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		mListener.onContactSelected(contactUri, name);
	}

	/**
	 * The first phone number of a contact, or "" when it has none.
	 */
	final String getPhoneNumber(long contactId) {
		String number = "";
		Cursor pc = getActivity().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) }, null);
		if (pc != null) {
			if (pc.moveToFirst()) number = pc.getString(0);
			pc.close();
		}
		return number;
	}

	final void onClickRefer() {
		long[] ids = getListView().getCheckedItemIds();
		if (ids.length == 0) {
			Toast.makeText(getActivity(), "Please select the contacts to refer.", Toast.LENGTH_SHORT).show();
			return;
		}
		JSONArray contacts = new JSONArray();
		try {
			for (long cid : ids) {
				Cursor c = getActivity().getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, cid),
						PROJECTION, null, null, null);
				String name = "";
				if (c != null) {
					if (c.moveToFirst()) name = c.getString(1);
					c.close();
				}
				String number = getPhoneNumber(cid);
				if (TextUtils.isEmpty(number)) continue;
				JSONObject o = new JSONObject();
				o.put("name", name);
				o.put("number", number);
				contacts.put(o);
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
		if (!Utils.isInternetConnected(getActivity())) {
			Toast.makeText(getActivity(), "No Internet Connection!\nTry again.", Toast.LENGTH_LONG).show();
			return;
		}
		sendReferrals(contacts.toString());
	}

	final void onReferralsSaved(String response) {
		JReferralData rd = new JReferralData();
		rd.parseJson(response);
		int count = rd.referrals.size();
		Extension.log("ContactsListFragment: referrals on record: " + count);
		if (count >= MIN_REFERRALS) {
			Utils.setReferralsDone(getActivity(), true);
			Toast.makeText(getActivity(), "Thank you for referring your contacts!", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), "Referred! Please refer " + (MIN_REFERRALS - count) + " more contact(s).", Toast.LENGTH_LONG).show();
		}
		clearSelection();
	}

	final void sendReferrals(final String contactsJson) {
		final String userId = Utils.getMemberId(getActivity());
		Progressor.show(getActivity(), "", "Please wait...");
		StringRequest req = new StringRequest(Request.Method.POST, URL_save_referrals, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Progressor.dismiss();
				Extension.log("save_referrals.php SUCCESS.RESPONSE: " + response);
				if (isAdded()) onReferralsSaved(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Progressor.dismiss();
				Extension.log("save_referrals.php FAIL.RESPONSE: " + error.getMessage());
				if (isAdded())
					Toast.makeText(getActivity(), "Error communicating with server!\nCheck your internet connection and try again.", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", userId);
				params.put("contacts", contactsJson);
				params.put("refer", "yes");
				Utils.dumpParams(URL_save_referrals, params);
				return params;
			}
		};
		Extension.addToRequestQueue(getActivity(), req, request_tag, false);
	}
}
