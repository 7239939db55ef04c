/*
 * Holds a class id, its name and its students parsed from JSON. Each student is created by
 * JSMStudent.parseJsonObject and then has the class id and name copied onto it. The student list
 * travels through a Parcel with writeList and is rebuilt with readArrayList.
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

public class JSMClass implements Parcelable 
{
	public int class_id;
	public String cls;
	public List<JSMStudent> students;
	
	public JSMClass()
	{
		class_id = -1;
		cls = "";
		
		students = new ArrayList<JSMStudent>();
	}
	
	public static JSMClass parseJsonObject(JSONObject _json)
	{
		JSMClass class_obj = null;
		try
		{    	
			// All three keys are read before the object exists, so a missing "class_id", "class"
			// or "students" key makes the method return null.
			int cls_id = _json.getInt("class_id");
    		String cls = _json.getString("class");
    		JSONArray student_array = _json.getJSONArray("students");
    		
        	class_obj = new JSMClass();
    		class_obj.class_id = cls_id;
    		class_obj.cls = cls;
    		
        	for (int i = 0; i < student_array.length(); i++)
	    	{
	    		JSONObject student_json = student_array.getJSONObject(i);
				JSMStudent std = JSMStudent.parseJsonObject(student_json);
				// Students whose parse returns null are skipped. If an array element is not an
				// object, getJSONObject throws and the class is returned holding only the students
				// added so far.
				if (std != null)
				{
					std.class_id = cls_id;
					std.class_name = cls;
					class_obj.students.add(std);
				}
	    	}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e("JSMClass", "JSONException occurred white parsing JSON object in JSMClass.java: " + e.getMessage());
		}
		
		return class_obj;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
		
	@Override
	public String toString() 
	{
		return ("Class " + cls);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(class_id);
		dest.writeString(cls);
		// readFromParcel needs JSMStudent's class loader to recreate the elements written here.
		dest.writeList(students);		
	}
	
	public void readFromParcel(Parcel in) 
	{
		class_id = in.readInt();
		cls = in.readString();
		// readArrayList returns a raw ArrayList, which replaces the list created by the no-arg
		// constructor.
		students = in.readArrayList(JSMStudent.class.getClassLoader());
	}
	
	private JSMClass(Parcel in) 
	{	
		readFromParcel(in);
	}
	
	public static final Creator<JSMClass> CREATOR = new Parcelable.Creator<JSMClass>()
	{
		public JSMClass[] newArray(int size)
		{
			return new JSMClass[size];	
		}
		
		@Override
		public JSMClass createFromParcel(Parcel source) 
		{
			return new JSMClass(source);
		}
	};
}
