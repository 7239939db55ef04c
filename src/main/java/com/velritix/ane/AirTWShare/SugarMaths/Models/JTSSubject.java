/*
 * Represents a subject with an id, a name and an integer read from "pending", parsed from a JSON
 * object and passed between components as a Parcelable. JTSStudent builds its subject list from
 * these, and a failure here propagates up through the student and class parsers.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JTSSubject implements Parcelable {
    public int id;
    public String name;
    /**
     * Required integer from the "pending" key; a value getInt cannot convert fails the parse.
     */
    public int pending;

    public JTSSubject() {
    }

    public JTSSubject(int id, String name, int pending) {
        this.id = id;
        this.name = name;
        this.pending = pending;
    }

    public static JTSSubject parseJsonObject(JSONObject resObj) throws JSONException {
        try {
            // All three keys are required; any missing one throws and is wrapped with the subject
            // prefix.
            JTSSubject sub = new JTSSubject(resObj.getInt("id"), resObj.getString("name"), resObj.getInt("pending"));
            return sub;
        } catch (JSONException ex) {
            ex.printStackTrace();
            String msg = "JSONException occurred while parsing " +
                    "Subject Json Object (in JTSSubject.java): " +
                    ex.getMessage();
            Extension.log(msg);
            throw new JSONException(msg);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order id, name, pending is the parcel format and must match readFromParcel.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.pending);
    }

    public void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.pending = in.readInt();
    }

    public static final Parcelable.Creator<JTSSubject> CREATOR = new Parcelable.Creator<JTSSubject>() {
        @Override
        public JTSSubject createFromParcel(Parcel source) {
            return new JTSSubject(source);
        }

        @Override
        public JTSSubject[] newArray(int size) {
            return new JTSSubject[size];
        }
    };

    protected JTSSubject(Parcel in) {
        readFromParcel(in);
    }
}
