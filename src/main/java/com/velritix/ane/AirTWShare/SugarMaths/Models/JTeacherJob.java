/*
 * Holds one teacher job posting as 26 text fields covering the school, the role, its requirements,
 * contact details and a walk-in interview slot. parseJsonObject reads each field with getString
 * from a key of the same name and passes them positionally to the 26-argument constructor. The
 * field declarations, constructor parameters, JSON reads and parcel calls all follow the same
 * alphabetical order, so a new field should be slotted into all of them at the same position.
 * Instances travel between components as a Parcelable rebuilt through CREATOR and the protected
 * Parcel constructor.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JTeacherJob implements Parcelable {
    public String board;

    public String city;

    public String classes;

    public String designation;

    public String display_date;

    public String documents;

    /**
     * The numbered email, landline and mobile fields are separate slots, each read from its own
     * key; since every key is required, a posting with fewer contacts must still send every key.
     */
    public String emailid1;

    public String emailid2;

    public String emailid3;

    public String experience;

    public String landline1;

    public String landline2;

    public String mobileno1;

    public String mobileno2;

    public String mobileno3;

    public String other_info;

    public String qualifications_required;

    /**
     * Kept as text; nothing here parses it into a number.
     */
    public String salary;

    public String school_address;

    public String school_location;

    public String school_name;

    public String state;

    public String subjects;

    public String teacher_gender;

    /**
     * The walk-in date and time are separate raw strings; no date parsing or validation happens
     * here.
     */
    public String walkin_interview_date;

    public String walkin_interview_time;

    /**
     * Leaves all 26 fields null.
     */
    public JTeacherJob() {
    }

    /**
     * Every parameter is a String, so the compiler cannot catch two arguments passed in swapped
     * positions; callers must follow the declaration order exactly.
     */
    public JTeacherJob(String board, String city, String classes, String designation, String display_date,
                       String documents, String emailid1, String emailid2, String emailid3, String experience,
                       String landline1, String landline2, String mobileno1, String mobileno2, String mobileno3,
                       String other_info, String qualifications_required, String salary, String school_address,
                       String school_location, String school_name, String state, String subjects, String teacher_gender,
                       String walkin_interview_date, String walkin_interview_time) {
        this.board = board;
        this.city = city;
        this.classes = classes;
        this.designation = designation;
        this.display_date = display_date;
        this.documents = documents;
        this.emailid1 = emailid1;
        this.emailid2 = emailid2;
        this.emailid3 = emailid3;
        this.experience = experience;
        this.landline1 = landline1;
        this.landline2 = landline2;
        this.mobileno1 = mobileno1;
        this.mobileno2 = mobileno2;
        this.mobileno3 = mobileno3;
        this.other_info = other_info;
        this.qualifications_required = qualifications_required;
        this.salary = salary;
        this.school_address = school_address;
        this.school_location = school_location;
        this.school_name = school_name;
        this.state = state;
        this.subjects = subjects;
        this.teacher_gender = teacher_gender;
        this.walkin_interview_date = walkin_interview_date;
        this.walkin_interview_time = walkin_interview_time;
    }

    /**
     * Every key is required: one missing key, such as an absent emailid3, fails the whole posting
     * even when all the others are present.
     */
    public static JTeacherJob parseJsonObject(JSONObject resObj) throws JSONException {
        try {
            JTeacherJob tJob = new JTeacherJob(resObj.getString("board"), resObj.getString("city"),
                    resObj.getString("classes"), resObj.getString("designation"), resObj.getString("display_date"),
                    resObj.getString("documents"), resObj.getString("emailid1"), resObj.getString("emailid2"),
                    resObj.getString("emailid3"), resObj.getString("experience"), resObj.getString("landline1"),
                    resObj.getString("landline2"), resObj.getString("mobileno1"), resObj.getString("mobileno2"),
                    resObj.getString("mobileno3"), resObj.getString("other_info"), resObj.getString("qualifications_required"),
                    resObj.getString("salary"), resObj.getString("school_address"), resObj.getString("school_location"),
                    resObj.getString("school_name"), resObj.getString("state"), resObj.getString("subjects"),
                    resObj.getString("teacher_gender"), resObj.getString("walkin_interview_date"),
                    resObj.getString("walkin_interview_time"));
            return tJob;
        } catch (JSONException ex) {
            // No log or stack trace is written here; the prefixed message inside the new exception
            // is the only record of what failed.
            String log = "JSONException occurred while parsing json in JTeacherJob.java: " + ex.getMessage();
            throw new JSONException(log);
        }
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write sequence is the parcel format: 26 strings in alphabetical field order, with
        // null values allowed, matched one for one by readFromParcel.
        dest.writeString(this.board);
        dest.writeString(this.city);
        dest.writeString(this.classes);
        dest.writeString(this.designation);
        dest.writeString(this.display_date);
        dest.writeString(this.documents);
        dest.writeString(this.emailid1);
        dest.writeString(this.emailid2);
        dest.writeString(this.emailid3);
        dest.writeString(this.experience);
        dest.writeString(this.landline1);
        dest.writeString(this.landline2);
        dest.writeString(this.mobileno1);
        dest.writeString(this.mobileno2);
        dest.writeString(this.mobileno3);
        dest.writeString(this.other_info);
        dest.writeString(this.qualifications_required);
        dest.writeString(this.salary);
        dest.writeString(this.school_address);
        dest.writeString(this.school_location);
        dest.writeString(this.school_name);
        dest.writeString(this.state);
        dest.writeString(this.subjects);
        dest.writeString(this.teacher_gender);
        dest.writeString(this.walkin_interview_date);
        dest.writeString(this.walkin_interview_time);
    }

    public void readFromParcel(Parcel in) {
        // Reads the 26 strings in exactly the order writeToParcel wrote them; inserting or
        // dropping a read on only one side shifts every later field.
        this.board = in.readString();
        this.city = in.readString();
        this.classes = in.readString();
        this.designation = in.readString();
        this.display_date = in.readString();
        this.documents = in.readString();
        this.emailid1 = in.readString();
        this.emailid2 = in.readString();
        this.emailid3 = in.readString();
        this.experience = in.readString();
        this.landline1 = in.readString();
        this.landline2 = in.readString();
        this.mobileno1 = in.readString();
        this.mobileno2 = in.readString();
        this.mobileno3 = in.readString();
        this.other_info = in.readString();
        this.qualifications_required = in.readString();
        this.salary = in.readString();
        this.school_address = in.readString();
        this.school_location = in.readString();
        this.school_name = in.readString();
        this.state = in.readString();
        this.subjects = in.readString();
        this.teacher_gender = in.readString();
        this.walkin_interview_date = in.readString();
        this.walkin_interview_time = in.readString();
    }

    /**
     * Android uses this to rebuild postings from a Parcel and to allocate typed arrays for lists
     * of postings.
     */
    public static final Parcelable.Creator<JTeacherJob> CREATOR = new Parcelable.Creator<JTeacherJob>() {
        @Override
        public JTeacherJob createFromParcel(Parcel source) {
            return new JTeacherJob(source);
        }

        @Override
        public JTeacherJob[] newArray(int size) {
            return new JTeacherJob[size];
        }
    };

    /**
     * Delegates to readFromParcel so the read order lives in one method.
     */
    protected JTeacherJob(Parcel in) {
        readFromParcel(in);
    }
}
