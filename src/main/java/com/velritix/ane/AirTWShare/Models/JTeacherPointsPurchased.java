/*
 * Records one points purchase: an amount and a date kept as the strings sent in JSON, plus an
 * integer point count. parseJsonObject builds an instance from a JSONObject, and the Parcelable
 * members pass it between Android components.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JTeacherPointsPurchased implements Parcelable {

    public String amount;
    public String date;
    public int points;

    /**
     * Leaves every field at Java defaults, meaning null strings and zero points.
     */
    public JTeacherPointsPurchased(){

    }
    public JTeacherPointsPurchased(String amt,
                                   String dt,
                                   int pl){
        this.amount = amt;
        this.date = dt;
        this.points = pl;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (amount, date, points) must match the read order in readFromParcel.
        dest.writeString(amount);
        dest.writeString(date);
        dest.writeInt(points);
    }

    public void readFromParcel(Parcel in){
        this.amount = in.readString();
        this.date = in.readString();
        this.points = in.readInt();
    }

    protected JTeacherPointsPurchased(Parcel in){
        readFromParcel(in);
    }

    public static final Creator<JTeacherPointsPurchased> CREATOR = new Creator<JTeacherPointsPurchased>() {
        @Override
        public JTeacherPointsPurchased createFromParcel(Parcel source) {
            return new JTeacherPointsPurchased(source);
        }

        @Override
        public JTeacherPointsPurchased[] newArray(int size) {
            return new JTeacherPointsPurchased[size];
        }
    };

    /**
     * All three keys are required. On any JSONException the error is printed and logged, and null
     * is returned instead of an exception being thrown, so callers must check for null before use.
     */
    public static JTeacherPointsPurchased parseJsonObject(JSONObject jsonObject){
        JTeacherPointsPurchased ct = null;
        try{
            ct = new JTeacherPointsPurchased(jsonObject.getString("amount"),
                    jsonObject.getString("date"),
                    jsonObject.getInt("points"));
        }catch(JSONException jex){
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing Json Object (in JTeacherPointsPurchased.java): "+jex.getMessage());
        }
        return ct;

    }


}
