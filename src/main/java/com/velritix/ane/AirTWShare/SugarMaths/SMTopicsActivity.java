/*
 * Shows a chapter's topics for one student or for a whole class, and lets the teacher assign belt
 * and medal tasks for each topic. onStart posts a Volley request for the topic list, and
 * dataLoaded parses the reply into the adapter. TopicsAdapter.getView binds each row: it resets
 * nine belt checkboxes and three medal checkboxes, then sets them from the topic's completed and
 * assigned state. Each row view carries a TaskAssignments tracker in its tag, which the checkbox
 * listeners fill. The submit button sends that row's belts and medals through sendTaskToServer,
 * and onTaskAssigned writes the server's returned assignments back into the topic and re-renders
 * the row. The assign_class flag, read once in onCreate, picks the URLs and request parameters
 * throughout.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JSMChapter;
import com.velritix.ane.AirTWShare.Models.JSMStudent;
import com.velritix.ane.AirTWShare.Models.JSMTopic;
import com.velritix.ane.AirTWShare.Models.JTaskBelt;
import com.velritix.ane.AirTWShare.Models.JTaskMedal;
import com.velritix.ane.AirTWShare.R;
import com.velritix.ane.AirTWShare.util.Progressor;
import com.velritix.ane.AirTWShare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMTopicsActivity extends ListActivity {

	/**
	 * Topic-list endpoints: the first serves a single student and the second a class.
	 * getRelativeTopicsURL chooses between them by assign_class.
	 */
	private static final String URL_get_topics = "http://www.edu-portal.example/api/gettopiclist.php";
	private static final String URL_get_class_topics = "http://www.edu-portal.example/api/getclasstasks.php";
	/**
	 * Volley tag for topic fetches. onStop cancels everything queued under it.
	 */
	private static final String request_tag = "tag_request_gettopics";

	/**
	 * Task-saving endpoints, chosen by getRelativeURL in the same way as the topic URLs.
	 */
	private static final String URL_set_task = "http://www.edu-portal.example/api/saveteachertasks.php";
	private static final String URL_set_task_class = "http://www.edu-portal.example/api/assigntasktoallstudents.php";
	/**
	 * Tag for task submissions. Only onDestroy cancels it, so a submit in flight is kept across
	 * onStop.
	 */
	private static final String request_tag_task = "tag_request_settask";

    /**
     * Number of belts. It must match the length of done_ids, init_ids, cbids, the status ids in
     * setBeltStatus and the name arrays in getBeltName and getBeltIndex.
     */
    private static final int MAX_BELTS = 9;

    /**
     * These strings are compared with equals against server-parsed fields such as belt_completed,
     * medal_achieved and medal names. The medal names are also sent to the server, so their
     * spelling must match the server's.
     */
    private static final String NO_BELT = "No Belt";
    private static final String NO_MEDAL = "No Medal";
    private static final String BRONZE_MEDAL = "Bronze";
    private static final String SILVER_MEDAL = "Silver";
    private static final String GOLD_MEDAL = "Gold";

	ListView listView;
	List<JSMTopic> data;
	TopicsAdapter adapter;

	String student_alphanumeric_id;
	String teacher_id;
	String teacher_alphanumeric_id;
	boolean assign_class;
	int class_id;
	String class_name;
	JSMStudent student;
	JSMChapter chapter;

	//the drawables for completed belts
	int[] done_ids = {
			R.drawable.belt_white_done_selector,
			R.drawable.belt_yellow_done_selector,
			R.drawable.belt_orange_done_selector,
			R.drawable.belt_green_done_selector,
			R.drawable.belt_blue_done_selector,
			R.drawable.belt_purple_done_selector,
			R.drawable.belt_red_done_selector,
			R.drawable.belt_brown_done_selector,
			R.drawable.belt_black_done_selector
	};

	//the initial drawables for belts not yet completed
	int[] init_ids = {
			R.drawable.belt_white_selector,
			R.drawable.belt_yellow_selector,
			R.drawable.belt_orange_selector,
			R.drawable.belt_green_selector,
			R.drawable.belt_blue_selector,
			R.drawable.belt_purple_selector,
			R.drawable.belt_red_selector,
			R.drawable.belt_brown_selector,
			R.drawable.belt_black_selector
	};

	/**
	 * Belt checkbox ids in belt order, from index 0 White to 8 Black. The belt listeners use this
	 * array to find the next or following boxes in a row by index.
	 */
	int[] cbids = {
			R.id.cbBeltWhite,
			R.id.cbBeltYellow,
			R.id.cbBeltOrange,
			R.id.cbBeltGreen,
			R.id.cbBeltBlue,
			R.id.cbBeltPurple,
			R.id.cbBeltRed,
			R.id.cbBeltBrown,
			R.id.cbBeltBlack,
	};

	List<String> belts_assigned, medals_assigned;

	/**
	 * Reads all screen state from the launching intent. chapter is always required, and student is
	 * required whenever assign_class is false, because the title dereferences them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smac_topics);

		belts_assigned = new ArrayList<String>();
		medals_assigned = new ArrayList<String>();

		listView = getListView();
		data = new ArrayList<JSMTopic>();
		adapter = new TopicsAdapter(this, R.layout.smli_topic, data);
		listView.setAdapter(adapter);

		Intent intent = getIntent();

		teacher_id = intent.getStringExtra("teacher_id");
		teacher_alphanumeric_id = intent.getStringExtra("teacher_alphanumeric_id");
		student_alphanumeric_id = intent.getStringExtra("student_alphanumeric_id");
		class_id = intent.getIntExtra("class_id", 0);

		student = intent.getParcelableExtra("student");
		chapter = intent.getParcelableExtra("chapter");

		//is this a class request or student request
		if(intent.hasExtra("assign_class")){
			assign_class = intent.getBooleanExtra("assign_class", false);
			class_name = intent.getStringExtra("class");
		}

		// Example: in class mode with class_id 4, the bar shows ClassesUtil's name for 4, a dash
		// and the chapter name. Otherwise the student's name comes first.
		String title = (assign_class ? ClassesUtil.getClassNameForId(class_id) : student.name) + "-" + chapter.chapter_name;
		getActionBar().setTitle(title);
	}

	/**
	 * Fetching on every start reloads the topics whenever the screen returns to the foreground,
	 * replacing the rows through dataLoaded.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		//fetch the topics from server
		fetchTopics();
	}

	@Override
	protected void onStop() {
		// Cancelling before super keeps a topic reply from reaching dataLoaded while the activity
		// is stopped.
		Extension.cancelPendingRequests(request_tag);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Extension.cancelPendingRequests(request_tag_task);
		super.onDestroy();
	}

	final void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shown before each request and dismissed in both its success and error callbacks.
	 */
	final void showBusy(boolean busy){
		if(busy){
			Progressor.show(this, "", "Please wait...");
		}else{
			Progressor.dismiss();
		}
	}

	final void showOkDialog(String title, String msg){
		new AlertDialog.Builder(this)
		.setCancelable(true)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.create()
		.show();
	}

	/**
	 * Expects a JSON object with a topics array, and skips entries for which
	 * JSMTopic.parseJsonObject returns null. data is rebuilt as a new list, but the adapter keeps
	 * the list it was built with, so rows change only through clear and addAll.
	 */
	final void dataLoaded(String json){
		data = new ArrayList<JSMTopic>();

		try{
			JSONObject root = new JSONObject(json);
			JSONArray ar = root.getJSONArray("topics");
			JSONObject obj = null;
			JSMTopic t = null;

			for(int i=0; i<ar.length(); i++){
				obj = ar.getJSONObject(i);
				t = JSMTopic.parseJsonObject(obj);
				if(t != null){
					data.add(t);
				}
			}

			//replace topics from any earlier load
			adapter.clear();

			// Clearing happens only after the whole array has parsed. A JSONException, including
			// one from a missing topics key, therefore leaves the previous rows on screen. An
			// empty array empties the list.
			if(data.size() > 0){
				adapter.addAll(data);
				adapter.notifyDataSetChanged();
			}
		}catch(JSONException jex){
			jex.printStackTrace();
			Extension.log("JSONException occurred while parsing server response (in SMTopicsActivity.java): " + jex.getMessage());
			showToast("Error reading topics from server. Please try again.");
		}
	}

	final String getRelativeTopicsURL(){
		return assign_class ? URL_get_class_topics : URL_get_topics;
	}

	/**
	 * Without a connection this only shows a toast and queues no request. Otherwise Volley
	 * delivers the reply to dataLoaded on the main thread.
	 */
	final void fetchTopics(){
		if(!Utils.isInternetConnected(this)){
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
		}else{
			showBusy(true);
			StringRequest req = new StringRequest(Method.POST, getRelativeTopicsURL(), new Listener<String>(){
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: " + response);

					dataLoaded(response);
				}
			}, new ErrorListener(){
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR.RESPONSE: " + error.getMessage());

					showToast("Error getting students. Check internet connection and try again.");
				}
			}){
				// Class mode sends teacher_id, class_name and get=classtasks. Student mode sends
				// the student's stud_id and get=topics. Both modes send chapter_id.
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();

					if(assign_class){
						//data request for class
						params.put("teacher_id", teacher_id);
						params.put("stud_class", class_name);
						params.put("get", "classtasks");
					}else{
						//data request for single student
						params.put("stud_id", String.valueOf(student.stud_id));
						params.put("get", "topics");
					}

					params.put("chapter_id", String.valueOf(chapter.chapter_id));

					Utils.dumpParams(getRelativeTopicsURL(), params);

					return params;
				}	
			};

			Extension.addToRequestQueue(this, req, request_tag, false);
		}
	}

	/**
	 * index follows belt order, 0 White to 8 Black. An index outside 0..8 throws
	 * ArrayIndexOutOfBoundsException. A label that is missing from the row is ignored.
	 */
	final void setBeltStatus(View parent, int index, String status){
		int[] status_ids = {
                R.id.tvStatusBeltWhite,
			    R.id.tvStatusBeltYellow,
			    R.id.tvStatusBeltOrange,
			    R.id.tvStatusBeltGreen,
			    R.id.tvStatusBeltBlue,
			    R.id.tvStatusBeltPurple,
			    R.id.tvStatusBeltRed,
			    R.id.tvStatusBeltBrown,
			    R.id.tvStatusBeltBlack
		};

		TextView tv = (TextView) parent.findViewById(status_ids[index]);
		if(tv != null) tv.setText(status);
	}

	/**
	 * index 0 is Bronze, 1 Silver and 2 Gold.
	 */
	final void setMedalStatus(View parent, int index, String status){
		int[] status_ids = {
				R.id.tvStatusMedalBronze,
				R.id.tvStatusMedalSilver,
				R.id.tvStatusMedalGold
		};

		TextView tv = (TextView) parent.findViewById(status_ids[index]);
		if(tv != null) tv.setText(status);
	}

    /**
     * Returns an empty string for any index outside 0..8: getBeltName(9) gives an empty string and
     * getBeltName(3) gives Green. The belt listener relies on that empty result to skip adding a
     * belt.
     */
    final String getBeltName(int index){
    	String[] belts = {"White", "Yellow", "Orange", "Green", "Blue", "Purple", "Red", "Brown", "Black"};
    	return (index < 0 ? "" : (index >= MAX_BELTS ? "" : belts[index]));
    }

    /**
     * Matching is exact and case-sensitive. A name not in the list, including null, yields 0, the
     * same as White. Example: Green gives 3, while green gives 0.
     */
    final int getBeltIndex(String beltName) {
    	String[] belts = {"White", "Yellow", "Orange", "Green", "Blue", "Purple", "Red", "Brown", "Black"};
    	int index = 0;
    	for(int i = 0; i < MAX_BELTS; ++i){
    		if(belts[i].equals(beltName)){
    			index = i;
    			break;
    		}
    	}
    	return index;
    }

	/**
	 * In class mode, an empty reply confirms the assignment with a dialog whose Close button
	 * finishes the activity. In student mode, an empty reply changes nothing. Any other reply must
	 * hold both belts and medals arrays, which replace the topic's assigned lists at position.
	 */
	final void onTaskAssigned(int position, String json){
		Extension.log("onTaskAssigned()");

		if(json == null || TextUtils.isEmpty(json)){
			if(assign_class){
				//class update
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage("Your task has been successfully assigned to class.");
				builder.setTitle("Assign Task to Class");

				builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}else{
			boolean isError = false;
			List<JTaskBelt> belts = new ArrayList<JTaskBelt>();
			List<JTaskMedal> medals = new ArrayList<JTaskMedal>();

			try{
				JSONObject root = new JSONObject(json);
				// getJSONArray throws when either key is missing. A reply without both arrays is
				// therefore treated as an error, and the row keeps its old state.
				JSONArray bar = root.getJSONArray("belts");
				JSONArray mar = root.getJSONArray("medals");
				JTaskBelt belt = null;
				JTaskMedal medal = null;

				for(int i=0; i<bar.length(); i++){
					belt = JTaskBelt.parseJsonObject(bar.getJSONObject(i));
					if(belt != null){
						Extension.log("adding belt assigned status: " + belt.name);
						belts.add(belt);
					}
				}

				for(int i=0; i<mar.length(); i++){
					medal = JTaskMedal.parseJsonObject(mar.getJSONObject(i));
					if(medal != null){
						Extension.log("adding medal assigned status: " + medal.medal);
						medals.add(medal);
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
				Extension.log("JSONException occurred while parsing Json response (onTaskAssigned() in SMTopicsActivity.java): " + e.getMessage());
				Log.e("SMTopics", "JSONException occurred while parsing Json response (onTaskAssigned() in SMTopicsActivity.java): " + e.getMessage());

				isError = true;
			}

			if(!isError){
				Extension.log("isError=FALSE");
				Extension.log("belts.size: " + belts.size());
				Extension.log("medals.size: " + medals.size());

				//fetch this record and update adapter
				JSMTopic topic = adapter.getItem(position);
				// Fresh lists are built and filled, so the topic holds exactly the belts and
				// medals the server returned.
				topic.belts = new ArrayList<JTaskBelt>();
				topic.medals = new ArrayList<JTaskMedal>();
				topic.belts.addAll(belts);
				topic.medals.addAll(medals);

				//remove and re-insert the item to refresh its row
				adapter.remove(topic);
				adapter.insert(topic, position);
				adapter.notifyDataSetChanged();
			}else{
				Extension.log("isError=TRUE");
			}
		}
	}

	final String getRelativeURL(){
		return assign_class ? URL_set_task_class : URL_set_task;
	}

	/**
	 * beltsAssigned and medalsAssigned are the comma lists, or none, produced by TaskAssignments.
	 * position is carried to onTaskAssigned so the reply updates the same row.
	 */
	final void sendTaskToServer(final int position, final int topicId, final String beltsAssigned, final String medalsAssigned){
		if(!Utils.isInternetConnected(this)){
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
		}else{
			showBusy(true);
			StringRequest req = new StringRequest(Method.POST, getRelativeURL(), new Listener<String>(){
				public void onResponse(String response) {
					showBusy(false);
					Extension.log("SUCCESS.RESPONSE: " + response);

					onTaskAssigned(position, response);
				}
			}, new ErrorListener(){
				public void onErrorResponse(VolleyError error) {
					showBusy(false);
					Extension.log("ERROR.RESPONSE: " + error.getMessage());

					showToast("Error sending data to server. Check internet connection and try again.");
				}
			}){
				// Class mode identifies the class by class_name with savealltasks=yes. Student
				// mode sends stud_id with savetchtask=yes. Both modes send the teacher, the topic
				// and both activity lists.
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();

					if(assign_class){
						//data request for class
						params.put("stud_class", class_name);
						params.put("savealltasks", "yes");
					}else{
						//data request for single student
						params.put("stud_id", String.valueOf(student.stud_id));
						params.put("savetchtask", "yes");
					}

					params.put("teacher_id", teacher_id);
					params.put("topic_id", String.valueOf(topicId));
					params.put("belt_activity", beltsAssigned);
					params.put("medal_activity", medalsAssigned);

					Utils.dumpParams(getRelativeURL(), params);

					return params;
				}	
			};

			Extension.addToRequestQueue(this, req, request_tag_task, false);
		}
	}

	/**
	 * The constructor always uses smli_topic and ignores its resource argument. The base
	 * ArrayAdapter fills textName from the item's toString before getView overwrites it with the
	 * topic name.
	 */
	class TopicsAdapter extends ArrayAdapter<JSMTopic> {
		public TopicsAdapter(Context context, int resource, List<JSMTopic> objects) {
			super(context, R.layout.smli_topic, R.id.textName, objects);
		}

		/**
		 * Rows may be recycled views. That is why initBelts and initMedals first reset every
		 * drawable, listener, checked state and label before applying this topic's state.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			//get the topic
			final JSMTopic topic = getItem(position);

			//the name of the topic
			TextView textName = (TextView) view.findViewById(R.id.textName);
			textName.setText(topic.topic);

			//topic number
			TextView textSlno = (TextView) view.findViewById(R.id.textSlno);
			// Rows are numbered from 1, so position 0 shows 1.
			textSlno.setText(String.valueOf((position + 1)));

			//the submit button
			Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
			// The Tag holds the row view so the click handler can reach the row's checkboxes and
			// its TaskAssignments. Index -1 marks a tag that does not belong to a belt.
			btnSubmit.setTag(new Tag(view, -1, topic));
			btnSubmit.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Tag tag = (Tag) v.getTag();

					// Belts come only from the tracker that the belt listeners fill. Medals are
					// added here from the checked state of the boxes, so a checked medal box
					// counts even when no medal listener was attached.
					TaskAssignments assignments = (TaskAssignments) tag.parent.getTag();

					//read medal assignments and add to assignments object if any checked
					CheckBox mb = (CheckBox) tag.parent.findViewById(R.id.cbMedalBronze);
					CheckBox ms = (CheckBox) tag.parent.findViewById(R.id.cbMedalSilver);
					CheckBox mg = (CheckBox) tag.parent.findViewById(R.id.cbMedalGold);

					//if checked add to medals_assigned list
					if(mb.isChecked()) assignments.addMedal(BRONZE_MEDAL);
					if(ms.isChecked()) assignments.addMedal(SILVER_MEDAL);
					if(mg.isChecked()) assignments.addMedal(GOLD_MEDAL);

					String assigned_belts = assignments.getBeltsAssigned();
					String assigned_medals = assignments.getMedalsAssigned();

					Extension.log("belt_assigned: " + assigned_belts + ", medal_assigned: " + assigned_medals);
					// position identifies the row that onTaskAssigned will update with the
					// server's reply.
					sendTaskToServer(position, tag.topic.topic_id, assigned_belts, assigned_medals);
				}
			});

			//view student statistics button-press ( open browser )
			Button btnViewStats = (Button) view.findViewById(R.id.btnViewStats);
			btnViewStats.setTag(new Tag(view, -1, topic));
			btnViewStats.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Tag tag = (Tag) v.getTag();
					// The link combines the student's alphanumeric id with the topic id. The share
					// button below builds the same link.
					String targetLink = String.format(Locale.getDefault(), "http://www.edu-portal.example/stat/?id=%s&tid=%s", student.stud_id_alphanumeric, String.valueOf(tag.topic.topic_id));
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLink));
					startActivity(browserIntent);
				}
			});

			//share student statistics ( via whatsapp )
			ImageView btnShareStats = (ImageView) view.findViewById(R.id.btnShareStats);
			btnShareStats.setTag(new Tag(view, -1, topic));
			btnShareStats.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Tag tag = (Tag) v.getTag();
					String targetLink = String.format(Locale.getDefault(), "http://www.edu-portal.example/stat/?id=%s&tid=%s", student.stud_id_alphanumeric, String.valueOf(tag.topic.topic_id));

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Statistical Analysis of " + student.name);
					shareIntent.putExtra(Intent.EXTRA_TEXT, targetLink);

					// When the check passes, the share goes straight to the package named below.
					// Otherwise a toast explains, and the system chooser lets the user pick any
					// app that accepts text/plain.
					if(Utils.whatsappInstalled(SMTopicsActivity.this)){
						shareIntent.setPackage("com.whatsapp");
						startActivity(shareIntent);
					}else{
						Toast.makeText(SMTopicsActivity.this, "WhatsApp is not installed!\nChoose the app to share with.", Toast.LENGTH_LONG).show();
						startActivity(Intent.createChooser(shareIntent, "Share via:"));
					}
				}
			});

			//keep track of assignments to server, for belts and medals
			TaskAssignments assignments = new TaskAssignments();
			// A new tracker on every bind means selections not yet submitted are dropped when the
			// row is rebound. It must be set as the tag before initMedals runs, because initMedals
			// reads it from the view.
			view.setTag(assignments);

			//init belts and medals
			initBelts(view, topic);
			initMedals(view, topic);

			return view;
		}

		/**
		 * getBeltIndex never returns a negative value, so the result is true exactly when
		 * belt_completed differs from NO_BELT. belt_completed must be non-null.
		 */
		final boolean isWhiteBeltCompleted(JSMTopic topic) {
			boolean completed = !topic.belt_completed.equals(NO_BELT) && getBeltIndex(topic.belt_completed) >= 0;
			return completed;
		}

		/**
		 * Works in layers: reset all nine boxes, mark completed belts Done and enable the first
		 * unreached one. Then mark assigned belts, enable the one after the last assigned, and
		 * attach listeners last.
		 */
		final void initBelts(final View view, final JSMTopic topic) {
			List<CheckBox> cblist = new ArrayList<CheckBox>();

			cblist.add((CheckBox) view.findViewById(R.id.cbBeltWhite));
			cblist.add((CheckBox) view.findViewById(R.id.cbBeltYellow));
			cblist.add((CheckBox) view.findViewById(R.id.cbBeltOrange));
			cblist.add((CheckBox) view.findViewById(R.id.cbBeltGreen));
			cblist.add((CheckBox) view.findViewById(R.id.cbBeltBlue));
			cblist.add((CheckBox) view.findViewById(R.id.cbBeltPurple));
			cblist.add((CheckBox) view.findViewById(R.id.cbBeltRed));
			cblist.add((CheckBox) view.findViewById(R.id.cbBeltBrown));
			cblist.add((CheckBox) view.findViewById(R.id.cbBeltBlack));

			//reset drawables, listeners, checked state and status of all belts
			for(int i = 0; i < MAX_BELTS; ++i){
				CheckBox cb = cblist.get(i);
				cb.setButtonDrawable(init_ids[i]);
				// The listener is removed before any setChecked call and reattached only at the
				// end, so initialization never writes to the row's TaskAssignments.
				cb.setOnCheckedChangeListener(null);
				cb.setChecked(false);
				setBeltStatus(view, i, "");
			}

			int index;

			//disable all checkboxes up to the last completed, enable the one after it
			if (!topic.belt_completed.equals(NO_BELT)) {
				index = getBeltIndex(topic.belt_completed);
				if (index >= 0) {
					// disable all checkboxes up to this point and set the DONE drawable
					for (int i = 0; i <= index; ++i) {
						CheckBox cb = cblist.get(i);
						cb.setButtonDrawable(done_ids[i]);
						cb.setChecked(false);
						cb.setEnabled(false);
						setBeltStatus(view, i, "Done");
					}

					// enable one more checkbox than the last completed
					if (index < MAX_BELTS) {
						index = index+1;
						if (index < MAX_BELTS) {
							// The post-increment leaves index past the enabled box, so the loop
							// below starts with the belt after it.
							cblist.get(index++).setEnabled(true);
						}

						// disable belts after the one we enable (if any)
						for (; index < MAX_BELTS; ++index) {
							cblist.get(index).setEnabled(false);
						}
					}
				}
			} else {
				// With no belt completed, only White can be chosen.
				cblist.get(0).setEnabled(true);
				for (int i = 1; i < cblist.size(); ++i) {
					cblist.get(i).setEnabled(false);
				}
			}

			// index starts at the completed belt, or -1 when there is none. Each assigned belt
			// then overwrites it, so after the loop it is the index of the last belt in
			// topic.belts rather than the highest.
			index = topic.belt_completed.equals(NO_BELT) ? -1 : getBeltIndex(topic.belt_completed);

			//disable all belt checkboxes which are previously assigned
			//and keep track of the index of the last belt assigned
			for(JTaskBelt belt : topic.belts){
				index = getBeltIndex(belt.name);
				// Assigned belts are shown checked and disabled, with the plain drawable and the
				// Assigned label. Example: completed Yellow with assigned Orange and Green leaves
				// index at 3, so Blue (4) is enabled next. With no assigned belts, Orange (2) is
				// enabled.
				if(index > -1 && index < MAX_BELTS){
					cblist.get(index).setEnabled(false);
					cblist.get(index).setButtonDrawable(init_ids[index]);
					cblist.get(index).setChecked(true);
					setBeltStatus(view, index, "Assigned");
				}
			}

			//enable next belt which is not yet assigned
			if(++index < MAX_BELTS){
				cblist.get(index).setEnabled(true);
			}

			//finally, assign an OnCheckedChangeListener to all checkboxes for belts
			for(int i = 0; i < cblist.size(); ++i){
				CheckBox cb = cblist.get(i);
				// Each box gets its own Tag carrying its belt index, and the listener reads that
				// index from the tag.
				Tag tag = new Tag(view, i, topic);
				cb.setTag(tag);
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						//get the tag associated with this button
						//tag.parent is the item view, tag.index is the index of current belt (0=white 1=yellow etc.)
						Tag tag = (Tag) buttonView.getTag();

						//get the belt assignment tracker object
						TaskAssignments assignments = (TaskAssignments) tag.parent.getTag();

						// Checking adds the belt's name to the tracker, where duplicates are
						// ignored, and enables the next box, so belts are picked in order.
						if(isChecked){
							// appears that user is checking this one and we need
							// to enable the next checkbox if exists
							String curbelt = getBeltName(tag.index);
							if(!TextUtils.isEmpty(curbelt)){
								assignments.addBelt(curbelt);
							}
							if(tag.index + 1 < MAX_BELTS){
								CheckBox nextcb = (CheckBox) tag.parent.findViewById(cbids[tag.index+1]);
								if(nextcb != null){
									nextcb.setEnabled(true);
								}
							}
						}else{
							// appears that we are unchecking one
							// if any after this is checked, we need to uncheck all of them
							if(tag.index == 0){
								assignments.clearBelts();
							}else if(tag.index > 0){
								String curbelt = getBeltName(tag.index);
								if(!TextUtils.isEmpty(curbelt)){
									assignments.removeBelt(curbelt);
								}
							}
							//uncheck and disable all following checkboxes
							for(int i = tag.index+1; i < MAX_BELTS; ++i){
								CheckBox cb = (CheckBox) tag.parent.findViewById(cbids[i]);
								if(cb != null){
									cb.setChecked(false);
									cb.setEnabled(false);
								}
							}
						}
					}
				});
			}
		}

		/**
		 * Resets the three medal boxes, then applies medal_achieved: each achieved medal shows
		 * Done with its solid drawable and is disabled, and the next medal is enabled. Listeners
		 * are attached only when medal_achieved is No Medal. For other values the boxes have none,
		 * and the submit handler still reads their checked state. The row's TaskAssignments must
		 * already be the view's tag.
		 */
		final void initMedals(final View view, final JSMTopic topic) {
			CheckBox cbBronze = (CheckBox) view.findViewById(R.id.cbMedalBronze);
			CheckBox cbSilver = (CheckBox) view.findViewById(R.id.cbMedalSilver);
			CheckBox cbGold = (CheckBox) view.findViewById(R.id.cbMedalGold);
			final TaskAssignments assignments = (TaskAssignments) (view.getTag());

			//set the placeholder images
			cbBronze.setButtonDrawable(R.drawable.medal_bronze_selector);
			cbSilver.setButtonDrawable(R.drawable.medal_silver_selector);
			cbGold.setButtonDrawable(R.drawable.medal_gold_selector);

			//reset medal assignments status to empty
			setMedalStatus(view, 0, "");
			setMedalStatus(view, 1, "");
			setMedalStatus(view, 2, "");

			cbBronze.setOnCheckedChangeListener(null);
			cbSilver.setOnCheckedChangeListener(null);
			cbGold.setOnCheckedChangeListener(null);

			//uncheck all checkboxes
			cbBronze.setChecked(false);
			cbSilver.setChecked(false);
			cbGold.setChecked(false);

			//enable only bronze by default
			cbBronze.setEnabled(true);
			cbSilver.setEnabled(false);
			cbGold.setEnabled(false);

			//check if achieved any medals
			if(topic.medal_achieved.equals(BRONZE_MEDAL)){
				//student has achieved a bronze medal
				setMedalStatus(view, 0, "Done");
				cbBronze.setButtonDrawable(R.drawable.medal_bronze);
				cbBronze.setChecked(false);
				cbBronze.setEnabled(false);

				cbSilver.setEnabled(true);
			}else if(topic.medal_achieved.equals(SILVER_MEDAL)){
				setMedalStatus(view, 0, "Done");
				setMedalStatus(view, 1, "Done");

				cbBronze.setButtonDrawable(R.drawable.medal_bronze);
				cbBronze.setChecked(false);
				cbBronze.setEnabled(false);

				cbSilver.setButtonDrawable(R.drawable.medal_silver);
				cbSilver.setChecked(false);
				cbSilver.setEnabled(false);

				cbGold.setEnabled(true);
			}else if(topic.medal_achieved.equals(GOLD_MEDAL)){
				setMedalStatus(view, 0, "Done");
				setMedalStatus(view, 1, "Done");
				setMedalStatus(view, 2, "Done");

				cbBronze.setButtonDrawable(R.drawable.medal_bronze);
				cbBronze.setChecked(false);
				cbBronze.setEnabled(false);

				cbSilver.setButtonDrawable(R.drawable.medal_silver);
				cbSilver.setChecked(false);
				cbSilver.setEnabled(false);

				cbGold.setButtonDrawable(R.drawable.medal_gold);
				cbGold.setEnabled(false);
			}else if(topic.medal_achieved.equals(NO_MEDAL)){
				cbBronze.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Unchecking Bronze clears all tracked medals and unchecks Silver and
						// Gold, whose listeners also remove their own names.
						if (!isChecked) {
							cbSilver.setChecked(false);
							cbGold.setChecked(false);
							cbSilver.setEnabled(false);
							cbGold.setEnabled(false);
							assignments.clearMedals();
						} else {
							// Bronze needs a completed white belt. Unchecking the box here fires
							// this listener again with false, which clears the tracker's medals
							// and resets Silver and Gold.
							if (!isWhiteBeltCompleted(topic)) {
								//not completed white belt yet
								showOkDialog("", "Must complete 'White Belt' before assigning medals.");
								cbBronze.setChecked(false);
							} else {
								//completed white belt, can assign medals
								assignments.addMedal(BRONZE_MEDAL);
								cbSilver.setEnabled(true);
							}
						}
					}
				});

				cbSilver.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isChecked) {
							cbGold.setChecked(false);
							cbGold.setEnabled(false);
							assignments.removeMedal(SILVER_MEDAL);
						} else {
							assignments.addMedal(SILVER_MEDAL);
							cbGold.setEnabled(true);
						}
					}
				});

				cbGold.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isChecked) {
							assignments.removeMedal(GOLD_MEDAL);
						} else {
							assignments.addMedal(GOLD_MEDAL);
						}
					}
				});
			}

			//disable previously assigned medals
			for(JTaskMedal medal : topic.medals){
				if(medal.medal.equals(BRONZE_MEDAL)){
					cbBronze.setEnabled(false);
					cbBronze.setChecked(true);
					setMedalStatus(view, 0, "Assigned");
					cbSilver.setEnabled(true);
				}else if(medal.medal.equals(SILVER_MEDAL)){
					cbBronze.setEnabled(false);
					cbBronze.setChecked(true);
					setMedalStatus(view, 0, "Assigned");
					cbSilver.setEnabled(false);
					cbSilver.setChecked(true);
					setMedalStatus(view, 1, "Assigned");
					cbGold.setEnabled(true);
				}else if(medal.medal.equals(GOLD_MEDAL)){
					cbBronze.setEnabled(false);
					cbBronze.setChecked(true);
					setMedalStatus(view, 0, "Assigned");
					cbSilver.setEnabled(false);
					cbSilver.setChecked(true);
					setMedalStatus(view, 1, "Assigned");
					cbGold.setEnabled(false);
					cbGold.setChecked(true);
					setMedalStatus(view, 2, "Assigned");
				}
			}
		}

		/**
		 * Per-row record of the belts and medals chosen since the row was bound. The add methods
		 * ignore duplicates, so the lists keep first-insertion order.
		 */
		class TaskAssignments {
			public List<String> belts_assigned, medals_assigned;

			public TaskAssignments(){
				belts_assigned = new ArrayList<String>();
				medals_assigned = new ArrayList<String>();
			}

			public void addBelt(String belt){
				if(!belts_assigned.contains(belt)){
					belts_assigned.add(belt);
				}
			}

			public void removeBelt(String belt){
				belts_assigned.remove(belt);
			}

			public void clearBelts(){
				belts_assigned.clear();
			}

			public void clearMedals(){
				medals_assigned.clear();
			}

			public void addMedal(String medal){
				if(!medals_assigned.contains(medal)){
					medals_assigned.add(medal);
				}
			}

			public void removeMedal(String medal){
				medals_assigned.remove(medal);
			}

			/**
			 * Returns none for an empty list. Otherwise it joins the names with commas in
			 * insertion order: White then Yellow gives White,Yellow.
			 */
			public String getBeltsAssigned(){
				String belts = "none";

				if(belts_assigned.size() > 0){
					belts = "";
					for(String belt : belts_assigned){
						if(!TextUtils.isEmpty(belts)){
							belts += ",";
						}
						belts += belt;
					}
				}

				return belts;
			}

			/**
			 * Same format as getBeltsAssigned: Bronze and Gold selected in that order give
			 * Bronze,Gold.
			 */
			public String getMedalsAssigned(){
				String medals = "none";

				if(medals_assigned.size() > 0){
					medals = "";
					for(String medal : medals_assigned){
						if(!TextUtils.isEmpty(medals)){
							medals += ",";
						}
						medals += medal;
					}
				}

				return medals;
			}
		}

		/**
		 * Attached to buttons and belt checkboxes. parent is the row view that holds
		 * TaskAssignments as its tag, index is the belt position 0 to 8 (or -1 for buttons), and
		 * topic is the row's topic.
		 */
		class Tag {
			public View parent;
			public int index;
			public JSMTopic topic;
			public Tag(View v, int i, JSMTopic t){
				parent = v;
				index =i;
				topic = t;
			}
		}
	}
}
