/*
 * Describes one family member as an int id plus seven text fields, parsed from a JSON object or
 * moved between Android components through a Parcel. parseJsonObject treats every key as required
 * and returns null instead of throwing, so callers must check the result. writeToParcel and
 * readFromParcel share one fixed layout, an int followed by seven strings. That layout must stay
 * in step on both sides whenever fields are added or moved.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JFamilyMember implements Parcelable {
    public int autonum;
    public String relationtype,relation_name,profession,education,companyname,designation,marital_status;

    /**
     * Stores the values as given, with no defaults and no checks.
     */
    public JFamilyMember(int autonum, String relationtype, String relation_name, String profession, String education, String companyname, String designation, String marital_status) {
        this.autonum = autonum;
        this.relationtype = relationtype;
        this.relation_name = relation_name;
        this.profession = profession;
        this.education = education;
        this.companyname = companyname;
        this.designation = designation;
        this.marital_status = marital_status;
    }

    /**
     * A missing key, or a value that can't be read as the requested type, stops the parse. The
     * error is printed and logged and null comes back, so one bad entry doesn't abort a caller's
     * loop over many.
     */
    public static JFamilyMember parseJsonObject(JSONObject obj) {
        JFamilyMember fm = null;
        try {
            int autonum = obj.getInt("autonum");
            String relationtype = obj.getString("relationtype");
            String relation_name = obj.getString("relation_name");
            String profession = obj.getString("profession");
            String education = obj.getString("education");
            String companyname = obj.getString("companyname");
            String designation = obj.getString("designation");
            String marital_status = obj.getString("marital_status");
            fm = new JFamilyMember(autonum,relationtype,relation_name,profession,education,companyname,designation,marital_status);
        } catch(JSONException e){
            e.printStackTrace();
            Extension.log("JSONException while parsing JSON object in JFamilyMember: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing JSON object in JFamilyMember: " + e.getMessage());
        }
        return fm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(autonum);
        dest.writeString(relationtype);
        dest.writeString(relation_name);
        dest.writeString(profession);
        dest.writeString(education);
        dest.writeString(companyname);
        dest.writeString(designation);
        dest.writeString(marital_status);
    }

    public void readFromParcel(Parcel in) {
        this.autonum = in.readInt();
        this.relationtype = in.readString();
        this.relation_name = in.readString();
        this.profession = in.readString();
        this.education = in.readString();
        this.companyname = in.readString();
        this.designation = in.readString();
        this.marital_status = in.readString();
    }

    /**
     * This constructor is private, so outside code gets Parcel-restored instances only through
     * CREATOR.
     */
    private JFamilyMember(Parcel source) {
        readFromParcel(source);
    }

    /**
     * The framework calls createFromParcel to rebuild an instance written by writeToParcel, and
     * newArray to size typed arrays.
     */
    public static final Parcelable.Creator<JFamilyMember> CREATOR = new Creator() {
        @Override
        public JFamilyMember[] newArray(int size) {
            return new JFamilyMember[size];
        }

        @Override
        public JFamilyMember createFromParcel(Parcel source) {
            return new JFamilyMember(source);
        }
    };
}
