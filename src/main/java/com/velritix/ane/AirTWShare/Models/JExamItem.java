/*
 * Models one exam entry (type, date, subject, completion flag, reminder, list of portion topics)
 * as an item of a sectioned list, built from JSON or restored from a parcel. The reminder flag is
 * derived from reminder_on rather than read from JSON. The exam id serves as the item's unique id
 * and the exam type as its sort string. parseJsonObject logs and rethrows JSONException, so
 * callers must handle failures.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.SugarMaths.SectionListItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JExamItem extends SectionListItem implements Parcelable {

    public int exam_id;
    public String examtype;
    public String exam_date;
    public String subject;
    public int subject_id;
    public boolean exam_finished;
    public boolean isReminderSet;
    public int reminder_on;
    public ArrayList<String> portion;
    
    /**
     * Defaults are exam_id -1, "N/A" text fields and subject_id 0. reminder_on stays 0, so
     * isReminderSet is false.
     */
    public JExamItem() {
    	
    	portion = new ArrayList<String>();
    	this.exam_id = -1;
    	this.examtype = "N/A";
    	this.exam_date = "N/A";
    	this.subject = "N/A";
    	this.subject_id = 0;
    	this.exam_finished = false;

    }
    
    public JExamItem(int exam_id, String exam_type, String exam_date, String subject, int subject_id, boolean exam_finished, int reminder_id, ArrayList<String> portion) {
    	
    	this.exam_id = exam_id;
    	this.examtype = exam_type;
    	this.exam_date = exam_date;
    	this.subject = subject;
    	this.subject_id = subject_id;
    	this.exam_finished = exam_finished;
        this.reminder_on = reminder_id;
    	this.portion = portion;
    	// A reminder counts as set only for a positive id: reminder_id 7 gives true, while 0 or a
    	// negative value gives false.
    	this.isReminderSet = (this.reminder_on > 0);
    	
    }

    public static JExamItem parseJsonObject(JSONObject obj) throws JSONException {
    	
    	try {
    		
    		int exam_id = obj.getInt("exam_id");
        	String exam_type = obj.getString("examtype");
        	String exam_date = obj.getString("exam_date");
        	String subject = obj.getString("subject");
        	int subject_id = obj.getInt("subject_id");
        	boolean exam_finished = obj.getBoolean("exam_finished");
        	// The JSON key is "reminder_id", but the value is stored in reminder_on.
        	int reminder_on = obj.getInt("reminder_id");
        	
        	ArrayList<String> portion = new ArrayList<String>();
        	// Each portion entry is read as a string. An empty array gives an empty list, and a
        	// missing key throws.
        	JSONArray ar = obj.getJSONArray("portion");
        	for (int i = 0; i < ar.length(); i++) {
        		
        		portion.add(ar.getString(i));
        	}
        	
        	JExamItem item = new JExamItem(exam_id, exam_type, exam_date, subject, subject_id, exam_finished, reminder_on, portion);
    	
        	return item;
    	}
    	catch (JSONException ex) {
			
    		ex.printStackTrace();
			
			String message = "JSONException occurred while parsin JSONObject (in JExamItem.java): " + ex.getMessage();
			Extension.log(message);
			
			throw ex;
		}
    	
    	

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(exam_id);
        dest.writeString(examtype);
        dest.writeString(exam_date);
        dest.writeString(subject);
        dest.writeInt(subject_id);

        // Booleans are written as the ints 1 or 0 and read back by comparing with 1.
        dest.writeInt(exam_finished ? 1 : 0);
        // isReminderSet is stored explicitly, not recomputed from reminder_on when read back.
        dest.writeInt(isReminderSet ? 1 : 0);
        dest.writeInt(reminder_on);

        dest.writeStringList(portion);

    }

    /**
     * Reads fields in the exact order writeToParcel writes them, and createStringArrayList pairs
     * with writeStringList.
     */
    protected JExamItem(Parcel in) {

        exam_id = in.readInt();
        examtype = in.readString();
        exam_date = in.readString();
        subject = in.readString();
        subject_id = in.readInt();

        exam_finished = in.readInt() == 1;
        isReminderSet = in.readInt() == 1;
        reminder_on = in.readInt();

        portion = in.createStringArrayList();
    }

    public static final Creator<JExamItem> CREATOR = new Creator<JExamItem>() {
        public JExamItem createFromParcel(Parcel in) {
            return new JExamItem(in);
        }

        public JExamItem[] newArray(int size) {
            return new JExamItem[size];
        }
    };

    /**
     * Returns exam_id as the list item's unique id, so items built with the default constructor
     * all report -1.
     */
    @Override
    public int getUniqueId() {
        return exam_id;
    }

    /**
     * Sets the sort string to the exam type alone; subject and date play no part.
     */
    @Override
    public void calculateSortString() {
        setSortString(examtype);

    }
}
