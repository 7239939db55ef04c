/*
 * Groups the chapters assigned to one student for a subject and class, as an item of a sectioned
 * list. parseJsonObject reads the student and subject fields, then parses each "chapters" entry
 * through JTaskChapter.parseJsonObject. The item uses stud_id as its unique id and the class
 * string as its sort string. The parcel carries the chapter list between clas and date.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velritix.ane.AirTWShare.SugarMaths.SectionListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTaskSubject extends SectionListItem implements Parcelable {
	public int stud_id;
	public String name;
	public String clas;
	public List<JTaskChapter> chapters;
	public String date;
	public String stud_id_alphanumeric;
	
	/**
	 * date and stud_id_alphanumeric stay null here, unlike the other fields.
	 */
	public JTaskSubject() {
		stud_id = 0;
		name = "";
		clas = "";
		chapters = new ArrayList<JTaskChapter>();
	}
	
	public JTaskSubject(int stud_id, String name, String clas, String date, String stud_id_alphanumeric) {
		this.stud_id = stud_id;
		this.name = name;
		this.clas = clas;
		this.date = date;
		this.stud_id_alphanumeric = stud_id_alphanumeric;
		
		chapters = new ArrayList<JTaskChapter>();
	}
	
	public final static JTaskSubject parseJsonObject(JSONObject obj) {
		JTaskSubject ret = null;
		try {
			// All five values are read while the constructor's arguments are built, so a missing
			// key throws before ret is set and null is returned. A missing "chapters" array
			// instead returns the subject with an empty chapter list.
			ret = new JTaskSubject(obj.getInt("stud_id"), obj.getString("name"), obj.getString("class"), obj.getString("date"), obj.getString("stud_id_alphanumeric"));
			JSONArray chapters = obj.getJSONArray("chapters");
			
			for (int i = 0; i < chapters.length(); i++) {
				JSONObject chapobj = chapters.getJSONObject(i);
				JTaskChapter chapter = JTaskChapter.parseJsonObject(chapobj);
				
				if (chapter != null) {
					ret.chapters.add(chapter);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
            Log.e("JTAskSubject", "JSONException occurredn while parsing Json Object (in JTaskSubject.java): " + e.getMessage());
		}
		
		return ret;
	}
	
	
	//Parcelable implementation
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(stud_id);
		dest.writeString(name);
		dest.writeString(clas);
		// writeList stores each chapter with its class name so that readFromParcel can rebuild it
		// using the JTaskChapter class loader. The list must stay at this position in both
		// methods.
		dest.writeList(chapters);
		dest.writeString(date);
		dest.writeString(stud_id_alphanumeric);
	}
	
	public void readFromParcel(Parcel in) {
		stud_id = in.readInt();
		name = in.readString();
		clas = in.readString();
		chapters = in.readArrayList(JTaskChapter.class.getClassLoader());
		date = in.readString();
		stud_id_alphanumeric = in.readString();
	}
	
	private JTaskSubject(Parcel source) {
		readFromParcel(source);
	}
	
	public static final Parcelable.Creator<JTaskSubject> CREATOR = new Parcelable.Creator<JTaskSubject>() {
		public JTaskSubject createFromParcel(Parcel source) {
			return new JTaskSubject(source);
		}

		public JTaskSubject[] newArray(int size) {
			return new JTaskSubject[size];
		}
		
	};

	@Override
	public int getUniqueId() {
		return stud_id;
	}

	@Override
	public void calculateSortString() {
		setSortString(clas);
		
	}

}
