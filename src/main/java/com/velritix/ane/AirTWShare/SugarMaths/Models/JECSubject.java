/*
 * Pairs a class name and id with a JExamSubject, reading all three from one flat JSON object, and
 * carries them through a Parcel. The subject is parsed first by JExamSubject.parseJsonObject from
 * that same object, and the "class" and "class_id" keys are then read beside it.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Models.JExamSubject;

import org.json.JSONException;
import org.json.JSONObject;

public class JECSubject implements Parcelable {
    public String class_name;
    public int  class_id;
    public JExamSubject subject;


    public JECSubject() {
    }

    public JECSubject(String class_name, int class_id, JExamSubject subject) {
        this.class_name = class_name;
        this.class_id = class_id;
        this.subject = subject;
    }

    protected JECSubject(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Any JSONException, whether it comes from JExamSubject or from the two class keys, is
     * rethrown with this class named in its message; it is printed but not passed to
     * Extension.log.
     */
    public static JECSubject parseJsonObject(JSONObject jsonObject) throws JSONException {
        try {
            JExamSubject es = JExamSubject.parseJsonObject(jsonObject);
            JECSubject subject = new JECSubject(
                    jsonObject.getString("class"),
                    jsonObject.getInt("class_id"),
                    es
            );

            return subject;
        } catch (JSONException e) {
            String message = "JSONException occurred in JSONObject (in JECSubject.java): "+e.getMessage();
            e.printStackTrace();
            throw new JSONException(message);
        }

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.class_name);
        dest.writeInt(this.class_id);
        // writeParcelable stores the nested subject with its class name so readParcelable can
        // recreate it, and a null subject is written as null.
        dest.writeParcelable(this.subject, 0);
    }

    public void readFromParcel(Parcel in) {
        this.class_name = in.readString();
        this.class_id = in.readInt();
        // JExamSubject's class loader is needed to locate that type when unparcelling.
        this.subject = in.readParcelable(JExamSubject.class.getClassLoader());
    }


    /**
     * Android uses this CREATOR to rebuild a JECSubject from a Parcel.
     */
    public static final Parcelable.Creator<JECSubject> CREATOR = new Parcelable.Creator<JECSubject>() {
        @Override
        public JECSubject createFromParcel(Parcel source) {
            return new JECSubject(source);
        }

        @Override
        public JECSubject[] newArray(int size) {
            return new JECSubject[size];
        }
    };
}
