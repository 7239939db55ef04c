/*
 * Models one topic within a chapter, with the belts and medals assigned for it, as an item of a
 * sectioned list. parseJsonObject reads the topic fields, then parses each belt and medal and
 * clears isCompleted whenever one is pending, so a topic counts as completed only with no pending
 * entry. The flag is stored in the parcel as 1 or 0, next to the two lists. dump writes every
 * field and entry through Extension.log.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.SectionListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTaskTopic extends SectionListItem implements Parcelable {
	public String topic;
	public int topic_id;
	public String date;
	public String topic_class;
	public String topic_chapter;
	public boolean isCompleted;
	public List<JTaskBelt> belts;
	public List<JTaskMedal> medals;
	
	/**
	 * Starts as completed with empty lists; parsing only ever clears the flag and never sets it
	 * back.
	 */
	public JTaskTopic() {
		topic = "";
		topic_id = 0;
		date = "";
		topic_class = "";
		topic_chapter = "";
		isCompleted = true;
		
		belts = new ArrayList<JTaskBelt>();
		medals = new ArrayList<JTaskMedal>();
	}
	

	public final static JTaskTopic parseJsonObject(JSONObject obj) {
		JTaskTopic ret = null;
		try {
			// ret is created before any key is read. A missing required key therefore still
			// returns the partly filled topic, with later fields left at their defaults and
			// isCompleted cleared, rather than null.
			ret = new JTaskTopic();
			ret.topic = obj.getString("topic");
			ret.topic_id = obj.getInt("topic_id");
			// optString returns an empty string for a missing key. So date, topic_class and
			// topic_chapter are optional, while topic and topic_id are required.
			ret.date = obj.optString("date");
			ret.topic_class = obj.optString("topic_class");
			ret.topic_chapter = obj.optString("topic_chapter");
			
			// Both arrays are fetched before either loop runs. A missing "medals" array therefore
			// leaves the belts list empty too, and the catch marks the topic as not completed.
			JSONArray bar = obj.getJSONArray("belts");
			JSONArray mar = obj.getJSONArray("medals");
			
			for (int i = 0; i < bar.length(); i++) {
				JSONObject beltobj = bar.getJSONObject(i);
				JTaskBelt belt = JTaskBelt.parseJsonObject(beltobj);
				if (belt != null) {
					ret.belts.add(belt);
					
					//validate completed state of this topic. if a single belt is pending, same is the state of the truth here.
					if (belt.status.equals("pending")) {
						ret.isCompleted = false;
					}
				}
			}
			
			for (int i = 0; i < mar.length(); i++) {
				JSONObject medalobj = mar.getJSONObject(i);
				JTaskMedal medal = JTaskMedal.parseJsonObject(medalobj);
				if (medal != null) {
					ret.medals.add(medal);
					
					//validate completed state of this topic. if a single medal is pending, same is the state of the truth here.
					if (medal.status.equals("pending")) {
						ret.isCompleted = false;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("JTaskTopic", "JSONException occurred while parsing Json Object (in JTaskTopic.java): " + e.getMessage());
			ret.isCompleted = false;
		}
		
		return ret;
	}
	
	/**
	 * Logs one line per field, then one line per belt and one per medal under their own headers.
	 * The medal lines use the label "name" for the medal field.
	 */
	public void dump() {
		Extension.log("----------------------------------------------------------------------------------------");
		Extension.log("TOPIC: " + topic);
		Extension.log("TOPIC ID: " + topic_id);
		Extension.log("DATE: " + date);
		Extension.log("CLASS: " + topic_class);
		Extension.log("CHAPTER: " + topic_chapter);
		Extension.log("ISCOMPLETED: " + isCompleted);
		
		Extension.log("BELTS:-----------");
		for (JTaskBelt belt : belts) {
			Extension.log("name: " + belt.name + ", status: "+belt.status + ", assigneddate: " + belt.assigneddate);
		}
		
		Extension.log("MEDALS:-------------");
		for (JTaskMedal medal : medals) {
			Extension.log("name: " + medal.medal + ", status: "+medal.status + ", assigneddate: " + medal.assigneddate);
		}
		
		Extension.log("END--------------------------------------------------------------------------------------");
	}
	
	/**
	 * Returns only the topic title, so any string conversion of this object yields that title.
	 */
	@Override
	public String toString() {
		return topic;
	}
	
	//Parcelable Implementation
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(topic);
		dest.writeInt(topic_id);
		dest.writeString(date);
		dest.writeString(topic_class);
		dest.writeString(topic_chapter);
		dest.writeInt(isCompleted ? 1 : 0);
		dest.writeList(belts);
		dest.writeList(medals);
	}
	
	/**
	 * Reads in writeToParcel's order. isCompleted is true only for a stored 1, and each list needs
	 * its element class loader to rebuild its Parcelable entries.
	 */
	public void readFromParcel(Parcel in) {
		topic = in.readString();
		topic_id = in.readInt();
		date = in.readString();
		topic_class = in.readString();
		topic_chapter = in.readString();
		isCompleted = in.readInt() == 1;
		belts = in.readArrayList(JTaskBelt.class.getClassLoader());
		medals = in.readArrayList(JTaskMedal.class.getClassLoader());
	}
	
	private JTaskTopic(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<JTaskTopic> CREATOR = new Parcelable.Creator<JTaskTopic>() {
		public JTaskTopic createFromParcel(Parcel source) {
			return new JTaskTopic(source);
		}

		public JTaskTopic[] newArray(int size) {
			return new JTaskTopic[size];
		}
		
	};


	/**
	 * topic_id serves as the list item id, and calculateSortString below uses date.
	 */
	@Override
	public int getUniqueId() {
		return topic_id;
	}


	@Override
	public void calculateSortString() {
		setSortString(date);
	}
}
