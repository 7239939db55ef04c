/*
 * Holds per-student settings decoded from a server JSON response: support contacts, feature
 * switches, a notification count and a version string. parseJson maps each key to one constructor
 * argument, and it logs parse errors through Extension.log before rethrowing them. The Parcelable
 * methods carry all fourteen fields in one fixed order, which writeToParcel and readFromParcel
 * must share.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JStudentConfig implements Parcelable {
    public boolean ask_location;
    public String student_type;
    public String support_name;
    public String support_number;
    public String support_number2;
    public boolean from_hyderabad;
    public boolean showupgrade;
    public int new_notifications;
    public boolean showchat;
    public String call_number;
    public boolean showcallbutton;
    public boolean show_schoolwork;
    public boolean has_schoolinfo;
    public String latest_version;


    /**
     * Leaves every field at its Java default: strings null, flags false and the count 0.
     */
    public JStudentConfig() {}

    /**
     * Each argument is assigned to one field. new_notif goes into new_notifications and has_school
     * into has_schoolinfo.
     */
    public JStudentConfig(
                          boolean ask_location,
                          String student_type,
                          String support_name,
                          String support_number,
                          String support_number2,
                          boolean from_hyderabad,
                          boolean showupgrade,
                          int new_notif,
                          boolean showchat,
                          String call_number,
                          boolean showcallbutton,
                          boolean show_schoolwork,
                          boolean has_school,
                          String latest_version) {
        this.ask_location = ask_location;
        this.student_type = student_type;
        this.support_name = support_name;
        this.support_number = support_number;
        this.support_number2 = support_number2;
        this.from_hyderabad = from_hyderabad;
        this.showupgrade = showupgrade;
        this.new_notifications = new_notif;
        this.showchat = showchat;
        this.call_number = call_number;
        this.showcallbutton = showcallbutton;
        this.show_schoolwork = show_schoolwork;
        this.has_schoolinfo = has_school;
        this.latest_version = latest_version;
    }


    /**
     * A missing or mistyped key makes this throw instead of returning null, so callers must handle
     * JSONException. The exception is logged before it is rethrown.
     */
    public static JStudentConfig parseJson(String jstr) throws JSONException {
        try {
            JSONObject jobj = new JSONObject(jstr);

            // Arguments follow the constructor order. The count comes from the key
            // newnotifs_count, not new_notifications. has_schoolinfo is the only optional key:
            // when it is absent it defaults to true, while every other key must be present.
            JStudentConfig config = new JStudentConfig(
                jobj.getBoolean("ask_location"),
                jobj.getString("student_type"),
                jobj.getString("support_name"),
                jobj.getString("support_number"),
                jobj.getString("support_number2"),
                jobj.getBoolean("from_hyderabad"),
                jobj.getBoolean("showupgrade"),
                jobj.getInt("newnotifs_count"),
                jobj.getBoolean("showchat"),
                jobj.getString("call_number"),
                jobj.getBoolean("showcallbutton"),
                jobj.getBoolean("show_schoolwork"),
                jobj.optBoolean("has_schoolinfo", true),
                jobj.getString("latest_version")
            );

            return config;
        } catch (JSONException jex) {
            jex.printStackTrace();
            String errstr = "JSONException occurred while parsing response from server (in JStudentConfig.java): " + jex.getMessage();
            Extension.log(errstr);

            throw jex;
        }
    }


    public boolean isTuitionStudent() {
        // The comparison ignores case, so "tuitionstudent" also counts. A null student_type throws
        // a NullPointerException.
        return this.student_type.equalsIgnoreCase("TuitionStudent");
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as 1 or 0 and read back as true only when it is 1. Strings and
        // ints are interleaved in field order, and readFromParcel must follow exactly the same
        // sequence.
        dest.writeInt(this.ask_location ? 1 : 0);
        dest.writeString(this.student_type);
        dest.writeString(this.support_name);
        dest.writeString(this.support_number);
        dest.writeString(this.support_number2);
        dest.writeInt(this.from_hyderabad ? 1 : 0);
        dest.writeInt(this.showupgrade ? 1 : 0);
        dest.writeInt(this.new_notifications);
        dest.writeInt(this.showchat ? 1 : 0);
        dest.writeString(this.call_number);
        dest.writeInt(this.showcallbutton ? 1 : 0);
        dest.writeInt(this.show_schoolwork ? 1 : 0);
        dest.writeInt(this.has_schoolinfo ? 1 : 0);
        dest.writeString(this.latest_version);
    }

    public void readFromParcel(Parcel in) {
        this.ask_location = in.readInt() == 1;
        this.student_type = in.readString();
        this.support_name = in.readString();
        this.support_number = in.readString();
        this.support_number2 = in.readString();
        this.from_hyderabad = in.readInt() == 1;
        this.showupgrade = in.readInt() == 1;
        this.new_notifications = in.readInt();
        this.showchat = in.readInt() == 1;
        this.call_number = in.readString();
        this.showcallbutton = in.readInt() == 1;
        this.show_schoolwork = in.readInt() == 1;
        this.has_schoolinfo = in.readInt() == 1;
        this.latest_version = in.readString();
    }

    public static final Parcelable.Creator<JStudentConfig> CREATOR = new Parcelable.Creator<JStudentConfig>() {
        @Override
        public JStudentConfig createFromParcel(Parcel in) {
            return new JStudentConfig(in);
        }

        @Override
        public JStudentConfig[] newArray(int size) {
            return new JStudentConfig[size];
        }
    };

    /**
     * Fills all fourteen fields through readFromParcel. The Creator calls this when it rebuilds a
     * config from a parcel.
     */
    protected JStudentConfig(Parcel source) {
        this.readFromParcel(source);
    }
}
