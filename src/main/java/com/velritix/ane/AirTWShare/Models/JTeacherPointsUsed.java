/*
 * Describes one spending of points: a student name, class and school names, a date and the number
 * of points used. Instances come from a JSONObject through parseJsonObject and travel between
 * Android components as a Parcelable.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JTeacherPointsUsed implements Parcelable {

    public String student_name;
    public String class_name;
    public String school_name;
    public String date;
    public int points_used;

    public JTeacherPointsUsed(){

    }

    public JTeacherPointsUsed(String sname,
                              String cname,
                              String scname,
                              String dt,
                              int pu){
        this.student_name = sname;
        this.class_name = cname;
        this.school_name = scname;
        this.date = dt;
        this.points_used = pu;
    }

    /**
     * The JSON keys differ from the field names: class feeds class_name, school feeds school_name
     * and points feeds points_used. The class value gets a fixed prefix, so "class": "7" becomes
     * "Class - 7". A missing or mistyped key is printed and logged, and the method then returns
     * null instead of throwing.
     */
    public static final JTeacherPointsUsed parseJsonObject(JSONObject jsonObject){
        JTeacherPointsUsed cu = null;
        try{
            cu = new JTeacherPointsUsed(
                jsonObject.getString("student_name"),
                "Class - "+jsonObject.getString("class"),
                jsonObject.getString("school"),
                jsonObject.getString("date"),
                jsonObject.getInt("points")
            );
        }catch (JSONException jex){
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing Json Object (in JTeacherPointsUsed.java): "+jex.getMessage());
        }
        return cu;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in the order readFromParcel reads them. class_name is written with its
        // prefix already applied, so nothing is added on read.
        dest.writeString(this.student_name);
        dest.writeString(this.class_name);
        dest.writeString(this.school_name);
        dest.writeString(this.date);
        dest.writeInt(this.points_used);
    }

    public void readFromParcel(Parcel in){
        this.student_name = in.readString();
        this.class_name = in.readString();
        this.school_name = in.readString();
        this.date = in.readString();
        this.points_used = in.readInt();
    }

    protected JTeacherPointsUsed(Parcel source){
        readFromParcel(source);
    }

    public static final Parcelable.Creator<JTeacherPointsUsed> CREATOR = new Parcelable.Creator<JTeacherPointsUsed>() {
        @Override
        public JTeacherPointsUsed createFromParcel(Parcel in) {
            return new JTeacherPointsUsed(in);
        }

        @Override
        public JTeacherPointsUsed[] newArray(int size) {
            return new JTeacherPointsUsed[size];
        }
    };

}
