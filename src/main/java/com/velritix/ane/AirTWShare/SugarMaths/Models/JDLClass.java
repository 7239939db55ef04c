package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class offered on the worksheet and lesson-plan screens. It travels to the subjects screen in
 * the fragment arguments.
 */
public class JDLClass implements Parcelable {

    public int class_id;
    public String class_name;

    public JDLClass() {
    }

    public JDLClass(int class_id, String class_name) {
        this.class_id = class_id;
        this.class_name = class_name;
    }

    protected JDLClass(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads "class_id" and "class". Returns null when either is missing, so the caller drops the
     * entry.
     */
    public static JDLClass parseJsonObject(JSONObject jsonObject) {
        try {
            return new JDLClass(jsonObject.getInt("class_id"), jsonObject.getString("class"));
        } catch (JSONException e) {
            e.printStackTrace();
            Extension.log("JSONException occurred while parsing Json Object (in JDLClass.java): " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return class_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.class_id);
        dest.writeString(this.class_name);
    }

    public void readFromParcel(Parcel in) {
        this.class_id = in.readInt();
        this.class_name = in.readString();
    }

    public static final Parcelable.Creator<JDLClass> CREATOR = new Parcelable.Creator<JDLClass>() {
        @Override
        public JDLClass createFromParcel(Parcel source) {
            return new JDLClass(source);
        }

        @Override
        public JDLClass[] newArray(int size) {
            return new JDLClass[size];
        }
    };
}
