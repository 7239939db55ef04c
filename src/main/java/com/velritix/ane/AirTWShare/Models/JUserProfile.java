/*
 * Carries a user's profile: location, community, work and education details, names, email, profile
 * image, a can_change_community flag and a password. parseJsonObject builds one from a JSONObject
 * whose keys match the field names. The Parcelable members move it between Android components. The
 * Parcel layout is nineteen strings, then the flag as an int, then the password. writeToParcel and
 * readFromParcel share this layout and must stay identical.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JUserProfile implements Parcelable {

    public String city;
    public String community;
    public String companyname;
    public String country;
    public String designation;
    public String dob;
    public String doctorate;
    public String email;
    public String firstname;
    public String gender;
    public String graduation;
    public String language;
    public String locality;
    public String post_graduation;
    public String profession_type;
    public String profileimage;
    public String religion;
    public String state;
    public String surname;
    public boolean can_change_community;
    public String password;

    /**
     * Takes every field in declaration order, except that company_name feeds companyname. There is
     * no no-argument constructor, so instances come only from here, parseJsonObject or a Parcel.
     */
    public JUserProfile(String city,
                        String community,
                        String company_name,
                        String country,
                        String designation,
                        String dob,
                        String doctorate,
                        String email,
                        String firstname,
                        String gender,
                        String graduation,
                        String language,
                        String locality,
                        String post_graduation,
                        String profession_type,
                        String profileimage,
                        String religion,
                        String state,
                        String surname,
                        boolean can_change_community,
                        String password){
        this.city=city;
        this.community = community;
        this.companyname = company_name;
        this.country = country;
        this.designation = designation;
        this.dob = dob;
        this.doctorate = doctorate;
        this.email = email;
        this.firstname = firstname;
        this.gender = gender;
        this.graduation = graduation;
        this.language = language;
        this.locality = locality;
        this.post_graduation = post_graduation;
        this.profession_type = profession_type;
        this.profileimage = profileimage;
        this.religion = religion;
        this.state = state;
        this.surname = surname;
        this.can_change_community = can_change_community;
        this.password = password;

    }

    /**
     * All twenty-one keys are required. They are read into locals first, so the object is built
     * only after every read succeeds. A missing or mistyped key prints the stack trace and returns
     * null. There is no Extension.log call here, so the printed trace is the only record, and
     * callers must check for null.
     */
    public static JUserProfile parseJsonObject(JSONObject jsonObj){
        JUserProfile ct = null;
        try{
            String city = jsonObj.getString("city");
            String community = jsonObj.getString("community");
            String companyname = jsonObj.getString("companyname");
            String country = jsonObj.getString("country");
            String designation=jsonObj.getString("designation");
            String dob = jsonObj.getString("dob");
            String doctorate = jsonObj.getString("doctorate");
            String email = jsonObj.getString("email");
            String firstname = jsonObj.getString("firstname");
            String gender = jsonObj.getString("gender");
            String graduation = jsonObj.getString("graduation");
            String language = jsonObj.getString("language");
            String locality = jsonObj.getString("locality");
            String post_graduation = jsonObj.getString("post_graduation");
            String profession_type = jsonObj.getString("profession_type");
            String profileimage = jsonObj.getString("profileimage");
            String religion = jsonObj.getString("religion");
            String state = jsonObj.getString("state");
            String surname = jsonObj.getString("surname");
            // The flag is the only key read with getBoolean; every other key is read with
            // getString.
            boolean can_change_community = jsonObj.getBoolean("can_change_community");
            String password = jsonObj.getString("password");

            ct = new JUserProfile(city,
                    community,
                    companyname,
                    country,
                    designation,
                    dob,
                    doctorate,
                    email,
                    firstname,
                    gender,
                    graduation,
                    language,
                    locality,
                    post_graduation,
                    profession_type,
                    profileimage,
                    religion,
                    state,
                    surname,
                    can_change_community,
                    password
            );
        }catch(JSONException jex){
            jex.printStackTrace();
        }
        return ct;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each string goes through writeString, which also records null, so a field that was null
        // comes back as null.
        dest.writeString(this.city);
        dest.writeString(this.community);
        dest.writeString(this.companyname);
        dest.writeString(this.country);
        dest.writeString(this.designation);
        dest.writeString(this.dob);
        dest.writeString(this.doctorate);
        dest.writeString(this.email);
        dest.writeString(this.firstname);
        dest.writeString(this.gender);
        dest.writeString(this.graduation);
        dest.writeString(this.language);
        dest.writeString(this.locality);
        dest.writeString(this.post_graduation);
        dest.writeString(this.profession_type);
        dest.writeString(this.profileimage);
        dest.writeString(this.religion);
        dest.writeString(this.state);
        dest.writeString(this.surname);
        // The boolean is stored as 1 or 0 between the surname and password strings, and
        // readFromParcel reads it at that same position.
        dest.writeInt(this.can_change_community ? 1 : 0);
        dest.writeString(this.password);
    }

    /**
     * Must read in the same sequence writeToParcel writes. Inserting a field in one method but not
     * the other shifts every later value; password, for example, would then receive the wrong
     * read.
     */
    public void readFromParcel(Parcel in){
        this.city = in.readString();
        this.community = in.readString();
        this.companyname = in.readString();
        this.country = in.readString();
        this.designation=in.readString();
        this.dob = in.readString();
        this.doctorate = in.readString();
        this.email = in.readString();
        this.firstname = in.readString();
        this.gender = in.readString();
        this.graduation = in.readString();
        this.language = in.readString();
        this.locality = in.readString();
        this.post_graduation = in.readString();
        this.profession_type = in.readString();
        this.profileimage = in.readString();
        this.religion = in.readString();
        this.state = in.readString();
        this.surname = in.readString();
        // Any stored int other than 1 becomes false. The ternary gives the same result as the
        // comparison alone.
        this.can_change_community = (in.readInt()==1) ? true : false;
        this.password = in.readString();
    }

    /**
     * This constructor is private, so only CREATOR can rebuild a profile from a Parcel, filling
     * its fields through readFromParcel.
     */
    private JUserProfile(Parcel source){
        readFromParcel(source);
    }

    /**
     * Android finds this static CREATOR field to rebuild profiles. newArray only allocates,
     * leaving every slot null.
     */
    public static final Parcelable.Creator<JUserProfile> CREATOR = new Parcelable.Creator<JUserProfile>() {
        @Override
        public JUserProfile[] newArray(int size) {
            return new JUserProfile[size];
        }

        @Override
        public JUserProfile createFromParcel(Parcel source) {
            return new JUserProfile(source);
        }
    };
}
