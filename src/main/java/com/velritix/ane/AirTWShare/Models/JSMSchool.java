/*
 * Holds a school id, name and branch, built from JSON text, a JSON object or a Parcel. parseJson
 * turns the text into a JSONObject and hands it to parseJsonObject. Both return null instead of
 * throwing.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMSchool implements Parcelable
{
	public int school_id;
	public String school_name;
	public String branch;
	
	/**
	 * Leaves the id at 0 and both strings null.
	 */
	public JSMSchool()
	{
		;
	}
	
	public JSMSchool(int id, String sname, String branchname)
	{
		school_id = id;
		school_name = sname;
		branch = branchname;
	}
	
	public static JSMSchool parseJson(String school_json)
	{
		try 
		{
			// Malformed text throws JSONException here and returns null. parseJsonObject catches
			// its own errors, so a missing key also ends as null without reaching these handlers.
			JSONObject json = new JSONObject(school_json);
			return parseJsonObject(json);
		} 
		catch (JSONException je) 
		{
			je.printStackTrace();
    		Log.e("JSMSchool", "JSONException occurred while parsing Json (in JSMSchool): " + je.getMessage());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e("JSMSchool", "Exception occurred while parsing Json  (in JSMSchool): " + ex.getMessage());
		}
		
		return null;
	}
	
	public static JSMSchool parseJsonObject(JSONObject school_json)
	{
		JSMSchool school = null;
		try 
		{
			// "school_id", "school_name" and "branch" are all required; if any one is absent, the
			// result is null.
			int id = school_json.getInt("school_id");
			String sname = school_json.getString("school_name");
			String branch = school_json.getString("branch");
			
			school = new JSMSchool(id, sname, branch);
		} 
		catch (JSONException je) 
		{
			je.printStackTrace();
    		Log.e("JSMSchool", "JSONException occurred while parsing JSONObject (in JSMSchool): " + je.getMessage());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			Log.e("JSMSchool", "Exception occurred while parsing JSONObject (in JSMSchool): " + ex.getMessage());
		}
		
		return school;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order is id, name, branch, and readFromParcel must keep it.
		dest.writeInt(school_id);
		dest.writeString(school_name);
		dest.writeString(branch);
	}
	
	public void readFromParcel(Parcel in) 
	{
		school_id = in.readInt();
		school_name = in.readString();
		branch = in.readString();
	}
	
	/**
	 * Used only by CREATOR to rebuild a school from a Parcel.
	 */
	private JSMSchool(Parcel in)
	{
		readFromParcel(in);
	}
	
	public static final Creator<JSMSchool> CREATOR = new Parcelable.Creator<JSMSchool>()
	{
		@Override
		public JSMSchool createFromParcel(Parcel source) 
		{
			return new JSMSchool(source);
		}

		@Override
		public JSMSchool[] newArray(int size) 
		{
			return new JSMSchool[size];
		}
	};
}
