/*
 * Holds one medal entry of a task: its name, status and assigned date. The entry is read from JSON
 * and moved through a Parcel as three strings in a fixed order, field for field like the belt
 * model.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JTaskMedal implements Parcelable {
	public String medal;
	public String status;
	public String assigneddate;
	
	/**
	 * Starts with empty strings, so a default medal has no null fields.
	 */
	public JTaskMedal() {
		medal = "";
		status = "";
		assigneddate = "";
	}
	
	public JTaskMedal(String medal, String status, String assignedDate) {
		this.medal = medal;
		this.status = status;
		this.assigneddate = assignedDate;
	}
	
	/**
	 * All three keys "medal", "status" and "assigneddate" are needed. If any is missing, the
	 * exception is logged and null is returned, and callers then drop the medal.
	 */
	public final static JTaskMedal parseJsonObject(JSONObject obj) {
		JTaskMedal ret = null;
		try {
			String name = obj.getString("medal");
			String status = obj.getString("status");
			String adate = obj.getString("assigneddate");
			
			ret = new JTaskMedal(name, status, adate);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("JTaskMedal", "JSONException occurred while parsing Json Object (in JTaskMedal.java): " + e.getMessage());
		}
		
		return ret;
	}
	
	//Parcelable Implementation
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(medal);
		dest.writeString(status);
		dest.writeString(assigneddate);
	}
	
	/**
	 * Reads in the order writeToParcel wrote. Changing only one side shifts every later field.
	 */
	public void readFromParcel(Parcel in) {
		medal = in.readString();
		status = in.readString();
		assigneddate = in.readString();
	}
	
	private JTaskMedal(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<JTaskMedal> CREATOR = new Parcelable.Creator<JTaskMedal>() {
		public JTaskMedal createFromParcel(Parcel source) {
			return new JTaskMedal(source);
		}

		public JTaskMedal[] newArray(int size) {
			return new JTaskMedal[size];
		}
		
	};
}
