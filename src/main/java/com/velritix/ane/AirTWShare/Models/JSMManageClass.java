/*
 * Holds a class id, its name and its JSMManageStudent list parsed from JSON. The class id and name
 * are handed to each student's parser, so every student carries its class. Students are written
 * into a Parcel as a list and restored with JSMManageStudent's class loader.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSMManageClass implements Parcelable 
{
	public int class_id;
	public String cls;
	public List<JSMManageStudent> students;
	
	public JSMManageClass()
	{
		class_id = -1;
		cls = "";
		
		students = new ArrayList<JSMManageStudent>();
	}
	
	public static JSMManageClass parseJsonObject(JSONObject _json)
	{
		JSMManageClass class_obj = null;
		try
		{    	
			// The object exists before any key is read, so a JSONException returns a partly filled
			// class, not null. For example, if "class" is missing, class_id is already set, cls
			// stays "" and the student list is empty.
			class_obj = new JSMManageClass();
    		class_obj.class_id = _json.getInt("class_id");
    		class_obj.cls = _json.getString("class");
    		JSONArray student_array = _json.getJSONArray("students");
    		
        	for (int i = 0; i < student_array.length(); i++)
	    	{
	    		JSONObject student_json = student_array.getJSONObject(i);
				// Students that fail to parse come back null and are left out of the list.
				JSMManageStudent std = JSMManageStudent.parseJsonObject(student_json, class_obj.class_id, class_obj.cls);
				if (std != null)
				{
					class_obj.students.add(std);
				}
	    	}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e("JSMManageClass", "JSONException occurred white parsing JSON object in JSMManageClass.java: " + e.getMessage());
		}
		
		return class_obj;
	}

	
	@Override
	public String toString() 
	{
		return ("Class " + cls);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(class_id);
		dest.writeString(cls);
		// readFromParcel depends on this field order: id, name, then list.
		dest.writeList(students);		
	}
	
	public void readFromParcel(Parcel in) 
	{
		class_id = in.readInt();
		cls = in.readString();
		// The class loader lets the Parcel recreate JSMManageStudent elements through their
		// CREATOR.
		students = in.readArrayList(JSMManageStudent.class.getClassLoader());
	}
	
	private JSMManageClass(Parcel in) 
	{	
		readFromParcel(in);
	}
	
	public static final Creator<JSMManageClass> CREATOR = new Parcelable.Creator<JSMManageClass>()
	{
		public JSMManageClass[] newArray(int size)
		{
			return new JSMManageClass[size];	
		}
		
		@Override
		public JSMManageClass createFromParcel(Parcel source) 
		{
			return new JSMManageClass(source);
		}
	};
}
