/*
 * Describes a student as seen when managing classes: profile, verification, subscription expiry,
 * points and install and disabled flags. As a SectionListItem it reports stud_id as its unique id
 * and groups by a sort string built from the class name. It is built from JSON, with the class id
 * and name supplied by the caller, or from a Parcel whose field order must match exactly.
 */
package com.velritix.ane.AirTWShare.Models;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velritix.ane.AirTWShare.SugarMaths.SectionListItem;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class JSMManageStudent extends SectionListItem implements Parcelable
{
	public int class_id, stud_id;
	public String class_name;
	
	public String name;
	public String school;
	public String stud_board;
	public String tuition_status;
	public boolean verified;
	public String stud_id_alphanumeric;
	public String student_phone;
	public String expiry_date;
	public boolean expired;
	public int user_points;
	
	public boolean install_status;
	public boolean disabled;
	public boolean isRejected;
	
	/**
	 * By default stud_id is -1, expiry is "N/A", user_points is 6 and expired is true.
	 * tuition_status is left null.
	 */
	public JSMManageStudent()
	{
		class_id = 0;
		class_name = "";
		stud_id = -1;
		
		name = "";
		school = "";
		stud_board = "";
		verified = false;
		stud_id_alphanumeric = "";
		expiry_date = "N/A";
		user_points = 6;
		expired = true;
		student_phone = "";
		install_status = false;
		disabled = false;
		isRejected = false;
	}
	
	/**
	 * This constructor does not set class_id or class_name, so they stay 0 and null until the
	 * caller assigns them.
	 */
	public JSMManageStudent(int id, String sname, String school, String board, boolean isVerified, String alphabetsId, String tStatus, String date, int points, boolean isExpired, String phn, boolean instlStatus, boolean isDisabled)
	{
		stud_id = id;
		this.name = sname;
		this.school = school;
		this.stud_board = board;
		verified = isVerified;
		stud_id_alphanumeric = alphabetsId;
		tuition_status = tStatus;
		expiry_date = date;
		user_points = points;
		expired = isExpired;
		student_phone = phn;
		install_status = instlStatus;
		disabled = isDisabled;
		isRejected = false;
	}
	
	public static JSMManageStudent parseJsonObject(JSONObject jobj, int cls_id, String cls_name)
	{
		JSMManageStudent student = null;
		
		try
		{
			// All thirteen keys are required; any missing or mistyped one makes the method log and
			// return null. The JSON key "expirydate" fills expiry_date.
			int stud_id = jobj.getInt("stud_id");
			String name = jobj.getString("name");
			String school = jobj.getString("school");
			String stud_board = jobj.getString("stud_board");
			boolean verified = jobj.getBoolean("verified");
			String alphabet_id = jobj.getString("stud_id_alphanumeric");
			String tuition_status = jobj.getString("tuition_status");
			String expDate = jobj.getString("expirydate");
			int uPoints = jobj.getInt("user_points");
			boolean isExpired = jobj.getBoolean("expired");
			String phn = jobj.getString("student_phone");
			boolean instl = jobj.getBoolean("install_status");
			boolean disabled = jobj.getBoolean("disabled");
			
			student = new JSMManageStudent(stud_id, name, school, stud_board, verified, alphabet_id, tuition_status, expDate, uPoints, isExpired, phn, instl, disabled);
			// The class context comes from the caller, not from the student JSON.
			student.class_id = cls_id;
			student.class_name = cls_name;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e("JSMManageStudent", "JSONException occurred while parsing JSONObject (in JSMManageStudent): " + e.getMessage());
		}
		
		return student;
	}
	
	public boolean isVerified()
    {
    	return verified;
    }

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The order is fixed and must mirror readFromParcel. isRejected, which never comes from
		// JSON, is stored between expired and student_phone.
		dest.writeInt(class_id);
		dest.writeString(class_name);
		dest.writeInt(stud_id);
		dest.writeString(name);
		dest.writeString(school);
		dest.writeString(stud_board);
		dest.writeInt(verified ? 1 : 0);
		dest.writeString(stud_id_alphanumeric);
		dest.writeString(tuition_status);
		dest.writeString(expiry_date);
		dest.writeInt(user_points);
		dest.writeInt(expired ? 1 : 0);
		dest.writeInt(isRejected ? 1 : 0);
		dest.writeString(student_phone);
		dest.writeInt(install_status ? 1 : 0);
		dest.writeInt(disabled ? 1 : 0);
	}
	
	public void readFromParcel(Parcel in) 
	{
		class_id = in.readInt();
		class_name = in.readString();
		stud_id = in.readInt();
		name = in.readString();
		school = in.readString();
		stud_board = in.readString();
		verified = (in.readInt() == 1);
		stud_id_alphanumeric = in.readString();
		tuition_status = in.readString();
		expiry_date = in.readString();
		user_points = in.readInt();
		expired = (in.readInt() == 1);
		isRejected = (in.readInt() == 1);
		student_phone = in.readString();
		install_status = (in.readInt() == 1);
		disabled = (in.readInt() == 1);
	}
	
	private JSMManageStudent (Parcel _in)
	{
		readFromParcel(_in);
	}
	
	public static final Creator<JSMManageStudent> CREATOR = new Parcelable.Creator<JSMManageStudent>()
	{
		@Override
		public JSMManageStudent[] newArray(int size) 
		{
			return new JSMManageStudent[size];
		}
		
		@Override
		public JSMManageStudent createFromParcel(Parcel source) 
		{
			return new JSMManageStudent(source);
		}
	};

	@Override
	public int getUniqueId() 
	{
		// A student built by the no-arg constructor reports -1.
		return stud_id;
	}

	@Override
	public void calculateSortString() 
	{
		// The key depends only on the class name, so every student in class "7A" gets "CLASS - 7A"
		// and falls under the same section.
		String str = "CLASS - " + class_name;
		setSortString(str);
	}
}
