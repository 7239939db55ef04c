/*
 * Models one relative entry with a numeric autonum, name, phone and info text. It can be built
 * from a JSON object and written to or rebuilt from an Android Parcel.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JMatRelative implements Parcelable {
    public int autonum;
    public String relativename;
    public String relativephone;
    public String relativeinfo;

    public JMatRelative(int autonum, String relativename, String relativephone, String relativeinfo) {
        this.autonum = autonum;
        this.relativename = relativename;
        this.relativephone = relativephone;
        this.relativeinfo = relativeinfo;
    }

    /**
     * All four keys are required. If any is missing or unreadable, the error is printed and logged
     * and null is returned, which JMatRelativesData uses to skip the entry.
     */
    public static JMatRelative parseJsonObject(JSONObject obj) {
        JMatRelative relative = null;

        try {
            String relativename = obj.getString("relativename");
            String relativephone = obj.getString("relativephone");
            String relativeinfo = obj.getString("relativeinfo");
            int autonum = obj.getInt("autonum");
            relative = new JMatRelative(autonum, relativename, relativephone, relativeinfo);
        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing JSON object in JMatRelative: " + je.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing JSON object in JMatRelative: " + e.getMessage());
        }

        return relative;
    }


    public static final Parcelable.Creator<JMatRelative> CREATOR = new Parcelable.Creator<JMatRelative>() {
        @Override
        public JMatRelative createFromParcel(Parcel source) {
            return new JMatRelative(source);
        }

        @Override
        public JMatRelative[] newArray(int size) {
            return new JMatRelative[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel order here (name, phone, info, then autonum) differs from the field and
        // constructor order. readFromParcel mirrors this order, and both must change together.
        dest.writeString(relativename);
        dest.writeString(relativephone);
        dest.writeString(relativeinfo);
        dest.writeInt(autonum);
    }

    public void readFromParcel(Parcel in) {
        this.relativename = in.readString();
        this.relativephone = in.readString();
        this.relativeinfo = in.readString();
        this.autonum = in.readInt();
    }

    /**
     * Used only by CREATOR, so Parcel reconstruction always goes through readFromParcel.
     */
    private JMatRelative(Parcel source) {
        readFromParcel(source);
    }
}
