/*
 * Models an item made of an integer id and an image path, parsed from JSON text or from an already
 * parsed JSONObject and passed between components as a Parcelable. parseJson turns the string into
 * a JSONObject and hands it to parseJsonObject; both log a failure and rethrow the same exception
 * object rather than wrapping it.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JSnapItem implements Parcelable {
    public int id;
    public String imagepath;

    /**
     * Starts at id 0 and an empty path, so on this path imagepath is never null.
     */
    public JSnapItem() {
        this.id = 0;
        this.imagepath = "";
    }

    public JSnapItem(int id, String imagepath) {
        this.id = id;
        this.imagepath = imagepath;
    }

    /**
     * Malformed text fails in the JSONObject constructor and is logged once; a missing key fails
     * inside parseJsonObject, which logs first, so that error is printed and logged twice before
     * reaching the caller.
     */
    public static JSnapItem parseJson(String json_response) throws JSONException {
        try {
            JSONObject resObj = new JSONObject(json_response);
            return parseJsonObject(resObj);
        } catch (JSONException jex) {
            jex.printStackTrace();
            String msg = "JSONException occurred while parsing Json Response (in JSnapItem.java): " + jex.getMessage();
            Extension.log(msg);
            throw jex;
        }
    }

    public static JSnapItem parseJsonObject(JSONObject resObj) throws JSONException {
        try {
            // Both "id" and "imagepath" must be present; either one missing throws.
            JSnapItem item = new JSnapItem(resObj.getInt("id"), resObj.getString("imagepath"));
            return item;
        } catch (JSONException jex) {
            String msg = "JSONException occurred while parsing Json Object (in JSnapItem.java): " + jex.getMessage();
            Extension.log(msg);
            jex.printStackTrace();
            throw jex;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two values, the int first and then the string; readFromParcel reads them back in that
        // order.
        dest.writeInt(this.id);
        dest.writeString(this.imagepath);
    }

    public void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.imagepath = in.readString();
    }

    public static final Parcelable.Creator<JSnapItem> CREATOR = new Parcelable.Creator<JSnapItem>() {
        @Override
        public JSnapItem createFromParcel(Parcel source) {
            return new JSnapItem(source);
        }

        @Override
        public JSnapItem[] newArray(int size) {
            return new JSnapItem[size];
        }
    };

    protected JSnapItem(Parcel in) {
        readFromParcel(in);
    }
}
