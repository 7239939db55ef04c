/*
 * Holds one leaderboard row (rank, name, gender, location, score, student id and a days string)
 * parsed from one JSON object and passed between components as a Parcelable. parseJSONObject logs
 * any failure and returns null, which JRankData uses to skip that row. The parcel methods write
 * and read the seven fields in the same order, and CREATOR rebuilds rows through the private
 * Parcel constructor.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JRankItem implements Parcelable
{
    public int rank;
    public String name;
    public String gender;
    public String loc;
    /**
     * Stored as a float, so a score is kept to float precision only.
     */
    public float score;
    public int stud_id;
    public String days;

    public JRankItem(){}

    public JRankItem(int rank, String name, String gender, String loc, float score, int stud_id, String days) {
        this.rank = rank;
        this.name = name;
        this.gender = gender;
        this.loc = loc;
        this.score = score;
        this.stud_id = stud_id;
        this.days = days;
    }

    /***
     * Method to parse JSONObject in rankings JSON
     */
    public static JRankItem parseJSONObject (JSONObject rObject)
    {
        // Stays null unless all seven keys parse, so the result is either a complete row or null.
        JRankItem item = null;
        try
        {
            int rank = rObject.getInt("rank");
            String name = rObject.getString("name");
            String gender = rObject.getString("gender");
            String loc = rObject.getString("loc");
            // getDouble also accepts integer and numeric-string values; the result is then
            // narrowed to float, so 87.5 stays exact while 0.1 becomes the closest float.
            float score = (float) rObject.getDouble("score");
            // stud_id is the value JRankData.getIndexForStudId compares against.
            int stud_id = rObject.getInt("stud_id");
            String days = rObject.getString("days");

            item = new JRankItem(rank, name, gender, loc, score, stud_id, days);
        }

        catch (JSONException je)
        {
            Extension.log("JSONException while parsing JSONObject in JRankItem: " + je.getMessage());
        }

        catch (Exception e)
        {
            Extension.log("Exception while parsing JSONObject in JRankItem: " + e.getMessage());
        }

        return item;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order here is the Parcel layout; readFromParcel reads the same ints, strings and
        // float in exactly this order.
        dest.writeInt(rank);
        dest.writeString(name);
        dest.writeString(gender);
        dest.writeString(loc);
        dest.writeFloat(score);
        dest.writeInt(stud_id);
        dest.writeString(days);
    }

    /**
     * A mismatch in type or order with writeToParcel would silently misread every field that
     * follows.
     */
    public void readFromParcel(Parcel source)
    {
        rank = source.readInt();
        name = source.readString();
        gender = source.readString();
        loc = source.readString();
        score = source.readFloat();
        stud_id = source.readInt();
        days = source.readString();
    }

    public static final Parcelable.Creator<JRankItem> CREATOR = new Parcelable.Creator<JRankItem>()
    {

        @Override
        public JRankItem[] newArray(int size)
        {
            return new JRankItem[size];
        }

        @Override
        public JRankItem createFromParcel(Parcel source)
        {
            return new JRankItem(source);
        }
    };

    /**
     * Only CREATOR calls this; it fills all seven fields from the Parcel.
     */
    private JRankItem (Parcel in)
    {
        readFromParcel(in);
    }
}
