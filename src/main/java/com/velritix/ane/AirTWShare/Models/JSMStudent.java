/*
 * Models a student as an item in a sectioned list, decoded from a JSON object and passed between
 * Android components as a Parcelable. parseJsonObject fills only the student fields and leaves
 * class_id and class_name alone. calculateSortString builds the sort key from class_name, so
 * students are grouped under a "CLASS - " heading. The parcel order in writeToParcel must match
 * readFromParcel exactly.
 */
package com.velritix.ane.AirTWShare.Models;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velritix.ane.AirTWShare.SugarMaths.SectionListItem;

import org.json.JSONException;
import org.json.JSONObject;

/*
{"stud_id":..., "stud_id_alphanumeric":"...", "name":"...", "school":"...", "verified":true},
*/
@SuppressLint("DefaultLocale")
public class JSMStudent
        extends SectionListItem
        implements Parcelable {
    public int class_id;
    public String class_name;

    public int stud_id;
    public String name;
    public String school;
    public boolean verified;
    public String stud_id_alphanumeric;

    /**
     * Gives a placeholder student with stud_id -1 and empty strings, so no string field is null.
     */
    public JSMStudent() {
        this.class_id = 0;
        this.class_name = "";

        this.stud_id = -1;
        this.name = "";
        this.school = "";
        this.verified = false;
        this.stud_id_alphanumeric = "";
    }

    /**
     * Assigns only the five listed fields, so class_id stays 0 and class_name stays null.
     */
    public JSMStudent(int stud_id, String name, String school, boolean verified, String stud_id_alphanumeric) {
        this.stud_id = stud_id;
        this.name = name;
        this.school = school;
        this.verified = verified;
        this.stud_id_alphanumeric = stud_id_alphanumeric;
    }


    /**
     * Returns null when any of the five keys is missing or has the wrong type. The error is
     * logged, not thrown.
     */
    public static JSMStudent parseJsonObject(JSONObject jobj) {
        JSMStudent student = null;

        try {
            student = new JSMStudent(
                    jobj.getInt("stud_id"),
                    jobj.getString("name"),
                    jobj.getString("school"),
                    jobj.getBoolean("verified"),
                    jobj.getString("stud_id_alphanumeric"));
        } catch (JSONException jex) {
            jex.printStackTrace();
            Log.e("JSMStudent", "JSONException occurred while parsing JSONObject (in JSMStudent): " + jex.getMessage());
        }

        return student;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.class_id);
        dest.writeString(this.class_name);

        dest.writeInt(this.stud_id);
        dest.writeString(this.name);
        dest.writeString(this.school);
        // The boolean is stored as 1 or 0, and readFromParcel treats only 1 as true.
        dest.writeInt(this.verified ? 1 : 0);
        dest.writeString(this.stud_id_alphanumeric);
    }

    public void readFromParcel(Parcel in) {
        this.class_id = in.readInt();
        this.class_name = in.readString();

        this.stud_id = in.readInt();
        this.name = in.readString();
        this.school = in.readString();
        this.verified = in.readInt() == 1;
        this.stud_id_alphanumeric = in.readString();
    }

    public static final Parcelable.Creator<JSMStudent> CREATOR = new Parcelable.Creator<JSMStudent>() {
        @Override
        public JSMStudent createFromParcel(Parcel source) {
            return new JSMStudent(source);
        }

        @Override
        public JSMStudent[] newArray(int size) {
            return new JSMStudent[size];
        }
    };

    private JSMStudent(Parcel source) {
        this.readFromParcel(source);
    }

    /**
     * Returns the ID that is needed for uniquely identifying the particular List Item
     */
    @Override
    public int getUniqueId() {
        // stud_id is what tells items apart here. A placeholder from the no-argument constructor
        // reports -1.
        return this.stud_id;
    }

    /**
     * Calculate and set the Sorting string to be used for inserting this item in the List
     */
    @Override
    public void calculateSortString() {
        // For example, class_name "8" gives the sort string "CLASS - 8", so all students of one
        // class share a sort key.
        String sortstr = "CLASS - " + this.class_name;
        this.setSortString(sortstr);
    }
}
