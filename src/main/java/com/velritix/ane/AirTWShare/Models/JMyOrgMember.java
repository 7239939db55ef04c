package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of an organisation as listed in its members and officials tabs. Officials carry their
 * designation in the organisation and their privileges (CPrivileges flags).
 */
public class JMyOrgMember implements Parcelable {

    public int user_id;
    public String firstname;
    public String designation;
    public String companyname;
    public String profileimage;
    public String date;
    public boolean is_official;
    public String organisation_designation;
    public int privileges;

    public JMyOrgMember(int user_id, String firstname, String designation, String companyname, String profileimage,
                        String date, boolean is_official, String organisation_designation, int privileges) {
        this.user_id = user_id;
        this.firstname = firstname;
        this.designation = designation;
        this.companyname = companyname;
        this.profileimage = profileimage;
        this.date = date;
        this.is_official = is_official;
        this.organisation_designation = organisation_designation;
        this.privileges = privileges;
    }

    /**
     * user_id and firstname are required; the other keys default when missing. is_official is
     * read as a boolean or as 0/1.
     */
    public static JMyOrgMember parseJsonObject(JSONObject obj) throws JSONException {
        int user_id = obj.getInt("user_id");
        String firstname = obj.getString("firstname");
        String designation = obj.optString("designation");
        String companyname = obj.optString("companyname");
        String profileimage = obj.optString("profileimage");
        String date = obj.optString("date");
        boolean is_official = JOrgItem.optFlag(obj, "is_official");
        String organisation_designation = obj.optString("organisation_designation");
        int privileges = obj.optInt("privileges", 0);
        return new JMyOrgMember(user_id, firstname, designation, companyname, profileimage, date,
                is_official, organisation_designation, privileges);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(user_id);
        dest.writeString(firstname);
        dest.writeString(designation);
        dest.writeString(companyname);
        dest.writeString(profileimage);
        dest.writeString(date);
        dest.writeInt(is_official ? 1 : 0);
        dest.writeString(organisation_designation);
        dest.writeInt(privileges);
    }

    public void readFromParcel(Parcel in) {
        user_id = in.readInt();
        firstname = in.readString();
        designation = in.readString();
        companyname = in.readString();
        profileimage = in.readString();
        date = in.readString();
        is_official = in.readInt() == 1;
        organisation_designation = in.readString();
        privileges = in.readInt();
    }

    private JMyOrgMember(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<JMyOrgMember> CREATOR = new Parcelable.Creator<JMyOrgMember>() {
        @Override
        public JMyOrgMember createFromParcel(Parcel source) {
            return new JMyOrgMember(source);
        }

        @Override
        public JMyOrgMember[] newArray(int size) {
            return new JMyOrgMember[size];
        }
    };
}
