/*
 * Describes an expert's profile, parsed from a server JSON response and moved between Android
 * components through a Parcel. parseJson fills eight scalar fields through the constructor, then
 * copies the "classes" and "subjects" string arrays into the two lists that constructor created.
 * getClassesString and getSubjectsString flatten those lists into comma-separated text for
 * display. The Parcel methods write and read the fields in one fixed order, with each list sent as
 * a string list.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JECProfile implements Parcelable {

    public int expert_id;
    public String expertname;
    public String phonenumber;
    public String school_name;
    public String board;
    public String profile_image;
    public String education;
    public String experience;
    public List<String> classes;
    public List<String> subjects;


    public JECProfile() {
    }

    /**
     * Creates both lists empty so parseJson can append to them, whereas the no-argument
     * constructor leaves them null.
     */
    public JECProfile(int expert_id, String expertname, String phonenumber, String school_name, String board, String profile_image, String education, String experience) {
        this.expert_id = expert_id;
        this.expertname = expertname;
        this.phonenumber = phonenumber;
        this.school_name = school_name;
        this.board = board;
        this.profile_image = profile_image;
        this.education = education;
        this.experience = experience;
        this.classes = new ArrayList<>();
        this.subjects = new ArrayList<>();
    }

    protected JECProfile(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Requires every scalar key plus the "classes" and "subjects" arrays. Any missing key or wrong
     * type aborts the whole parse, and the error is printed, logged and rethrown with this class
     * named in its message.
     */
    public static JECProfile parseJson(String response) throws JSONException {

        try {
            JSONObject root = new JSONObject(response);

            JECProfile ecp = new JECProfile(
                    root.getInt("expert_id"),
                    root.getString("expertname"),
                    root.getString("phonenumber"),
                    root.getString("school_name"),
                    root.getString("board"),
                    root.getString("profile_image"),
                    root.getString("education"),
                    root.getString("experience")
            );

            JSONArray ar = root.getJSONArray("classes");
            // The same index variable and array reference are reused for the second array, so the
            // loops must stay sequential.
            int i;
            // ar.getString coerces each element to text, so a numeric element such as 6 is stored
            // as "6".
            for (i = 0; i < ar.length(); i++)
                ecp.classes.add(ar.getString(i));

            ar = root.getJSONArray("subjects");
            for (i = 0; i < ar.length(); i++)
                ecp.subjects.add(ar.getString(i));

            return ecp;
        } catch (JSONException e) {
            e.printStackTrace();

            String message = "JSONException occurred while parsing server response (in JECProfile.java): " + e.getMessage();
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
        dest.writeInt(this.expert_id);
        dest.writeString(this.expertname);
        dest.writeString(this.phonenumber);
        dest.writeString(this.school_name);
        dest.writeString(this.board);
        dest.writeString(this.profile_image);
        dest.writeString(this.education);
        dest.writeString(this.experience);
        // writeStringList keeps the element order and writes a null list as null, which
        // createStringArrayList reads back as null.
        dest.writeStringList(this.classes);
        dest.writeStringList(this.subjects);
    }

    public void readFromParcel(Parcel in) {
        this.expert_id = in.readInt();
        this.expertname = in.readString();
        this.phonenumber = in.readString();
        this.school_name = in.readString();
        this.board = in.readString();
        this.profile_image = in.readString();
        this.education = in.readString();
        this.experience = in.readString();
        this.classes = in.createStringArrayList();
        this.subjects = in.createStringArrayList();
    }


    /**
     * Android uses this CREATOR to rebuild a JECProfile from a Parcel.
     */
    public static final Parcelable.Creator<JECProfile> CREATOR = new Parcelable.Creator<JECProfile>() {
        @Override
        public JECProfile createFromParcel(Parcel source) {
            return new JECProfile(source);
        }

        @Override
        public JECProfile[] newArray(int size) {
            return new JECProfile[size];
        }
    };

    /**
     * Joins classes with ", " between items only. For example, ["6", "7", "8"] gives "6, 7, 8", a
     * single item is returned alone, and an empty list gives "". classes must be non-null.
     */
    public String getClassesString() {
        String classes_str = "";
        boolean add_comma = false;
        for(int i = 0; i<this.classes.size(); i++) {
            // add_comma is false only on the first pass, so the result never starts with a
            // separator.
            if(add_comma) classes_str += ", ";
            classes_str +=this.classes.get(i);
            add_comma = true;
        }
        return classes_str;
    }

    /**
     * Performs the same join as getClassesString but over subjects, so ["Maths", "Science"] gives
     * "Maths, Science".
     */
    public String getSubjectsString() {
        String subjects_str = "";
        boolean add_comma = false;
        for(int i = 0; i<this.subjects.size(); i++) {
            if(add_comma) subjects_str += ", ";
            subjects_str += this.subjects.get(i);
            add_comma = true;
        }

        return subjects_str;
    }


}
