/*
 * Represents one member entry, holding text details plus three int values (age, receiver_id,
 * conversation_id). It is read from a JSON object by parseJsonObject and can be sent through an
 * Android Parcel with the matching write and read methods.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JMember implements Parcelable {

    public String name;
    public String fathername;
    public String locality;
    public String profileimage;
    public int age;
    public int receiver_id;
    public int conversation_id;
    public String city;
    public String companyname;
    public String designation;

    /**
     * Parameter order differs from the field order: age comes before pic, and pic, compname and
     * desig fill profileimage, companyname and designation.
     */
    public JMember(String name, String fathername, String locality, int age, String pic, int receiver_id, int conversation_id, String city, String compname, String desig) {
        this.name = name;
        this.locality = locality;
        this.age = age;
        this.fathername = fathername;
        this.profileimage = pic;
        this.receiver_id = receiver_id;
        this.conversation_id = conversation_id;
        this.city = city;
        this.companyname = compname;
        this.designation = desig;
    }

    // parse the JSON object and return a JMember
    public static JMember parseJsonObject(JSONObject mobj) {
        // Returns null when any of the ten keys is missing or cannot be converted. Only
        // JSONException is caught, and it is printed but not logged through Extension.
        JMember member = null;

        try {
            String name = mobj.getString("name");
            String fathername = mobj.getString("fathername");
            String locality = mobj.getString("locality");
            String profileimage = mobj.getString("profileimage");
            int age = mobj.getInt("age");
            int receiver_id = mobj.getInt("receiver_id");
            int conversation_id = mobj.getInt("conversation_id");
            String city = mobj.getString("city");
            String companyname = mobj.getString("companyname");
            String designation = mobj.getString("designation");

            // The argument order follows the constructor, not the order the values were read:
            // profileimage comes after age here.
            member = new JMember(name, fathername, locality, age, profileimage, receiver_id, conversation_id, city, companyname, designation);
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return member;
    }

    public static final Creator<JMember> CREATOR =
            new Creator<JMember>(){

                @Override
                public JMember createFromParcel(Parcel source) {
                    return new JMember(source);
                }

                @Override
                public JMember[] newArray(int size) {
                    return new JMember[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Follows field declaration order. readFromParcel reads the same sequence, so both methods
        // must change together.
        dest.writeString(name);
        dest.writeString(fathername);
        dest.writeString(locality);
        dest.writeString(profileimage);
        dest.writeInt(age);
        dest.writeInt(receiver_id);
        dest.writeInt(conversation_id);
        dest.writeString(city);
        dest.writeString(companyname);
        dest.writeString(designation);
    }

    public void readFromParcel(Parcel in) {
        this.name = in.readString();
        this.fathername = in.readString();
        this.locality = in.readString();
        this.profileimage = in.readString();
        this.age = in.readInt();
        this.receiver_id = in.readInt();
        this.conversation_id = in.readInt();
        this.city = in.readString();
        this.companyname = in.readString();
        this.designation = in.readString();
    }

    /**
     * Used only by CREATOR to rebuild a member from a Parcel.
     */
    private JMember(Parcel source) {
        readFromParcel(source);
    }
}
