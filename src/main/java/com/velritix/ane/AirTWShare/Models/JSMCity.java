/*
 * Holds a city id and name, built either from a JSON object with keys "city_id" and "city_name" or
 * from a Parcel. A default city has id -1 and the name "Unknown".
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMCity implements Parcelable 
{
	public int city_id;
	public String city_name;
	
	public JSMCity()
	{
		city_id = -1;
		city_name = "Unknown";
	}
	
	public JSMCity(int id, String cName)
	{
		city_id = id;
		city_name = cName;
	}
	
	/**
	 * Returns null on any failure. A missing key raises JSONException, and a null argument raises
	 * NullPointerException, which falls to the generic Exception handler; both are logged.
	 */
	public static JSMCity parseJsonObject(JSONObject city_json)
	{
		JSMCity city = null;
		
		try
		{
			int city_id = city_json.getInt("city_id");
			String city_name = city_json.getString("city_name");
			
			city = new JSMCity(city_id, city_name);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e("JSMCity", "JSONException occurred while parsing JSONObject (in JSMCity): " + e.getMessage());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e("JSMCity", "Exception occurred while parsing JSONObject (in JSMCity): " + ex.getMessage());
		}
		
		return city;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The write order, id then name, must match readFromParcel.
		dest.writeInt(city_id);
		dest.writeString(city_name);
	}
	
	/**
	 * Used only by CREATOR to rebuild a city from a Parcel.
	 */
	private JSMCity(Parcel in) 
	{
		readFromParcel(in);
	}
	
	public void readFromParcel(Parcel in) 
	{
		city_id = in.readInt();
		city_name = in.readString();
	}
	
	public static final Creator<JSMCity> CREATOR = new Parcelable.Creator<JSMCity>()
	{
		@Override
		public JSMCity createFromParcel(Parcel source) 
		{
			return new JSMCity(source);
		}

		@Override
		public JSMCity[] newArray(int size) 
		{
			return new JSMCity[size];
		}
	};
}
