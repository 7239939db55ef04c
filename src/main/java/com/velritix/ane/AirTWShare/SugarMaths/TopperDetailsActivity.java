/*
 * Shows the topic-by-topic scores of one ranked student. The student comes in the launching
 * intent, and its gender picks the boy or girl layout and colours. A Volley POST then fetches
 * class, school and topic scores. On success, processData parses the reply into the shared data
 * field, fills the header text and notifies the adapter, which reads that same field to build its
 * rows. A busy dialog opens before the request and closes in both callbacks, and any pending
 * request is cancelled by its tag in onDestroy.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JRankItem;
import com.velritix.ane.AirTWShare.Models.JTopic;
import com.velritix.ane.AirTWShare.Models.JTopicData;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * The inner adapter and holder read rankItem and data from this activity, and data stays null
 * until a response parses.
 */
public class TopperDetailsActivity extends Activity {
	
	JRankItem rankItem = null;
	JTopicData data = null;
	
	TextView tvRank, tvName, tvClassSection, tvSchoolName, tvSchoolAddress;
	int colorBoy, colorGirl, colorBG, colorOutline, circleBoy, circleGirl, circleActive;
	
	/**
	 * Keyed by gender code "M" or "F" and filled in onCreate before the adapter exists: colors
	 * holds text colours, rank_bgs the filled circles behind raw scores and sno_bgs the outline
	 * circles behind serial numbers.
	 */
	Map<String, Integer> colors = new HashMap<String, Integer> ();
	Map<String, Integer> rank_bgs = new HashMap<String, Integer> ();
	Map<String, Integer> sno_bgs = new HashMap<String, Integer> ();
	
	/**
	 * The same tag is used to queue the request and to cancel it in onDestroy.
	 */
	private static final String request_tag = "request_tag_topper_details";
	private static final String REGULAR_FONT = "Montserrat-Regular";
	private static final String BOLD_FONT = "Montserrat-Bold";
	
    TopicsAdapter mAdapter;
    ListView listView;
    LayoutInflater inflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read first because the layout choice and the request parameters both depend on it.
		rankItem = getIntent().getParcelableExtra("rank_item");
		Extension.log("rankItem.stud_id: " + String.valueOf(rankItem.stud_id));
		
		// Only the exact string "M" selects the boy layout, and any other value selects the girl
		// layout; this must run before any findViewById call.
		setContentView(rankItem.gender.compareTo("M") == 0 ? 
				R.layout.sugarmaths_activity_topper_details_boy : 
				R.layout.sugarmaths_activity_topper_details_girl);
		
		ActionBar ab = getActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        ab.setIcon(android.R.color.transparent);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        setTitle("Back");

        listView = (ListView) findViewById(R.id.listTopics);
        
		tvRank = (TextView)findViewById(R.id.tvRank);
		tvName = (TextView)findViewById(R.id.tvName);
		tvClassSection = (TextView)findViewById(R.id.tvClassSection);
		tvSchoolName = (TextView)findViewById(R.id.tvSchoolName);
		tvSchoolAddress = (TextView)findViewById(R.id.tvSchoolAddress);
		
        inflater = LayoutInflater.from(this);
        
        tvRank.setTypeface(Extension.getFont(REGULAR_FONT));
		tvName.setTypeface(Extension.getFont(REGULAR_FONT));
        
		tvRank.setText(String.valueOf(rankItem.rank));
		tvName.setText(rankItem.name);
		
		colorBoy = getResources().getColor(R.color.boy);
		colorGirl = getResources().getColor(R.color.girl);
		colorBG = getResources().getColor(R.color.bg);
		colorOutline = getResources().getColor(R.color.outline);

		// Kept as drawable resource ids rather than colours because they are passed to
		// setBackgroundResource.
		circleBoy = R.drawable.circle_rank_boy_filled;
		circleGirl = R.drawable.circle_rank_girl_filled;
		circleActive = R.drawable.circle_rank_active;

		colors.put("M", colorBoy);
		colors.put("F", colorGirl);
		rank_bgs.put("M", circleBoy);
		rank_bgs.put("F", circleGirl);
		sno_bgs.put("M", R.drawable.circle_rank_boy);
		sno_bgs.put("F", R.drawable.circle_rank_girl);
		
		// The adapter is attached before the request starts, so the later notifyDataSetChanged
		// reaches this list.
		mAdapter = new TopicsAdapter(this);
        listView.setAdapter(mAdapter);
		
		// The reply arrives asynchronously, so the class and school views keep their layout text
		// until processData runs.
		requestData();
	}

	@Override
	public  void onBackPressed() {
		// Both the back key and the home button end here, because onOptionsItemSelected routes
		// home to this method.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		// Only the home item is handled here, and every other item goes to the superclass.
		if (id == android.R.id.home) {
			onBackPressed();
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	final void showBusy(boolean bShow) {
		if(bShow) {
			Progressor.show(this, "", "Please wait...");
		}
		else {
			Progressor.dismiss();
		}
	}
	
	final void requestData() {
		Extension.log("requestData ()");
		
		// Returns before the busy dialog opens, so no dialog is left showing; data stays null, the
		// list stays empty and nothing retries.
		if(!Utils.isInternetConnected(this)) {
			showToast("No internet connection!\nPlease connect to internet and try again.");
			return;
		}
		
		// Dismissed again in both the success and the error listener.
		showBusy(true);

		StringRequest req = new StringRequest(Request.Method.POST,
				"http://www.quizscores.example/app/getdetailedscores.php",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Extension.log("RESPONSE.SUCCESS: " + response);
						
						showBusy(false);
						
						processData(response);
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showBusy(false);
						Extension.log("RESPONSE.ERROR: " + error.getMessage());
						
						showToast("Failed to get data from server!");
					}
				})
		{

			// Volley calls this while building the POST body and sends it form-encoded; for
			// stud_id 42 the body is stud_id=42 and getdetails=true.
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {

				Map<String, String> params = new HashMap<String, String> ();
				
				params.put("stud_id", String.valueOf(rankItem.stud_id));
				params.put("getdetails", "true");
				
				Utils.dumpParams("http://www.quizscores.example/app/getdetailedscores.php", params);
				
				return params;
			}

		};

		String tag = request_tag;
		Extension.addToRequestQueue(this, req, tag, false);
	}

	@Override
	protected void onDestroy() {
		// Cancelling before teardown stops Volley from delivering this tag's responses to the
		// destroyed activity.
		Extension.cancelPendingRequests(request_tag);
		super.onDestroy();
	}

	final void processData(String json) {
		
		// parse json
		try {
			// A failed parse, whether a JSONException or any other exception, returns before data
			// is reassigned, so the header and list keep their previous state.
			data = JTopicData.parseJson(json);
		} catch (JSONException e) {
			Extension.log("JSONException while parsing response.");
			showToast("Unknown response!");
			return;
		}
		catch (Exception e) {
			Extension.log("Exception while parsing response.");
			showToast("Unknown response!");
			return;
		}
		
		// The section part is dropped when it is null or empty: cls 7 with section "" shows
		// "Class: 7", and with section "B" it shows "Class: 7, Section: B".
		tvClassSection.setText("Class: " + data.cls + (TextUtils.isEmpty(data.section) ? "" : ", Section: " + data.section));
		tvSchoolName.setText("School: " + data.school);
		tvSchoolAddress.setText("Address: " + data.city + ", " + data.state);
		
		Typeface font = Extension.getFont(REGULAR_FONT);
		
		tvClassSection.setTypeface(font);
		tvSchoolName.setTypeface(font);
		tvSchoolAddress.setTypeface(font);
		
		// Makes the list call getCount and getView again against the newly parsed data.
		mAdapter.notifyDataSetChanged();
	}
	
	private class TopicsAdapter extends BaseAdapter {
		 
        /**
         * The context argument is ignored, and rows are inflated with the activity's inflater
         * field.
         */
        public TopicsAdapter(Context context) {
        }

        @Override
        public int getCount() {
            // A null data gives zero rows, so getView and getItem are not reached before a
            // response has parsed.
            return data != null ? data.topics.size() : 0;
        }

        @Override
        public Object getItem(int position) {
        	JTopic t = null;
        	if(data != null)
        		t = data.topics.get(position);
            return t;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row reuses the holder kept in its tag, while a new row gets a fresh
            // holder; either way initControls looks the child views up again on every bind.
            if (view == null) {
                view = inflater.inflate(R.layout.sugarmaths_list_item_topics, parent, false);
                holder = new ViewHolder();

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            
            JTopic t = (JTopic)getItem(position);

            // Adding one gives a 1-based serial number, so the row at position 0 shows "1".
            holder.initControls(position+1, view, t);
            
            return view;
        }
	}
	
	private class ViewHolder {
		public TextView tvSno, tvTopicName, tvRawScore, tvScore;
		
		public void initControls(int sno, View view, JTopic t) {
			tvSno = (TextView)view.findViewById(R.id.tvSlno);
			tvTopicName = (TextView)view.findViewById(R.id.tvTopicName);
			tvRawScore = (TextView)view.findViewById(R.id.tvTopicRawScore);
			tvScore = (TextView)view.findViewById(R.id.tvTopicScore);

			Typeface faceRegular = Extension.getFont(REGULAR_FONT);
	        
			tvSno.setTypeface(faceRegular);
			tvTopicName.setTypeface(faceRegular);
			tvRawScore.setTypeface(faceRegular);
			tvScore.setTypeface(faceRegular);

			tvSno.setText(String.valueOf(sno));
			tvTopicName.setText(t.topic);
			tvRawScore.setText(String.valueOf(t.rawscore));
			// The default locale sets the decimal separator, so 3.456 shows as "3.46", or as
			// "3,46" where a comma is used.
			tvScore.setText(String.format(Locale.getDefault(), "%.2f", t.score));
			
			// The three maps hold keys "M" and "F" only, and their values are unboxed to int here;
			// any other gender takes "F", as it takes the girl layout.
			String gender = rankItem.gender.compareTo("M") == 0 ? "M" : "F";
			tvSno.setBackgroundResource(sno_bgs.get(gender));
			tvSno.setTextColor(colors.get(gender));
			tvRawScore.setBackgroundResource(rank_bgs.get(gender));
		}
	}

}
