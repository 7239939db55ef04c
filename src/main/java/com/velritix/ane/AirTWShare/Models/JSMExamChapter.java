/*
 * Extends the base chapter model with a completion flag, an image count and a selection flag. The
 * base fields are parsed by JSMChapter.parseJsonObject, then "chapter_completed" and "imagecount"
 * are read from the same object. In the Parcel, the base fields come first, then completed,
 * imagecount and isSelected.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMExamChapter extends JSMChapter 
{
	public int imagecount;
	public boolean chapter_completed;
	public boolean isSelected;
		
	public JSMExamChapter()
	{
		super();
		chapter_completed = false;
		isSelected = false;
	}
	
	/**
	 * This constructor leaves imagecount at 0 and both flags false through Java defaults.
	 */
	public JSMExamChapter(int chapter_id, String chapter_name)
	{
		super(chapter_id, chapter_name);
	}

	public JSMExamChapter(int chapter_id, String chapter_name, boolean completed, int images)
	{
		super(chapter_id, chapter_name);
		chapter_completed = completed;
		imagecount = images;
		isSelected = false;
	}
	
	@Override
	public String toString() 
	{
		return chapter_name;
	}

	public static JSMExamChapter parseJsonObject(JSONObject chapter_obj)
	{
		JSMExamChapter examChapter = null;
		
		try
		{
			JSMChapter chapter = JSMChapter.parseJsonObject(chapter_obj);
			// A null base chapter short-circuits, and the method returns null.
			if (chapter != null)
			{
				boolean completed = chapter_obj.getBoolean("chapter_completed");
				// A missing key throws JSONException, which is logged, and the method returns
				// null.
				int images = chapter_obj.getInt("imagecount");
				
				examChapter = new JSMExamChapter(chapter.chapter_id, chapter.chapter_name, completed, images);
			}
		}
		catch (JSONException jex)
		{
			jex.printStackTrace();
			Log.e("AirTWShare", "Error occurred while parsing Json object (in JSMChapterEx1.java): " + jex.getMessage());
		}
		
		return examChapter;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);
		// Flags are written as 1 or 0, and readFromParcel only accepts 1 as true.
		dest.writeInt(chapter_completed ? 1 : 0);
		dest.writeInt(imagecount);
		dest.writeInt(isSelected ? 1 : 0);
	}
	
	@Override
	public void readFromParcel(Parcel in) 
	{
		super.readFromParcel(in);
		chapter_completed = (in.readInt() == 1);
		imagecount = in.readInt();
		isSelected = (in.readInt() == 1);
	}
	
	public static final Parcelable.Creator<JSMExamChapter> CREATOR = new Parcelable.Creator<JSMExamChapter>()
	{
		@Override
		public JSMExamChapter[] newArray(int size) 
		{
			return new JSMExamChapter[size];
		}
		
		@Override
		public JSMExamChapter createFromParcel(Parcel source) 
		{
			return new JSMExamChapter(source);
		}
	};
	
	/**
	 * Used by CREATOR; it fills base and subclass fields through the overridden readFromParcel.
	 */
	protected JSMExamChapter (Parcel source)
	{
		readFromParcel(source);
	}
}
