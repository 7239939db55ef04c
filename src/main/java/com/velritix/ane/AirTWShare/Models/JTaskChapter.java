/*
 * Models one chapter assignment together with its subject, parsed from JSON and carried through a
 * Parcel. The constructor and readFromParcel both derive isCompleted from status: any value other
 * than "pending", compared without case, counts as completed. That flag is never written to the
 * parcel; it is recomputed when the parcel is read.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JTaskChapter implements Parcelable {
	public String chapter;
	public int chapter_id;
	public String status;
	public String assigneddate;
	public String subject;
	public int subject_id;
	public boolean isCompleted;
	
	/**
	 * Leaves every field at its Java default, so status stays null and isCompleted stays false
	 * until they are set.
	 */
	public JTaskChapter() { }
	
	public JTaskChapter(String chapter, int chapter_id, String status, String assignedDate, String subject, int subject_id) {
		this.chapter = chapter;
		this.chapter_id = chapter_id;
		this.status = status;
		this.assigneddate = assignedDate;
		this.subject = subject;
		this.subject_id = subject_id;
		
		this.isCompleted = true;
		
		// The flag starts as completed and is cleared only here, so "done", "Completed" or an
		// empty string all give true, while "PENDING" gives false. A null status passed straight
		// to this constructor throws a NullPointerException at this check.
		if (status.equalsIgnoreCase("pending")) {
			this.isCompleted = false;
		}
	}
	
	/**
	 * All six keys are required. A missing key or a non-integer id is caught and logged, and the
	 * method returns null instead of throwing.
	 */
	public static JTaskChapter parseJsonObject(JSONObject obj) {
		JTaskChapter ret = null;
		
		try {
			String chapter = obj.getString("chapter");
			int chapter_id = obj.getInt("chapter_id");
			String status = obj.getString("status");
			String assigneddate = obj.getString("assigneddate");
			String subject = obj.getString("subject");
			int subjectId = obj.getInt("subject_id");
			
			ret = new JTaskChapter(chapter, chapter_id, status, assigneddate, subject, subjectId);
		} catch (JSONException je) {
			je.printStackTrace();
			Log.e("JTaskTopic", "JSONException occurred while parsing Json Object (in JTaskTopic.java): " + je.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("JTaskChapter", "Exception occurred while parsing Json Object (in JTaskChapter.java): " + e.getMessage());
		}
		
		return ret;
	}
	
	// parcelable implementation
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(chapter);
		dest.writeInt(chapter_id);
		dest.writeString(status);
		dest.writeString(assigneddate);
		dest.writeString(subject);
		dest.writeInt(subject_id);
	}
	
	public void readFromParcel(Parcel in) {
		chapter = in.readString();
		chapter_id = in.readInt();
		status = in.readString();
		assigneddate = in.readString();
		subject = in.readString();
		subject_id = in.readInt();
		// This has to be recomputed because writeToParcel skips isCompleted. The null check covers
		// a status that was written as null and so reads back as null; that case counts as not
		// completed.
		isCompleted = status != null && !status.equalsIgnoreCase("pending");
	}
	
	private JTaskChapter(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<JTaskChapter> CREATOR = new Parcelable.Creator<JTaskChapter>() {
		public JTaskChapter createFromParcel(Parcel source) {
			return new JTaskChapter(source);
		}
		
		public JTaskChapter[] newArray(int size) {
			return new JTaskChapter[size];
		}
	};

}
