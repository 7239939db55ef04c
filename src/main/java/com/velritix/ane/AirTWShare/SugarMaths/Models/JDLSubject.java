package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subject of a class on the worksheet and lesson-plan screens. The list rows show toString().
 */
public class JDLSubject implements Parcelable {

    public int subject_id;
    public String subject;

    public JDLSubject() {
    }

    public JDLSubject(int subject_id, String subject) {
        this.subject_id = subject_id;
        this.subject = subject;
    }

    protected JDLSubject(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads "subject_id" and "subject". Returns null when either is missing, so the caller drops
     * the entry.
     */
    public static JDLSubject parseJsonObject(JSONObject jsonObject) {
        try {
            return new JDLSubject(jsonObject.getInt("subject_id"), jsonObject.getString("subject"));
        } catch (JSONException e) {
            e.printStackTrace();
            Extension.log("JSONException occurred while parsing Json Object (in JDLSubject.java): " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return subject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.subject_id);
        dest.writeString(this.subject);
    }

    public void readFromParcel(Parcel in) {
        this.subject_id = in.readInt();
        this.subject = in.readString();
    }

    public static final Parcelable.Creator<JDLSubject> CREATOR = new Parcelable.Creator<JDLSubject>() {
        @Override
        public JDLSubject createFromParcel(Parcel source) {
            return new JDLSubject(source);
        }

        @Override
        public JDLSubject[] newArray(int size) {
            return new JDLSubject[size];
        }
    };
}
