/*
 * Represents one chapter assigned to a class for a subject, as an item of a sectioned list.
 * parseJsonObject fills the fields from eight required JSON keys, and the item reports chapter_id
 * as its unique id and date as its sort string. Here isCompleted is true only when status equals
 * "completed", ignoring case. The flag is written to the parcel as 1 or 0 instead of being
 * recomputed.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.SectionListItem;

import org.json.JSONException;
import org.json.JSONObject;

public class JTaskChapterStudent extends SectionListItem implements Parcelable {
	public String assigneddate;
	public int chapter_id;
	public String date;
	public String status;
	public String chapter;
	public String class_name;
	public String subject;
	public int subject_id;
	public boolean isCompleted = false;
	
	/**
	 * Returns null if any key is missing or has the wrong type, because ret is assigned only after
	 * all eight reads succeed. The JSON key "class" fills class_name, and a status such as
	 * "pending" or "done" leaves isCompleted false.
	 */
	public static JTaskChapterStudent parseJsonObject(JSONObject obj)  {
		JTaskChapterStudent ret = null;
		
		try {
			JTaskChapterStudent tcs = new JTaskChapterStudent();
			tcs.assigneddate = obj.getString("assigneddate");
			tcs.chapter_id = obj.getInt("chapter_id");
			tcs.date = obj.getString("date");
			tcs.status = obj.getString("status");
			tcs.chapter = obj.getString("chapter");
			tcs.class_name = obj.getString("class");
			tcs.subject = obj.getString("subject");
			tcs.subject_id = obj.getInt("subject_id");
			ret = tcs;
			//validate completed state of this chapter for this subject for this class
			tcs.isCompleted = tcs.status.equalsIgnoreCase("completed");
		} catch (JSONException jex) {
			jex.printStackTrace();
			Extension.log("JSONException occurred while parsing Json Object (in JTaskTopic.java): " + jex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			Extension.log("Exception occurred while parsing Json Object (in JTaskTopic.java): " + ex.getMessage());
		}

		
		return ret;
	}

	//Parcelable Implementation
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match readFromParcel. isCompleted travels as an int because this type stores
	 * the flag rather than deriving it on read.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(assigneddate);
		dest.writeInt(chapter_id);
		dest.writeString(date);
		dest.writeString(status);
		dest.writeString(chapter);
		dest.writeString(class_name);
		dest.writeString(subject);
		dest.writeInt(subject_id);
		dest.writeInt(isCompleted ? 1 : 0);
	}
	
	public void readFromParcel(Parcel in) {
		assigneddate = in.readString();
		chapter_id = in.readInt();
		date = in.readString();
		status = in.readString();
		chapter = in.readString();
		class_name = in.readString();
		subject = in.readString();
		subject_id = in.readInt();
		isCompleted = in.readInt() != 0;
	}
	
	private JTaskChapterStudent(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<JTaskChapterStudent> CREATOR = new Parcelable.Creator<JTaskChapterStudent>() {
		public JTaskChapterStudent createFromParcel(Parcel source) {
			return new JTaskChapterStudent(source);
		}

		public JTaskChapterStudent[] newArray(int size) {
			return new JTaskChapterStudent[size];
		}
	};

	public JTaskChapterStudent() {
	}

	/**
	 * The list id is chapter_id alone, so entries for the same chapter in different classes report
	 * the same id.
	 */
	@Override
	public int getUniqueId() {
		return chapter_id;
	}

	/**
	 * Sorts on the "date" value from the JSON, not on assigneddate.
	 */
	@Override
	public void calculateSortString() {
		setSortString(date);
	}

}
