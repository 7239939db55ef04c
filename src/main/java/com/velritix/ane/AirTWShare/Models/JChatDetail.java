/*
 * Represents one chat message (text, type, timestamp, sender id) parsed from a JSON object and
 * parcelable between Android components. parseJsonObject returns null when any of the four keys is
 * missing or mistyped. JChatDetailsData drops those nulls.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JChatDetail implements Parcelable
{
	
	public String message;
	public String message_type;
	public String datestamp;
	public int sender_id;
	
	public JChatDetail(String message, String message_type,
			String datestamp, int sender_id) {
		
		this.message = message;
		this.message_type = message_type;
		this.datestamp = datestamp;
		this.sender_id = sender_id;
	}
	
	/**
	 * All four keys are read before construction, so a partly filled message is never built.
	 */
	public static JChatDetail parseJsonObject(JSONObject obj) {
		   
		JChatDetail cd = null;
		  
		try
		{
			String message = obj.getString("message");
			String message_type = obj.getString("message_type");
			String datestamp = obj.getString("datestamp");
			int sender_id = obj.getInt("sender_id");
			
			cd = new JChatDetail(message, message_type, datestamp, sender_id);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return cd;
		  
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(message);
		dest.writeString(message_type);
		dest.writeString(datestamp);
		dest.writeInt(sender_id);
	}
	
	/**
	 * Field order must mirror writeToParcel: three strings, then the int sender id.
	 */
	public void readFromParcel(Parcel source) {
		
		message = source.readString();
		message_type = source.readString();
		datestamp = source.readString();
		sender_id = source.readInt();
	}
	
	/**
	 * Private, so instances are rebuilt from a parcel only through CREATOR.
	 */
	private JChatDetail(Parcel in) {
		
		this.readFromParcel(in);
	}
	
	
    public static final Parcelable.Creator<JChatDetail> CREATOR 
            = new Parcelable.Creator<JChatDetail>() {
    	
        public JChatDetail createFromParcel(Parcel in) {
            return new JChatDetail(in);
        }
  
        public JChatDetail[] newArray(int size) {
            return new JChatDetail[size];
        }
    };


}
