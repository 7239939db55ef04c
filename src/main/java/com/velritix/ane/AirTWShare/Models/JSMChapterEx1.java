/*
 * Extends the base chapter model with a completion flag, an image count, a learn flag, a selection
 * flag and a completion date. parseJsonObject first lets JSMChapter.parseJsonObject read the
 * shared fields, then reads the extra keys from the same JSON object. Parcel support writes the
 * base fields first and then this class's fields, and readFromParcel must read them back in
 * exactly that order. isSelected never comes from JSON, but it does survive a Parcel round trip.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMChapterEx1 extends JSMChapter 
{
	public int imagecount;
	public boolean chapter_completed, show_learn;
	public boolean isSelected;
	public String date_completed;
		
	public JSMChapterEx1()
	{
		super();
		chapter_completed = false;
		isSelected = false;
	}
	
	public JSMChapterEx1(int chapter_id, String chapter_name)
	{
		super(chapter_id, chapter_name);
	}

	/**
	 * Builds a fully populated chapter; isSelected always starts false here.
	 */
	public JSMChapterEx1(int chapter_id, String chapter_name, boolean completed, int images, boolean learn, String date)
	{
		super(chapter_id, chapter_name);
		chapter_completed = completed;
		imagecount = images;
		show_learn = learn;
		isSelected = false;
		date_completed = date;
		
		// An empty date is replaced with "N/A", so a chapter completed with date "" shows "N/A".
		// The date must not be null, because isEmpty is called on it directly.
		if (date_completed.isEmpty())
		{
			date_completed = "N/A";
		}
	}
	
	@Override
	public String toString() 
	{
		return chapter_name;
	}

	public static JSMChapterEx1 parseJsonObject(JSONObject chapter_obj)
	{
		JSMChapterEx1 chapterEx1 = null;
		
		try
		{
			JSMChapter chapter = JSMChapter.parseJsonObject(chapter_obj);
			// If the base parse yields null, the extra keys are never read and null is returned.
			if (chapter != null)
			{
				boolean completed = chapter_obj.getBoolean("chapter_completed");
				int images = chapter_obj.getInt("imagecount");
				// The JSON key "learn" fills show_learn. Any missing or mistyped key throws
				// JSONException, which is logged below, and the method returns null.
				boolean learn = chapter_obj.getBoolean("learn");
				String date = chapter_obj.getString("date_completed");
				
				chapterEx1 = new JSMChapterEx1(chapter.chapter_id, chapter.chapter_name, completed, images, learn, date);
			}
		}
		catch (JSONException jex)
		{
			jex.printStackTrace();
			Log.e("AirTWShare", "Error occurred while parsing Json object (in JSMChapterEx1.java): " + jex.getMessage());
		}
		
		return chapterEx1;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);
		// Booleans are written as the ints 1 or 0; readFromParcel treats only 1 as true.
		dest.writeInt(chapter_completed ? 1 : 0);
		dest.writeInt(imagecount);
		dest.writeInt(isSelected ? 1 : 0);
		dest.writeInt(show_learn ? 1 : 0);
		dest.writeString(date_completed);
	}
	
	@Override
	public void readFromParcel(Parcel in) 
	{
		super.readFromParcel(in);
		chapter_completed = (in.readInt() == 1);
		imagecount = in.readInt();
		isSelected = (in.readInt() == 1);
		show_learn = (in.readInt() == 1);
		date_completed = in.readString();
	}
	
	public static final Parcelable.Creator<JSMChapterEx1> CREATOR = new Parcelable.Creator<JSMChapterEx1>()
	{
		@Override
		public JSMChapterEx1[] newArray(int size) 
		{
			return new JSMChapterEx1[size];
		}
		
		@Override
		public JSMChapterEx1 createFromParcel(Parcel source) 
		{
			return new JSMChapterEx1(source);
		}
	};
	
	/**
	 * Used by CREATOR. The base fields and then this class's fields are filled through the
	 * overridden readFromParcel.
	 */
	protected JSMChapterEx1 (Parcel source)
	{
		readFromParcel(source);
	}
}
