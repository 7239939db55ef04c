/*
 * Describes an invited friend with school, class and section details. parseJsonObject builds one
 * from a JSON object through the six-argument constructor. writeToParcel and readFromParcel copy
 * the same six fields in a shared order, with friend_id second, so that a Parcel round trip
 * restores the object.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JInvitedFriend implements Parcelable {
    /**
     * Filled from the JSON key "class", which cannot be used as a Java field name.
     */
    public String class_name;
    public int friend_id;
    public String friendname;
    public String phone;
    public String school;
    public String section;

    public JInvitedFriend() {

    }

    public JInvitedFriend(String class_name, int friend_id, String friendname, String phone, String school, String section) {
        this.class_name = class_name;
        this.friend_id = friend_id;
        this.friendname = friendname;
        this.phone = phone;
        this.school = school;
        this.section = section;
    }

    public static JInvitedFriend parseJsonObject(JSONObject obj) throws JSONException {
        try {
            // Every key is required. Unlike JInvitedClassmate, an empty phone is stored as is,
            // with no placeholder.
            JInvitedFriend f = new JInvitedFriend(
                    obj.getString("class"),
                    obj.getInt("friend_id"),
                    obj.getString("friendname"),
                    obj.getString("phone"),
                    obj.getString("school"),
                    obj.getString("section")
            );
            return f;
        } catch (JSONException e) {
            e.printStackTrace();
            // The message names this model so that a failure while parsing a list of friends can
            // be traced here; the original stack trace is printed first.
            String err_msg = "JSONException occurred while parsing Json Object (in JInivtedFriend.java): " + e.getMessage();
            throw new JSONException(err_msg);
        }
    }

    protected JInvitedFriend(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(class_name);
        dest.writeInt(friend_id);
        dest.writeString(friendname);
        dest.writeString(phone);
        dest.writeString(school);
        dest.writeString(section);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a new field must be added at
     * the same position in both methods.
     */
    public void readFromParcel(Parcel in) {
        class_name = in.readString();
        friend_id = in.readInt();
        friendname = in.readString();
        phone = in.readString();
        school = in.readString();
        section = in.readString();
    }

    public static final Creator<JInvitedFriend> CREATOR = new Creator<JInvitedFriend>() {
        @Override
        public JInvitedFriend createFromParcel(Parcel source) {
            return new JInvitedFriend(source);
        }

        @Override
        public JInvitedFriend[] newArray(int size) {
            return new JInvitedFriend[size];
        }
    };
}
