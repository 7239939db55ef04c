package com.velritix.ane.AirTWShare.functions;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the phone's contacts (one row per name, numbers longer than four characters, as
 * GetContactsFunction does) and uploads them for the member. The outcome reaches ActionScript as
 * a CONTACTS_UPLOADED status event with SUCCESS or FAILED.
 */
public class UploadContactsFunction extends BaseFunction {

	private static final String URL_upload_contacts = "http://api.example/heads/upload_contacts.php";
	private static final String request_tag = "upload_contacts_request";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		super.call(context, args);
		Extension.log("UploadContactsFunction()");
		Activity activity = context.getActivity();

		final String user_id = Utils.getMemberId(activity);
		final String contacts = readContacts(activity).toString();

		StringRequest req = new StringRequest(Request.Method.POST, URL_upload_contacts,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Extension.log("upload_contacts.php SUCCESS.RESPONSE: " + response);
						Extension.dispatchEvent("CONTACTS_UPLOADED", "SUCCESS");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Extension.log("upload_contacts.php FAIL.RESPONSE: " + error.getMessage());
						Extension.dispatchEvent("CONTACTS_UPLOADED", "FAILED");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", user_id);
				params.put("contacts", contacts);
				params.put("upload", "contacts");
				return params;
			}
		};

		Extension.addToRequestQueue(activity, req, request_tag, false);
		return null;
	}

	/**
	 * Returns a JSON array of {"name","number"} objects.
	 */
	private JSONArray readContacts(Activity activity) {
		JSONArray arr = new JSONArray();
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};
		Cursor people = activity.getContentResolver().query(uri, projection, null, null, null);
		if (people == null) return arr;
		Map<String, String> added = new HashMap<String, String>();
		try {
			int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			while (people.moveToNext()) {
				String name = people.getString(indexName);
				String number = people.getString(indexNumber);
				if (number == null || number.length() <= 4 || added.containsKey(name))
					continue;
				added.put(name, "");
				JSONObject obj = new JSONObject();
				obj.put("name", name);
				obj.put("number", number);
				arr.put(obj);
			}
		} catch (JSONException je) {
			je.printStackTrace();
		} finally {
			people.close();
		}
		return arr;
	}
}
