/*
 * Holds one belt entry of a task, made up of its name, status and assigned date. It is built from
 * a JSON object and passed between Android components as a Parcelable. parseJsonObject reads three
 * string keys, and the parcel methods move the same three fields in one fixed order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JTaskBelt implements Parcelable {
	public String name;
	public String status;
	public String assigneddate;
	
	public JTaskBelt() {
		name = "";
		status = "";
		assigneddate = "";
	}
	
	public JTaskBelt(String belt, String status, String assignedDate) {
		this.name = belt;
		this.status = status;
		this.assigneddate = assignedDate;
	}
	
	/**
	 * Returns null when any of the keys "belt", "status" or "assigneddate" is missing, so callers
	 * must skip null results. The JSON key "belt" fills the name field.
	 */
	public static JTaskBelt parseJsonObject(JSONObject obj) {
		JTaskBelt ret = null;
		try {
			String name = obj.getString("belt");
			String status = obj.getString("status");
			String date = obj.getString("assigneddate");
			
			ret = new JTaskBelt(name, status, date);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("JTaskBelt", "JSONException occurred while parsing Json Object (in JTaskBelt.java): " + e.getMessage());
		}
		
		return ret;
	}
	
	//Parcelable Implementation
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match readFromParcel field for field, or every later value lands in the
	 * wrong field.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(status);
		dest.writeString(assigneddate);
	}
	
	public void readFromParcel(Parcel in) {
		name = in.readString();
		status = in.readString();
		assigneddate = in.readString();
	}
	
	private JTaskBelt(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<JTaskBelt> CREATOR = new Parcelable.Creator<JTaskBelt>() {
		public JTaskBelt createFromParcel(Parcel source) {
			return new JTaskBelt(source);
		}

		public JTaskBelt[] newArray(int size) {
			return new JTaskBelt[size];
		}
		
	};

}
