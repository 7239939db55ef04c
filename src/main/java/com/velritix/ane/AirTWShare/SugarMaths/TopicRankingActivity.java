/*
 * Shows a leaderboard of top scorers for one topic, fetched by a Volley POST from a ranking server
 * and drawn in a list. onCreate checks the intent extras, sets up colours and buttons, then calls
 * requestData, whose success callback passes the body to processData. processData parses it into
 * the shared data field and refreshes RanksAdapter, which reads that field for every row and
 * highlights the row whose stud_id matches the user's. The customize button opens OptionsDialog,
 * whose spinners write selectedState and selectedDistrict and whose buttons call
 * showNationalToppers, showOtherState or showOtherDistrict; each of these empties data and
 * requests again.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JRankData;
import com.velritix.ane.AirTWShare.Models.JRankItem;
import com.velritix.ane.AirTWShare.Models.JSMState;
import com.velritix.ane.AirTWShare.Models.JSMStatesData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class TopicRankingActivity extends ListActivity {
	/**
	 * The boy and girl colours are read from resources in onCreate and stored in colors under the
	 * gender codes "M" and "F".
	 */
	int colorBoy, colorGirl, colorBG, colorOutline;
	/**
	 * Maps the gender codes "M" and "F" to the drawable ids used as the rank badge background.
	 */
	Map<String, Integer> rank_bgs;
	int circleBoy, circleGirl, circleActive;

	/**
	 * Each Volley request is queued under this tag, so onDestroy can cancel every pending request
	 * at once.
	 */
	private static final String request_tag = "request_tag_topic_toppers";
	
	int stud_id = 0;
	int topic_id = 0;
	/**
	 * Holds the current ranking scope; after each successful response it is replaced by
	 * data.filter from the server.
	 */
	String filter = "";
	String selectedState = "";
	String selectedDistrict = "";
	/**
	 * Null while nothing is loaded or a new request is pending; the adapter then reports zero
	 * rows.
	 */
	JRankData data = null;
	RanksAdapter adapter = null;
	Map<String, Integer> colors;
	Handler handler;
	JSMStatesData statesData = null;
	ListView listView = null;
	View header = null;

	Spinner spinnerStates, spinnerCities;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sugarmaths_activity_ranking);
		
		ActionBar ab = getActionBar();
		ab.setBackgroundDrawable(new ColorDrawable( getResources().getColor( R.color.colorPrimary ) ));
		ab.setIcon(android.R.color.transparent);
		ab.setHomeButtonEnabled(false);

		colors = new HashMap<String, Integer>();
		rank_bgs = new HashMap<String, Integer>();
		handler = new Handler();

		listView = getListView();
		header = findViewById(R.id.ranking_headerview);
		header.setVisibility(View.VISIBLE);
		
		Intent i = getIntent();
		boolean has_stud_id = i.hasExtra("stud_id");
		boolean has_filter = i.hasExtra("filter");
		boolean has_topic_id = i.hasExtra("topic_id");
		
		// Later checks overwrite earlier ones, so only the last missing extra is named: with
		// stud_id and topic_id both missing, the message is the topic ID one.
		String errmsg = "";
		if(!has_stud_id) errmsg = "Student ID required to function.";
		if(!has_filter) errmsg = "filter is required to function.";
		if(!has_topic_id) errmsg = "Topic ID is required to function.";
		
		if(!has_stud_id || !has_filter || !has_topic_id)
		{
			new AlertDialog.Builder(this)
			.setMessage(errmsg)
			.setCancelable(false)
			.setPositiveButton("Back", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).create().show();
			
			// Returns before the colours, maps and adapter are set up; the dialog's only button
			// finishes the activity.
			return;
		}

		colorBoy = getResources().getColor(R.color.boy);
		colorGirl = getResources().getColor(R.color.girl);
		colorBG = getResources().getColor(R.color.bg);
		colorOutline = getResources().getColor(R.color.outline);
		circleBoy = R.drawable.circle_rank_boy;
		circleGirl = R.drawable.circle_rank_girl;
		circleActive = R.drawable.circle_rank_active;
		// Only "M" and "F" are keys here; ViewHolder maps every other gender to "F", so its
		// lookups never miss.
		colors.put("M", colorBoy);
		colors.put("F", colorGirl);
		rank_bgs.put("M", circleBoy);
		rank_bgs.put("F", circleGirl);

		Button btnCustomize = (Button)findViewById(R.id.btnCustomize);
		btnCustomize.setTypeface(Extension.getFont("Montserrat-Bold"));
		btnCustomize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCustomize();
			}
		});

		ImageView btnMyRank = (ImageView)findViewById(R.id.btnMyRank);
		btnMyRank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserRankPos();
			}
		});

		// Loaded once from a raw resource; both OptionsDialog and getCityList read the state and
		// city lists from it.
		statesData = JSMStatesData.loadFromRaw(this, R.raw.statecity);

		ListView lv = getListView();
		stud_id = i.getIntExtra("stud_id", 0);
		filter = i.getStringExtra("filter");
		topic_id = i.getIntExtra("topic_id", 0);
		
		adapter = new RanksAdapter(this);
		lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Opens the details screen for the tapped row, passing its JRankItem as an extra
            	// with request code 420; with data null, a toast is shown instead.
            	if(data != null && data.toppers.size() >= position) {
                	JRankItem ranker = data.toppers.get(position);
                	Intent i = new Intent(TopicRankingActivity.this, TopperDetailsActivity.class);
                	i.putExtra("rank_item", ranker);
                	startActivityForResult(i, 420);
            	} else {
            		showToast("User details are not available.");
            	}
            }
        });

		//	load toppers for the filter passed in the intent
		requestData(stud_id, topic_id, filter, null, null);
	}
	
	//	show national topper's list	
	final void showNationalToppers() {
		// Skips the request when the national list is already the current scope.
		if(filter.compareTo("national") == 0)
			return;

		//	reset variables
		filter = "national";
		// Clearing these makes the next OptionsDialog preselect the user's own state and district
		// from the response.
		selectedState = "";
		selectedDistrict = "";
		// With data null, notifyDataSetChanged empties the list until the new response arrives.
		data = null;

		//	clear existing data and refresh ui
		adapter.notifyDataSetChanged();
		//	load data from server
		requestData(stud_id, topic_id, filter, null, null);
	}
	
	//	show toppers of given state's list
	final void showOtherState(String stateName) {
		// Compared against filter, which holds the server's scope string, so a request is skipped
		// only when that string equals the state name exactly.
		if(filter.compareTo(stateName) == 0)
			return;
		
		selectedState = stateName;
		data = null;
		adapter.notifyDataSetChanged();

		// Passing null as the filter leaves gettopictoppers out of the request, so only getstate
		// selects the scope.
		requestData(stud_id, topic_id, null, selectedState, null);
	}
	
	//	show toppers of given district's list
	final void showOtherDistrict(String districtName) {
		if(filter.compareTo(districtName) == 0)
			return;

		selectedDistrict = districtName;
		data = null;
		adapter.notifyDataSetChanged();

		requestData(stud_id, topic_id, null, null, selectedDistrict);
	}
	
	//	handle click of 'customize' button
	final void onClickCustomize() {
		// The dialog reads data.user_state and statesData, so without loaded rows or a state list
		// it loads national toppers instead.
		if(data == null || data.toppers.size() < 1 || statesData == null || statesData.states.size() < 1) {
			showToast("Loading national toppers...");
			showNationalToppers();
			return;
		}
			
		OptionsDialog options = new OptionsDialog(this);
		options.show();
	}
	
	//	scroll list view to focus user's position
	final void showUserRankPos() {
		if(data != null && data.user_rank > 0) {
			if(data.user_rank <= data.toppers.size()) {
				// Ranks start at 1 and list positions at 0, so rank 5 scrolls to position 4; ranks
				// beyond the loaded rows do not scroll.
				listView.smoothScrollToPosition(data.user_rank - 1 );
			}
		}
	}
	
	//	show ranking selection options to user
    private class OptionsDialog extends Dialog {
    	/**
    	 * Context used to build the two spinner ArrayAdapters.
    	 */
    	Context ctx;

    	public OptionsDialog(Context context) {
    		super(context);
    		ctx = context;
    	}

    	@Override
    	protected void onCreate(Bundle savedInstanceState) {
    		Extension.log("OptionsDialog.onCreate ()");
    		super.onCreate(savedInstanceState);
    		// The window feature is requested before setContentView, as Android requires.
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		setContentView(R.layout.sugarmaths_dialog_ranking_options);

    		((TextView)findViewById(R.id.tvTitle)).setText("Class Toppers");

    		Button btnNationalToppers = (Button)findViewById(R.id.btnNationalToppers);
    		Button btnStateToppers = (Button)findViewById(R.id.btnStateToppers);
    		Button btnDistrictToppers = (Button)findViewById(R.id.btnDistrictToppers);

            spinnerStates = (Spinner)findViewById(R.id.spinnerStates);
            spinnerCities = (Spinner)findViewById(R.id.spinnerDistricts);
            
            //	populate state spinner
            ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, statesData.getStatesList());
            stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerStates.setAdapter(stateAdapter);
            
    		//	populate city spinner
            ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, new ArrayList<String>());
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCities.setAdapter(cityAdapter);
            
            // Preselects the state chosen earlier, else the user's state from the response; null
            // becomes empty so the index lookup gets a string.
            String state = TextUtils.isEmpty(selectedState) ? data.user_state : selectedState;
            if(state == null) state = "";
            spinnerStates.setSelection(statesData.getIndexForState(state));
            
            populateCitySpinner(state);

            String district = TextUtils.isEmpty(selectedDistrict) ? data.user_district : selectedDistrict;
            Extension.log("STATE: " + state);
            JSMState st = statesData.getStateObject(state);
            if(st != null) {
            	// The district index is found only when the state name matched a JSMState object.
            	spinnerCities.setSelection(st.getIndexForCity(district));
            }
            
    		//	show national toppers
    		btnNationalToppers.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The dialog closes before the request starts, so the progress indicator shows
    				// over the list.
    				dismiss();
    				showNationalToppers();
    			}
    		});

    		//	show state toppers
    		btnStateToppers.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				String selState = spinnerStates.getSelectedItem().toString();
    				Extension.log("SELECTED STATE: " + selState);

    				showOtherState(selState);
    				dismiss();
    			}
    		});
    		
    		//	close dialog and show district toppers
    		btnDistrictToppers.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dismiss();

    				String selDistrict = spinnerCities.getSelectedItem().toString();
    				Extension.log("SELECTED DISTRICT: " + selDistrict);

    				showOtherDistrict(selDistrict);
    			}
    		});
    		
    		// Once attached, these listeners write selectedState and selectedDistrict even when
    		// the dialog is closed without pressing a button, and the next opening preselects
    		// those values.
    		enableStateSpinnerHandler(true);
    		enableCitySpinnerHandler(true);
    	}
    	
        public void enableStateSpinnerHandler(boolean enable) {
        	if(enable) {
                spinnerStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String selState = spinnerStates.getSelectedItem().toString();
                        Extension.log("Selected State: " + selState);
                        // Keeps the chosen state for the next dialog opening and refills the city
                        // spinner so its districts belong to this state.
                        selectedState = selState;

                        populateCitySpinner(selState);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        	} else {
        		// Passing null removes the listener, so selections no longer change the fields or
        		// the city list.
        		spinnerStates.setOnItemSelectedListener(null);
        	}
        }
        
        public void enableCitySpinnerHandler(boolean enable) {
        	if(enable) {
                spinnerCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String selCity = spinnerCities.getSelectedItem().toString();
                        selectedDistrict = selCity;
                        Extension.log("Selected City: " + selCity);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        	} else {
        		spinnerCities.setOnItemSelectedListener(null);
        	}
        }
    }
    
    //	show processed response data
	final void processData(String json) {
		// An empty body leaves data and the list unchanged.
		if(TextUtils.isEmpty(json)) {
			Extension.log("RESPONSE IS EMPTY.");
			showToast("No data available.");
			return;
		}

        try {
			data = JRankData.parseJson(json);
			adapter.notifyDataSetChanged();
			// The title and filter come from the response, so filter reflects the scope the server
			// actually answered with.
			setTitle("Topic Toppers (" + data.filter + ")");
			filter = data.filter;

			final ListView lv = getListView();
			// Posting defers the scroll to the top until the list has handled the data change.
			lv.getHandler().post(new Runnable() {
				@Override
				public void run() {
					lv.smoothScrollToPosition(0);
				}
			});
			
			TextView status = (TextView)findViewById(R.id.tvRankStatus);
			status.setTypeface(Extension.getFont("Montserrat-Regular"));
			// For rank 7 with 50 loaded rows, this shows "Your rank is 7 out of 50"; 0 means
			// outside the top 100, -1 clears the text, and any other value leaves the previous
			// text.
			if(data.user_rank > 0 && data.user_rank <= 100) {
				status.setText(String.format(Locale.getDefault(), "Your rank is %d out of %d", data.user_rank, data.toppers.size()));
			} else if(data.user_rank == 0) {
				status.setText("Your rank is 100+");
			} else if(data.user_rank == -1) {
				status.setText("");
			}

		} catch ( JSONException je ) {
			Extension.log("JSONException while parsing response in SMRankingActivity: " + je.getMessage());
			showToast("JSON Exception while parsing server response.");
		} catch ( Exception e ) {
			Extension.log("Exception while parsing response in SMRankingActivity: " + e.getMessage());
			showToast("Exception while parsing server response.");
		}
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// Cancelling pending requests stops their callbacks from running against a destroyed
		// activity; the progress indicator is dismissed with it.
		Extension.cancelPendingRequests(request_tag);
		Progressor.dismiss(this);
		super.onDestroy();
	}

	final void showBusy(boolean flag) {
		if(flag) {
			// Each request calls this once with true, and each of the two response listeners calls
			// it with false.
			Progressor.show(this, "", "Please wait...");
		} else {
			Progressor.dismiss();
		}
	}

	//	request data from server
	final void requestData(final int studentId, final int topicId, final String filter, final String state, final String district) {
		Extension.log("requestData ()");

		// Returns before showBusy, so no progress indicator is left on screen when offline.
		if(!Utils.isInternetConnected(this)) {
			showToast("No internet connection!\nPlease connect to internet and try again.");
			return;
		}

		String requestUrl = "http://www.quizserver.example/rankings/get_topictoppers.php";
		showBusy(true);

		// Volley delivers both listeners on the main thread, so they can update views directly.
		StringRequest req = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Extension.log("RESPONSE.SUCCESS: " + response);
				showBusy(false);
				processData(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showBusy(false);
				Extension.log("RESPONSE.ERROR: " + error.getMessage());
				showToast("Failed to get data from server!");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("stud_id", String.valueOf(studentId));
				params.put("topic_id", String.valueOf(topicId));
				if(filter != null && filter.length() > 0)
					params.put("gettopictoppers", filter);
				if(state != null && state.length() > 0)
					params.put("getstate", state);
				if(district != null && district.length() > 0)
					params.put("getdistrict", district);

				Utils.dumpParams("http://www.quizserver.example/rankings/get_topictoppers.php", params);
				return params;
			}
		};
		// The tag ties this request to the cancellation in onDestroy.
		Extension.addToRequestQueue(this, req, request_tag, false);
	}

	//	view holder class
	private class ViewHolder {
		TextView tvRank;
		TextView tvName;
		TextView tvLocation;
		TextView tvScore;
		TextView tvDays;
		/**
		 * Captured once per holder from the freshly inflated layout, so a recycled view can get
		 * back its default colours after being highlighted white.
		 */
		ColorStateList daysColors;
		
		public void initControls(View v, JRankItem item) {
			tvRank = (TextView)v.findViewById(R.id.tvRank);
			tvName = (TextView)v.findViewById(R.id.tvName);
			tvScore = (TextView)v.findViewById(R.id.tvScore);
			tvLocation = (TextView)v.findViewById(R.id.tvLocation);
			tvDays = (TextView)v.findViewById(R.id.tvDays);
			if(daysColors == null)
				daysColors = tvDays.getTextColors();
			
			// Scores are shown rounded to whole numbers, so 87.6 shows as 88.
			tvRank.setText(String.valueOf(item.rank));
			tvName.setText(item.name);
			tvLocation.setText(item.loc);
			tvScore.setText(String.format(Locale.getDefault(), "%.0f", item.score));
			tvDays.setText(item.days);
			
			Typeface font = Extension.getFont("Montserrat-Regular");
			tvRank.setTypeface(font);
			tvName.setTypeface(font);
			tvLocation.setTypeface(font);
			tvScore.setTypeface(font);
			tvDays.setTypeface(font);

			String gender = TextUtils.equals(item.gender, "M") ? "M" : "F"; // any other gender is styled as "F", as the own row is
			// Gender colours are set first on every bind, which resets a recycled view that was
			// last the highlighted row.
			tvRank.setBackgroundResource(rank_bgs.get(gender));
			tvRank.setTextColor(colors.get(gender));
			tvName.setTextColor(colors.get(gender));
			tvDays.setTextColor(daysColors);
			
			// The user's own row overrides the badge with the active circle and turns name and
			// days white; its row background is set in getView.
			if(item.stud_id == stud_id) {
				int clr = getResources().getColor(R.color.white);
				tvRank.setBackgroundResource(circleActive);
				tvName.setTextColor(clr);
				tvDays.setTextColor(clr);
			}
		}
	}

	//	rank list adapter
	private class RanksAdapter extends BaseAdapter {
		LayoutInflater inflater;
		
		public RanksAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			// Zero rows while data is null, which is how the list empties during a reload.
			return data != null ? data.toppers.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return data != null ? data.toppers.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since the items carry no id of their own for the
			// list.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			JRankItem item = (JRankItem)getItem(position);
			ViewHolder holder;

			// A ViewHolder is created per inflated view and kept as its tag; recycled views reuse
			// it, and initControls looks up the child views on every bind.
			if(v == null) {
				v = inflater.inflate(R.layout.sugarmaths_list_item_ranking, parent, false);
				holder = new ViewHolder();
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			if(item.stud_id == stud_id) {
				// The user's row gets a gender background and every other row white, so recycled
				// views never keep a highlight.
				v.setBackgroundColor(TextUtils.equals(item.gender, "M") ? getResources().getColor(R.color.boy_rank) : getResources().getColor(R.color.girl_rank));
			} else {
				v.setBackgroundColor(Color.WHITE);
			}
			
			holder.initControls(v, item);
			return v;
		}
	};
	
	/**
	 * Needs spinnerCities to already hold an ArrayAdapter; replaces its contents with the cities
	 * of the given state.
	 */
	private void populateCitySpinner(String state) {
        @SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinnerCities.getAdapter();
        adapter.clear();
        adapter.addAll(getCityList(state));
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Matches the state name ignoring case and stops at the first match; an unknown or empty name
	 * returns an empty list, leaving the city spinner blank.
	 */
	private List<String> getCityList(String selected_state) {
        List<String> cities = new ArrayList<String>();
        for (int i = 0; i < statesData.states.size(); i++) {
        	JSMState state = statesData.states.get(i);
        	if(state.state_name.equalsIgnoreCase(selected_state)) {
        		cities = state.getCitiesList();
        		break;
        	}
        }
        return cities;
	}
}
