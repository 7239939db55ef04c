/*
 * Holds one piece of chapter content (id, image path, text), built from JSON or passed between
 * Android components as a Parcelable. Unlike the parsers here that return null, both parse methods
 * log and rethrow JSONException. Writing to and reading from a parcel must use the same field
 * order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JChapterContentItem implements Parcelable {
	
	public int id;
    public String imagepath;
    public String content;
    
    /**
     * Uses empty strings rather than null for an item created with no data.
     */
    public JChapterContentItem() {
    	
    	this.id = 0;
    	this.imagepath = "";
    	this.content = "";
    }
    
    public JChapterContentItem(int id, String imagepath, String content) {
    	this.id = id;
    	this.imagepath = imagepath;
    	this.content = content;
    }
    
    public static JChapterContentItem parseJson(String responseToParse) throws JSONException {
    	
    	try {
    		
    		JSONObject root = new JSONObject(responseToParse);
        	// A failure inside parseJsonObject is logged there, then caught and logged again here
        	// before being rethrown.
        	return parseJsonObject(root);
    	}
    	catch (JSONException jex) {
			jex.printStackTrace();
			
			String message = "JSONException occurred while parsing Json Response (in JChapterContentItem.java): " + jex.getMessage();
			Extension.log(message);
			throw jex;
		}
    	
    	
    	
    	
    }
    
    public static JChapterContentItem parseJsonObject(JSONObject obj) throws JSONException {
    	
    	try {
    		
    		JChapterContentItem item = new JChapterContentItem(obj.getInt("id"), obj.getString("imagepath"), obj.getString("content"));
    		return item;
    	}
    	catch (JSONException jex) {
			
    		String message = "JSONException occurred while parsing Json Object (in JChapterContentItem.java): " + jex.getMessage();
			Extension.log(message);
			
			jex.printStackTrace();
			throw jex;
		}
    }

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(id);
    	dest.writeString(imagepath);
    	dest.writeString(content);
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: int id, then imagepath, then content.
	 * Changing one side without the other misaligns every later field.
	 */
	public void readFromParcel(Parcel source) {
    	
    	this.id = source.readInt();
    	this.imagepath = source.readString();
    	this.content = source.readString();
    	
    	
    	
    }
	
	public static final Parcelable.Creator<JChapterContentItem> CREATOR = new Parcelable.Creator<JChapterContentItem>() {
	    public JChapterContentItem createFromParcel(Parcel in) {
	        return new JChapterContentItem(in); 
	    }

	    public JChapterContentItem[] newArray(int size) {
	        return new JChapterContentItem[size];
	    }
	};
	
	/**
	 * Used by CREATOR to rebuild an item from a parcel.
	 */
	protected JChapterContentItem(Parcel in) {
		
		this.readFromParcel(in);
		
	}

}
