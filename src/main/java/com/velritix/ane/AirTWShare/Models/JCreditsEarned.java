/*
 * Records one credit-earning entry (amount, date, earn type) parsed from JSON and parcelable
 * between Android components. parseJsonObject logs a JSONException and returns null rather than
 * throwing.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JCreditsEarned implements Parcelable {
	
	public int credits;
	public String date;
	public String earn_type;
	
	
	/**
	 * Leaves credits at 0 and both strings null.
	 */
	public JCreditsEarned() {
	}
	
	public JCreditsEarned(int credits, String date, String earn_type) {
		
		this.credits = credits;
		this.date = date;
		this.earn_type = earn_type;
	}
	
	public final static JCreditsEarned parseJsonObject(JSONObject obj) {
		
		JCreditsEarned earned = null;
		
		try {
			
			earned = new JCreditsEarned(obj.getInt("credits"), obj.getString("date"), obj.getString("earn_type"));
		} 
		catch (JSONException jex) {
			jex.printStackTrace();
			
			Extension.log("JSONException occurred while parsing Json Object (in JCreditsEarned.java): " + jex.getMessage());
		}
		
		
		return earned;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(credits);
    	dest.writeString(date);
    	dest.writeString(earn_type);
		
	}
	
/**
 * Reads back in writeToParcel's order: credits, date, earn_type. Both sides must change together.
 */
public void readFromParcel(Parcel source) {
    	
    	this.credits = source.readInt();
    	this.date = source.readString();
    	this.earn_type = source.readString();
    	
    	
    	
    }
	
	public static final Parcelable.Creator<JCreditsEarned> CREATOR = new Parcelable.Creator<JCreditsEarned>() {
	    public JCreditsEarned createFromParcel(Parcel in) {
	        return new JCreditsEarned(in); 
	    }

	    public JCreditsEarned[] newArray(int size) {
	        return new JCreditsEarned[size];
	    }
	};
	
	/**
	 * Private, so only CREATOR rebuilds instances from a parcel.
	 */
	private JCreditsEarned(Parcel in) {
		
		this.readFromParcel(in);
		
	}

}
