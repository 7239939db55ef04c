/*
 * Holds one lead record of text fields (accepted, location, school, board, class, time, tuition
 * type, subject) and int and boolean fields. Instances come from a JSON object through
 * parseJsonObject or from a Parcel through CREATOR. The two tuition-type helpers classify a lead
 * by its numeric code. writeToParcel and readFromParcel must keep the same field order, including
 * the two booleans written as ints.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JLead implements Parcelable {
    public String accepted,location,school_name,student_board,student_class,time,tuition_type,student_subject;
    public int lead_id,leadcredits,tuition_typecode;
    public boolean newlead,hide_accept;

    /**
     * Leaves every string null, every int 0 and both flags false.
     */
    public JLead(){}

    public JLead(String accepted, int lead_id, int leadcredits, String location, String school_name, String student_board, String student_class, String time, String tuition_type, int tuition_typecode, boolean newlead, boolean hide_accept, String student_subject) {
        this.accepted = accepted;
        this.lead_id = lead_id;
        this.leadcredits = leadcredits;
        this.location = location;
        this.school_name = school_name;
        this.student_board = student_board;
        this.student_class = student_class;
        this.time = time;
        this.tuition_type = tuition_type;
        this.tuition_typecode = tuition_typecode;
        this.newlead = newlead;
        this.hide_accept = hide_accept;
        this.student_subject = student_subject;
    }

    /**
     * All thirteen keys are required, and "accepted" is read as a string rather than a boolean. A
     * missing or mistyped key logs the message and returns null without printing a stack trace, so
     * callers must check for null.
     */
    public static JLead parseJsonObject(JSONObject obj){
        JLead lead = null;
        try {
            lead = new JLead(obj.getString("accepted"),
                    obj.getInt("lead_id"),
                    obj.getInt("leadcredits"),
                    obj.getString("location"),
                    obj.getString("school_name"),
                    obj.getString("student_board"),
                    obj.getString("student_class"),
                    obj.getString("time"),
                    obj.getString("tuition_type"),
                    obj.getInt("tuition_typecode"),
                    obj.getBoolean("newlead"),
                    obj.getBoolean("hide_accept"),
                    obj.getString("student_subject"));
        } catch (JSONException jex) {
            Extension.log("JSONException occurred while parsing Json object (in JLead.java): " + jex.getMessage());
        }
        return lead;
    }

    /**
     * Only code 1 counts as home tuition.
     */
    public boolean isHomeTuitionType() {
        return this.tuition_typecode == 1;
    }

    /**
     * Any other code, such as 0 or 2, counts as a tuition center, so exactly one of the two
     * helpers returns true.
     */
    public boolean isTuitionCenterType() {
        return !isHomeTuitionType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accepted);
        dest.writeInt(lead_id);
        dest.writeInt(leadcredits);
        dest.writeString(location);
        dest.writeString(school_name);
        dest.writeString(student_board);
        dest.writeString(student_class);
        dest.writeString(time);
        dest.writeString(tuition_type);
        dest.writeInt(tuition_typecode);
        // The flags are stored as 1 or 0 ints, newlead first and then hide_accept, matching the
        // order in readFromParcel.
        dest.writeInt(newlead ? 1 : 0);
        dest.writeInt(hide_accept ? 1 : 0);
        dest.writeString(student_subject);
    }

    public void readFromParcel(Parcel in) {
        this.accepted = in.readString();
        this.lead_id = in.readInt();
        this.leadcredits = in.readInt();
        this.location = in.readString();
        this.school_name = in.readString();
        this.student_board = in.readString();
        this.student_class = in.readString();
        this.time = in.readString();
        this.tuition_type = in.readString();
        this.tuition_typecode = in.readInt();
        // A value of 1 gives true; anything else gives false.
        this.newlead = in.readInt() == 1 ? true : false;
        this.hide_accept = in.readInt() == 1 ? true : false;
        this.student_subject = in.readString();
    }

    private JLead(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<JLead> CREATOR = new Creator<JLead>() {
        @Override
        public JLead createFromParcel(Parcel source) {
            return new JLead(source);
        }

        @Override
        public JLead[] newArray(int size) {
            return new JLead[size];
        }
    };

}
