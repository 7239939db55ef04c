/*
 * Records credits spent on one lead, with the lead's details (id, location, phone number, school,
 * board, class) flattened into the same object. All eight JSON keys must be present and correctly
 * typed, otherwise parseJsonObject logs and returns null. The object is parcelable with a fixed
 * field order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JCreditsUsed implements Parcelable {
	
	public int credits;
	public String date;
	
	public int lead_id;
	public String location;
	
	public String phonenumber;
	public String school_name;
	public String student_board;
	public String student_class;
	
	/**
	 * Leaves credits and lead_id at 0 and every string null.
	 */
	public JCreditsUsed() {
	}
	
	public JCreditsUsed(int credits, String date, int lead_id, String location,
			String phonenumber, String school_name, String student_board,
			String student_class) {
		
		this.credits = credits;
    	this.date = date;
    	
    	this.lead_id = lead_id;
    	this.location = location;
    	
    	this.phonenumber = phonenumber;
    	this.school_name = school_name;
    	this.student_board = student_board;
    	this.student_class = student_class;
		
	}
	
	public final static JCreditsUsed parseJsonObject(JSONObject obj) {
		
		JCreditsUsed used = null;
		
		try {
			
			// Keys are read left to right in argument order, and the first missing or mistyped one
			// aborts construction.
			used = new JCreditsUsed(obj.getInt("credits"), obj.getString("date"), obj.getInt("lead_id"), obj.getString("location"), obj.getString("phonenumber"), obj.getString("school_name"), obj.getString("student_board"), obj.getString("student_class"));
		} 
		catch (JSONException jex) {
			jex.printStackTrace();
			
			Extension.log("JSONException occurred while parsing Json Object (in JCreditsUsed.java): " + jex.getMessage());
		}
		
		
		return used;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Write order: credits, date, lead_id, location, then the four strings phonenumber,
		// school_name, student_board and student_class.
		dest.writeInt(credits);
    	dest.writeString(date);
    	
    	dest.writeInt(lead_id);
    	dest.writeString(location);
    	
    	dest.writeString(phonenumber);
    	dest.writeString(school_name);
    	dest.writeString(student_board);
    	dest.writeString(student_class);
		
	}
	
/**
 * Must mirror writeToParcel exactly. Adding a field to one side only shifts every value read after
 * it.
 */
public void readFromParcel(Parcel source) {
    	
    	this.credits = source.readInt();
    	this.date = source.readString();
    	
    	this.lead_id = source.readInt();
    	this.location = source.readString();
    	
    	this.phonenumber = source.readString();
    	this.school_name = source.readString();
    	this.student_board = source.readString();
    	this.student_class = source.readString();
    	
    	
    	
    }
	
	public static final Parcelable.Creator<JCreditsUsed> CREATOR = new Parcelable.Creator<JCreditsUsed>() {
	    public JCreditsUsed createFromParcel(Parcel in) {
	        return new JCreditsUsed(in); 
	    }

	    public JCreditsUsed[] newArray(int size) {
	        return new JCreditsUsed[size];
	    }
	};
	
	/**
	 * Private, so parcels are rebuilt only through CREATOR.
	 */
	private JCreditsUsed(Parcel in) {
		
		this.readFromParcel(in);
		
	}

}
