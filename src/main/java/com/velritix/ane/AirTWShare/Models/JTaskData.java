/*
 * Parses the top-level task payload into two lists. General tasks go through JTask.parseJsonObject
 * and per-student subject tasks through JTaskSubject.parseJsonObject. The class has no parcel
 * support and is filled only by parseJson.
 */
package com.velritix.ane.AirTWShare.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTaskData {
	public List<JTask> tasks;
	public List<JTaskSubject> subjecttasks;
	
	public JTaskData() {
		tasks = new ArrayList<JTask>();
		subjecttasks = new ArrayList<JTaskSubject>();
	}
	
	/**
	 * Returns null only when the text is not a JSON object. Once the root parses, a missing
	 * "subjecttasks" array still returns the object with tasks already filled. Elements that parse
	 * to null are dropped.
	 */
	public final static JTaskData parseJson(String json) {
		JTaskData taskdata = null;
		try {
			JSONObject root = new JSONObject(json);
			
			taskdata = new JTaskData();
			JSONArray tasks= root.getJSONArray("tasks");
			for (int i = 0; i < tasks.length(); i++) {
				JSONObject taskobj = tasks.getJSONObject(i);
				JTask task =JTask.parseJsonObject(taskobj); 
				if (task != null) {
					taskdata.tasks.add(task);
				}
			}
			JSONArray subjects = root.getJSONArray("subjecttasks");
			for (int i = 0; i < subjects.length(); i++) {
				JSONObject subjectobj = subjects.getJSONObject(i);
				JTaskSubject subject = JTaskSubject.parseJsonObject(subjectobj);
				if (subject != null) {
					taskdata.subjecttasks.add(subject);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("JTaskData", "JSONException occurred white parsing Json (in JTaskData.java): " + e.getMessage());
		}
		
		return taskdata;
	}

}
