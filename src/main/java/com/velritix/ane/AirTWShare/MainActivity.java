/*
 * Makes sure a stored search filter holds location and language values before opening the members
 * list. Depending on the function extra read in onCreate, it may open the messages list instead.
 * One CSearchFilter is loaded in onCreate and shared by every method here. Missing location or
 * language values are filled with defaults before ViewMembersActivity starts with them as extras.
 * Results from the location and language pickers update the filter and move on. Any non-OK result,
 * and an OK result from the members or messages screens, finishes this activity.
 */
package com.velritix.ane.AirTWShare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.velritix.ane.AirTWShare.util.CSearchFilter;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell which launched screen a returned result
     * belongs to.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_CASTE = 2;
    private static final int REQUEST_CONTACTS = 3;
    private static final int FROM_VIEW_MEMBERS = 4;
    private static final int FROM_VIEW_MESSAGES = 5;

    private CSearchFilter sf;
	
    Handler mHandler = new Handler();
    /**
     * Re-runs the filter check on the UI thread. It is posted after all filters are cleared, so
     * the defaults are written again and the members list opens.
     */
    Runnable startOver = new Runnable() {
        @Override
        public void run() {
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					onClickViewMembers(null);
				}
			});
            
        }
    	
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A missing function extra, or any value other than the two below, starts nothing from
        // here.
        String func = getIntent().getStringExtra("function");
        sf = new CSearchFilter(this);
	    // Filters must be loaded before either branch below reads them through sf.
	    sf.loadFilters();

	    
	    if (TextUtils.equals(func, "view_members")) {
            this.onClickViewMembers(null);
        } else if (TextUtils.equals(func, "view_messages")) {
            this.onClickViewMessages(null);
	    }

    }
    
    public void onClickNewIndividual(View v) {
    	startActivity(new Intent(this, AddIndividualActivity.class));
    }
    
    final void startViewMembersActivity() {
        Extension.log("startViewMembersActivity()");
		//get country from filters
		String country = sf.getProperty("key_search_country");
		String state = sf.getProperty("key_search_state");
		String city = sf.getProperty("key_search_city");
		



		// Only the language name is forwarded. The language id stored next to it is not passed to
		// the members screen.
		String lang_name = sf.getProperty("key_search_language_name");
		
		
        Intent intent = new Intent(this, ViewMembersActivity.class);
		intent.putExtra("key_search_country", country);
        intent.putExtra("key_search_state", state);
		intent.putExtra("key_search_city", city);
		intent.putExtra("key_search_language_name", lang_name);
		// Started for a result so that its return, whether OK or not, finishes this activity in
		// onActivityResult.
		startActivityForResult(intent, FROM_VIEW_MEMBERS);
    }
    
    public void onClickViewMembers(View v) {
    	Extension.log("onClickViewMembers()");
		//check if country, state, city and caste filters are available
        if (!(sf.isLocationFiltersExist()) || !(sf.isCasteFiltersExist())) {
        	//if any of filters do not exist, lets store default values there
	        Map<String, String> filters = new HashMap <String , String>();
	        
            if (!(sf.isLocationFiltersExist())) {
			//if country, state, city do not exist, store default values for them
			String country = "India";
			String state = "All";
			String city = "All";
			
            filters.put("key_search_country", country);
            filters.put("key_search_state", state);
            filters.put("key_search_city", city);
            }
            if (!sf.isCasteFiltersExist()) {
		    //if caste filters do not exist, lets store default values for them
		    String lang_id = "0";
		    String lang_name = "All";



            filters.put("key_search_lang_id", lang_id);
            filters.put("key_search_language_name", lang_name);
            }
            sf.updateFilters(filters);
        } 
		startViewMembersActivity();
    }

    public void onClickReferContacts(View v) {
		startActivityForResult(new Intent(this, ContactsListActivity.class), REQUEST_CONTACTS);
    }
    
    public void onClickViewMessages(View v) {
        Extension.log("onClickViewMessages()");
		startActivityForResult(new Intent(this, ViewMessagesActivity.class), FROM_VIEW_MESSAGES);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any result other than RESULT_OK, from any request, closes this screen, including backing
    	// out of the members list.
    	if (resultCode == RESULT_OK) {
    		if (requestCode == REQUEST_LOCATION) {
                String country = data.getStringExtra("country");
                String state = data.getStringExtra("state");
                String city = data.getStringExtra("city");


                Log.e("vansh", String.format("Country: %s, state: %s, city: %s", country, state, city));
    			//store country, state, city as search criteria
    			Map<String, String> filters = new HashMap<String, String>();
                filters.put("key_search_country", country);
                filters.put("key_search_state", state);
                filters.put("key_search_city", city);
                sf.updateFilters(filters);

                // Location alone is not enough to show members. If the language group is missing,
                // the user goes to the caste picker first.
                if (!sf.isCasteFiltersExist()) {
    			startActivityForResult(new Intent(this, SelectCasteActivity.class), REQUEST_CASTE);
                } else {
        		startViewMembersActivity();
                }
    		}
    		if (requestCode == REQUEST_CASTE) {
    			String lang_id = data.getStringExtra("key_search_lang_id");
    			String lang_name = data.getStringExtra("key_search_language_name");
    			Map<String, String> caste_filters = new HashMap<String, String> ();
    			caste_filters.put("key_search_lang_id", lang_id);
    			caste_filters.put("key_search_language_name", lang_name);
    			sf.updateFilters(caste_filters);
    			// Checks again after saving, because the picker's returned extras may still leave
    			// the language group incomplete.
    			if (sf.isCasteFiltersExist()) {
					startViewMembersActivity();
    			} else {
                    //caste filters still missing, reset all filters and start over
                    sf.clearFilters();
                    // startOver runs after 100 ms through mHandler and re-enters
                    // onClickViewMembers with the filters now empty, so the defaults are applied.
                    mHandler.postDelayed(startOver, 100);
                }
    		}

			//we are coming from View-Members or View-Messages, time to close ourself
            if (requestCode == FROM_VIEW_MEMBERS || requestCode == FROM_VIEW_MESSAGES) {
                finish();
            }
    	} else {
			//we failed to get required filter fields, close ourself
            finish();
        }
    }
}
