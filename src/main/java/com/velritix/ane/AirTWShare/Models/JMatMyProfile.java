/*
 * Holds a short profile summary (first name, id, gender, profile image) parsed from a JSON object
 * or passed through a Parcel. parseJsonObject returns null on bad input. The Parcel methods share
 * one field order: string, int, string, string.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JMatMyProfile implements Parcelable {
    public String firstname, gender, profileimage;
    public int matid;

    /**
     * Note the parameter order: the id comes second, after the first name.
     */
    public JMatMyProfile(String firstname, int matid, String gender, String profileimage) {
        this.firstname = firstname;
        this.matid = matid;
        this.gender = gender;
        this.profileimage = profileimage;
    }

    /**
     * All four keys are required. A missing or mistyped key, or any other exception such as one
     * from a null obj, is printed and logged and gives null.
     */
    public static JMatMyProfile parseJsonObject(JSONObject obj) {
        JMatMyProfile profile = null;
        try {
            String firstname = obj.getString("firstname");
            int matid = obj.getInt("matid");
            String gender = obj.getString("gender");
            String profileimage = obj.getString("profileimage");
            profile = new JMatMyProfile(firstname,matid,gender,profileimage);
        } catch(JSONException e){
            e.printStackTrace();
            Extension.log("JSONException while parsing JSONObject in JMatMyProfile.parseJsonObject: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing JSONObject in JMatMyProfile.parseJsonObject: " + e.getMessage());
        }
        return profile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match readFromParcel field for field. Swapping two of the strings here would
        // silently swap their values when the profile is read back.
        dest.writeString(firstname);
        dest.writeInt(matid);
        dest.writeString(gender);
        dest.writeString(profileimage);
    }

    public void readFromParcel(Parcel in) {
        this.firstname = in.readString();
        this.matid = in.readInt();
        this.gender = in.readString();
        this.profileimage = in.readString();
    }

    private JMatMyProfile(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Framework entry point that rebuilds a profile from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<JMatMyProfile> CREATOR = new Creator<JMatMyProfile>() {
        @Override
        public JMatMyProfile createFromParcel(Parcel source) {
            return new JMatMyProfile(source);
        }

        @Override
        public JMatMyProfile[] newArray(int size) {
            return new JMatMyProfile[size];
        }
    };
}
