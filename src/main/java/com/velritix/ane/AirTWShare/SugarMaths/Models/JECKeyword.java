/*
 * Carries one keyword entry (ids, counts, thumbnail, type, link and description), parsed from a
 * single JSON object and passed between Android components as a Parcel. parseJsonObject maps eight
 * required JSON keys onto the fields through the full constructor. writeToParcel and
 * readFromParcel move the same eight fields in the same order, so the two methods must stay
 * aligned.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JECKeyword implements Parcelable {

    public String keyword;
    public int keyword_id;
    public int likecount;
    public int viewcount;
    public String thumbnail_url;
    public String keyword_type;
    public String url;
    public String desc;


    public JECKeyword() {
    }

    public JECKeyword(String keyword, int keyword_id, int likecount, int viewcount, String thumbnail_url, String keyword_type, String url, String desc) {
        this.keyword = keyword;
        this.keyword_id = keyword_id;
        this.likecount = likecount;
        this.viewcount = viewcount;
        this.thumbnail_url = thumbnail_url;
        this.keyword_type = keyword_type;
        this.url = url;
        this.desc = desc;
    }

    /**
     * Used by CREATOR, and every field is filled only from the Parcel.
     */
    protected JECKeyword(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Every key is required, because getString or getInt throws when a key is missing. The method
     * either returns a filled object or throws, and never returns null.
     */
    public static JECKeyword parseJsonObject(JSONObject keywordObject) throws JSONException {

        try {
            // The JSON key "type" feeds keyword_type, while every other key matches its field
            // name.
            JECKeyword keyword = new JECKeyword(
                    keywordObject.getString("keyword"),
                    keywordObject.getInt("keyword_id"),
                    keywordObject.getInt("likecount"),
                    keywordObject.getInt("viewcount"),
                    keywordObject.getString("thumbnail_url"),
                    keywordObject.getString("type"),
                    keywordObject.getString("url"),
                    keywordObject.getString("desc")
            );

            return keyword;
        } catch (JSONException e) {
            e.printStackTrace();

            String message = "JSONException while parsing JSON object (in JECKeyword.java): " +e.getMessage();

            // This parser only prints the stack trace before rethrowing with the class named, and
            // unlike most sibling parsers it does not pass the message to Extension.log.
            throw new JSONException(message);
        }


    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.keyword);
        dest.writeInt(this.keyword_id);
        dest.writeInt(this.likecount);
        dest.writeInt(this.viewcount);
        dest.writeString(this.thumbnail_url);
        dest.writeString(this.keyword_type);
        dest.writeString(this.url);
        dest.writeString(this.desc);
    }

    /**
     * Reads one String, three ints and then four Strings, exactly as writeToParcel writes them;
     * swapping any two reads would silently shift values into the wrong fields.
     */
    public void readFromParcel(Parcel in) {
        this.keyword = in.readString();
        this.keyword_id = in.readInt();
        this.likecount = in.readInt();
        this.viewcount = in.readInt();
        this.thumbnail_url = in.readString();
        this.keyword_type = in.readString();
        this.url = in.readString();
        this.desc = in.readString();
    }


    /**
     * Android uses this CREATOR to rebuild a JECKeyword from a Parcel and to create typed arrays.
     */
    public static final Parcelable.Creator<JECKeyword> CREATOR = new Parcelable.Creator<JECKeyword>() {
        @Override
        public JECKeyword createFromParcel(Parcel source) {
            return new JECKeyword(source);
        }

        @Override
        public JECKeyword[] newArray(int size) {
            return new JECKeyword[size];
        }
    };
}
