/*
 * A standalone chapter record, not derived from JSMChapter, holding an id, a name and a selection
 * flag. It is built from a JSON object or a Parcel.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMPublisherChapter implements Parcelable
{
	public int chapter_id;
	public String chapter_name;
	
	public boolean isSelected;
	
	public JSMPublisherChapter()
	{
		// Defaults are id 0, an empty name and not selected.
		chapter_id = 0;
		chapter_name = "";
		
		isSelected = false;
	}
	
	public JSMPublisherChapter(int chapter_id, String chapter_name)
	{
		this.chapter_id = chapter_id;
		this.chapter_name = chapter_name;
		
		isSelected = false;
	}
	
	@Override
	public String toString() 
	{
		return chapter_name;
	}

	/**
	 * Unlike most parsers here, it logs and then rethrows the JSONException, so callers must
	 * handle a missing "chapter_id" or "chapter_name" themselves.
	 */
	public static JSMPublisherChapter parseJsonObject(JSONObject chapter_obj) throws JSONException
	{
		try 
		{
			int chapterid = chapter_obj.getInt("chapter_id");
			String chaptername = chapter_obj.getString("chapter_name");
			
			JSMPublisherChapter chapter = new JSMPublisherChapter(chapterid, chaptername);
			return chapter;
		}
		catch (JSONException jex)
		{
			jex.printStackTrace();
			Log.e("JSMChapterEx", "Error occurred while parsing Json object (in JSMChapter.java): " + jex.getMessage());
			throw jex;
		}
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order is id, name, then the flag as 1 or 0, and readFromParcel reads it back the
		// same way.
		dest.writeInt(chapter_id);
		dest.writeString(chapter_name);
		dest.writeInt(isSelected ? 1 : 0);
	}

	public void readFromParcel(Parcel in)
	{
		chapter_id = in.readInt();
		chapter_name = in.readString();
		isSelected = (in.readInt() == 1);
	}
	
	public static final Parcelable.Creator<JSMPublisherChapter> CREATOR = new Parcelable.Creator<JSMPublisherChapter>()
	{
		@Override
		public JSMPublisherChapter[] newArray(int size) 
		{
			return new JSMPublisherChapter[size];
		}
		
		@Override
		public JSMPublisherChapter createFromParcel(Parcel source) 
		{
			return new JSMPublisherChapter(source);
		}
	};
	
	/**
	 * Used only by CREATOR to rebuild a chapter from a Parcel.
	 */
	private JSMPublisherChapter (Parcel source)
	{
		readFromParcel(source);
	}
}
