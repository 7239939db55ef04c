/*
 * Runs the contact-picking screen for adding students. onCreate reads a selection limit and
 * teacher id from the launching intent, and the contacts fragment reads them back through the
 * listener methods. When the fragment reports several chosen contacts, their names and numbers are
 * posted as form fields to a web API through Extension's request queue, with a busy indicator
 * shown until the reply or error arrives. A success reply opens a dialog that either closes the
 * screen or keeps it for another round. The same activity also serves search intents, showing
 * filtered results and then blocking further searches.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddStudentsActivity extends FragmentActivity implements AddStudentsFragment.OnAddStudentsContactsListener{
	private static final String URL_send_students = "https://www.tutorportal.example/api/add_student.php";
	private static final String request_tag = "tag_request_add_students";
	
	/**
	 * Set only when launched by a search intent; onSearchRequested reads it to block a search from
	 * the results view.
	 */
	private boolean isSearchResultView = false;
	/**
	 * Limit on chosen contacts, handed to the fragment through getMaxSelectContacts; stays 10
	 * unless the intent sets max_contacts.
	 */
	private int max_select_contacts=10;
	/**
	 * Sent as teacher_id in the POST; stays empty when the intent carries no teacher_id.
	 */
	private String teacherId="";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not end onCreate, so the else branch is what keeps the rest from running
        // without a context.
        if (Extension.getContext() == null) {
    		Extension.log("ExtensionContext is null! exiting...");
    		finish();
    	}else{
    		// 1. get max_contacts and teacher id
    		Intent intent = getIntent();
    		// The hasExtra checks keep the defaults (10 and an empty id) when the caller omits a
    		// value.
    		if(intent.hasExtra("max_contacts"))
    			max_select_contacts = intent.getIntExtra("max_contacts", 10);
    		
    		if(intent.hasExtra("teacher_id"))
    			teacherId = intent.getStringExtra("teacher_id");
    		
    		// 2. set window title
    		setTitle("Add Students");
    			
             setContentView(R.layout.smac_add_students);
             
	         // A search intent reuses this activity to show filtered contacts. The layout must
	         // hold an AddStudentsFragment with id contact_list, or the cast or the call below
	         // fails.
	         if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
	         	String searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
	         	AddStudentsFragment mContactsListFragment = (AddStudentsFragment) getSupportFragmentManager().findFragmentById(R.id.contact_list);
	     		isSearchResultView = true;
	     		mContactsListFragment.setSearchQuery(searchQuery);
	     		String title = getString(R.string.contacts_list_search_results_title, searchQuery);
	     		setTitle(title);
	         }
    	}
    }
	
	@Override
	public boolean isSelectSingleContact(){
		// Always false, so the fragment is told this screen takes more than one contact.
		return false;
	}
	@Override
	public String getTeacherId(){
		return teacherId;
	}
	
	@Override
	public int getMaxSelectContacts(){
		return max_select_contacts;
	}
	
	@Override
	public void onContactSelected(Uri contactUri, String displayName) {
	}
	
	@Override
	public void onMultipleContactsSelected(String namesArray, String numbersArray){
		// Both values arrive as single strings and are passed unchanged to the server as
		// contactnameArr and phonenoArr.
		Extension.log("onMultipleContactsSelected()-NAMES: "+namesArray+ ", NUMBERS: "+numbersArray);
		sendContactsToServer(namesArray, numbersArray);
	}
	
	@Override
	public void onSelectionCleared() {
	}
	
	/**
	 * Reads the contact row at contactUri and, when HAS_PHONE_NUMBER is above zero, queries the
	 * phone table by that row's _ID and collects every NUMBER. The result is empty if the contact
	 * has no row or no numbers, and both cursors are closed before returning.
	 */
	public List<String> getPhoneNumbers(Uri contactUri) {
		List<String> phones = new ArrayList<String>();
		
		Uri PhoneCONTENT_URI = Phone.CONTENT_URI;
		String Phone_CONTACT_ID = Phone.CONTACT_ID;
		String NUMBER = Phone.NUMBER;
		
		Cursor cursor = getContentResolver().query(contactUri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME,Contacts.HAS_PHONE_NUMBER }, null, null, null);
		if (cursor.moveToFirst()) {
			String contact_id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			// The flag comes back as a string and is parsed; "0" skips the phone query.
			int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER)));
			if (hasPhoneNumber > 0) {
				Cursor phoneCursor = getContentResolver().query(PhoneCONTENT_URI, null, Phone_CONTACT_ID+ " = ?", new String[] { contact_id }, null);
				while (phoneCursor.moveToNext()) {
					String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
					phones.add(phoneNumber);
				}
				phoneCursor.close();
			}
		}
		cursor.close();
		return phones;
	}
	
	@Override
	public boolean onSearchRequested() {
		// In a search result view this returns false without calling super, so no nested search
		// starts.
		return !isSearchResultView && super.onSearchRequested();
	}
	
	final void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	final void showBusy(boolean flag){
		if(flag)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}
	
	final void sendContactsToServer(final String namesArray, final String numbersArray){
		Extension.log("sendContactsToServer()");
		// Without a connection only a toast is shown and nothing is queued.
		if(!Utils.isInternetConnected(this)){
			showToast("NO INTERNET!\nPlease check your internet connection and try again.");
		}else{
			// API trigger
			showBusy(true);
			// Both listeners below dismiss the busy indicator, since only they end the request.
			StringRequest req = new StringRequest(Request.Method.POST,URL_send_students, 
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							showBusy(false);
							Extension.log("SUCCESS.RESPONSE: "+response);
							onApiFinished(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showBusy(false);
							Extension.log("ERROR.RESPONSE: "+error.getMessage());
							showToast("Error occurred while sending data to server. Check internet connection and try again.");
						}
					}){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> params = new HashMap<String,String>();
							params.put("teacher_id", teacherId);
							params.put("contactnameArr", namesArray);
							params.put("phonenoArr", numbersArray);
							params.put("addstuds", "yes");
							
							Utils.dumpParams(URL_send_students, params);
							return params;
						}
					};
					
					
			// The tag lets Extension.cancelPendingRequests cancel it by name, as the leads
			// fragment does with its own tag.
			Extension.addToRequestQueue(this, req, request_tag, false);
		}
	}
	
	
	/**
	 * The response body is not read; any success reply shows the same message. The dialog cannot
	 * be cancelled by back press, so one of its two buttons must be used: Close also finishes the
	 * activity, Send To More only dismisses and leaves the list for another pick.
	 */
	final void onApiFinished(String respnose){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("SMS has been successfully sent to selected contacts.\n\nDo you want to send to more contacts?")
				   .setNegativeButton("Close", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	dialog.cancel();
		                    	finish();
		                    }
		           })
		           .setPositiveButton("Send To More", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}
}
