/*
 * Describes one winner entry (an id, name, school, location and clap count), parsed from a JSON
 * object and moved between Android components as a Parcel. parseJsonObject requires all five keys,
 * and writeToParcel and readFromParcel move the fields in one shared order.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JECWinner implements Parcelable {

    public int stud_id;
    public String expertname;
    public String school_name;
    public String location;
    public int claps;


    public JECWinner() {
    }

    public JECWinner(int stud_id, String expertname, String school_name, String location, int claps) {
        this.stud_id = stud_id;
        this.expertname = expertname;
        this.school_name = school_name;
        this.location = location;
        this.claps = claps;
    }

    protected JECWinner(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns a filled object or throws. When a key is missing or a value cannot be converted, the
     * error is printed, passed to Extension.log and rethrown with this class named.
     */
    public static JECWinner parseJsonObject(JSONObject object) throws JSONException {
        try {
            // getInt accepts a number or a numeric string, and a decimal such as 12.7 is truncated
            // to 12.
            JECWinner winner = new JECWinner(
                    object.getInt("stud_id"),
                    object.getString("expertname"),
                    object.getString("school_name"),
                    object.getString("location"),
                    object.getInt("claps")
            );

            return winner;
        } catch (JSONException e) {
            e.printStackTrace();
            String message = "JSONException occurred while parsin Json Object (in JECWinner.java): "+e.getMessage();

            Extension.log(message);
            throw new JSONException(message);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.stud_id);
        dest.writeString(this.expertname);
        dest.writeString(this.school_name);
        dest.writeString(this.location);
        dest.writeInt(this.claps);
    }

    /**
     * Reads must match writeToParcel: an int, three Strings, then an int.
     */
    public void readFromParcel(Parcel in) {
        this.stud_id = in.readInt();
        this.expertname = in.readString();
        this.school_name = in.readString();
        this.location = in.readString();
        this.claps = in.readInt();
    }

    /**
     * Android uses this CREATOR to rebuild a JECWinner from a Parcel.
     */
    public static final Parcelable.Creator<JECWinner> CREATOR = new Parcelable.Creator<JECWinner>() {
        @Override
        public JECWinner createFromParcel(Parcel in) {
            return new JECWinner(in);
        }

        @Override
        public JECWinner[] newArray(int size) {
            return new JECWinner[size];
        }
    };
}
