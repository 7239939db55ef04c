/*
 * Holds a teacher's configuration: a lead count, support contact names and numbers, flags for
 * saving the number, asking for location and purchase state, and a city with its coordinates.
 * parseJson builds an instance from a JSON string. If parsing fails it logs the error through
 * Extension.log and rethrows it. copy produces an independent instance with the same values. The
 * Parcelable members let the object pass between Android components. writeToParcel and
 * readFromParcel must list the fields in the same order, because a Parcel stores only values and
 * no field names.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JTeacherConfig implements Parcelable{
    public int newleads_count;
    public boolean number_saved;
    public String support_name;
    public String support_number;
    public String support_number2;
    public boolean ask_location;
    public boolean purchased;
    public String city;
    public double city_latitude;
    public double city_longitude;
    /**
     * Defaults are no leads, number_saved and ask_location true, purchased false, empty support
     * strings and coordinates of 0.0. city is not assigned here, so it keeps Java's default of
     * null.
     */
    public JTeacherConfig(){
        newleads_count = 0;
        number_saved = true;
        support_name = "";
        support_number  ="";
        support_number2 = "";
        ask_location = true;
        purchased = false;
        city_latitude = 0.0;
        city_longitude = 0.0;
    }

    public JTeacherConfig(int lc,
                          boolean numbersaved,
                          String supportname,
                          String snum,
                          String snum2,
                          boolean askloc,
                          boolean purchased,
                          String city,
                          double clatitude,
                          double clongitude){
        this.newleads_count = lc;
        this.number_saved = numbersaved;
        this.support_name = supportname;
        this.support_number = snum;
        this.support_number2 = snum2;
        this.ask_location = askloc;
        this.purchased = purchased;
        this.city = city;
        this.city_latitude = clatitude;
        this.city_longitude = clongitude;
    }

    /**
     * Strings are shared rather than duplicated, which is enough because Java strings are
     * immutable. Every other field is a primitive, so changing the copy never changes this
     * instance.
     */
    public JTeacherConfig copy(){
        return new JTeacherConfig(this.newleads_count,
                this.number_saved,
                this.support_name,
                this.support_number,
                this.support_number2,
                this.ask_location,
                this.purchased,
                this.city,
                this.city_latitude,
                this.city_longitude);
    }

    /**
     * All ten keys must be present with convertible values, and one missing key ends the parse.
     * The JSONException is printed, logged and then rethrown. The caller therefore gets either a
     * fully filled object or an exception.
     */
    public static JTeacherConfig parseJson(String jsonResponse)throws JSONException{
        JTeacherConfig config = null;
        try{
            JSONObject response = new JSONObject(jsonResponse);
            config = new JTeacherConfig(response.getInt("newleads_count"),
                response.getBoolean("number_saved"),
                response.getString("support_name"),
                response.getString("support_number"),
                response.getString("support_number2"),
                response.getBoolean("ask_location"),
                response.getBoolean("purchased"),
                response.getString("city"),
                response.getDouble("city_latitude"),
                response.getDouble("city_longitude"));
        }catch(JSONException jex){
            jex.printStackTrace();
            String msg = "JSONException occurred while parsing response (in JTeacherConfig.java): "+jex.getMessage();
            Extension.log(msg);
            throw jex;
        }

        return config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as ints, 1 for true and 0 for false. The sequence of writes here is the
        // exact layout that readFromParcel consumes.
        dest.writeInt(this.newleads_count);
        dest.writeInt(this.number_saved ? 1 : 0);
        dest.writeString(this.support_name);
        dest.writeString(this.support_number);
        dest.writeString(this.support_number2);
        dest.writeInt(this.ask_location ? 1 :0);
        dest.writeInt(this.purchased ? 1 : 0);
        dest.writeString(this.city);
        dest.writeDouble(this.city_latitude);
        dest.writeDouble(this.city_longitude);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field in only one of the
     * two methods shifts every later value. Any int other than 1 reads back as false.
     */
    public void readFromParcel(Parcel in){
        this.newleads_count = in.readInt();
        this.number_saved = (in.readInt() == 1);
        this.support_name = in.readString();
        this.support_number = in.readString();
        this.support_number2 = in.readString();
        this.ask_location = (in.readInt() == 1);
        this.purchased = (in.readInt() ==1);
        this.city = in.readString();
        this.city_latitude = in.readDouble();
        this.city_longitude = in.readDouble();

    }

    protected JTeacherConfig(Parcel source){
        readFromParcel(source);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel. newArray only
     * allocates, leaving every slot null.
     */
    public static final Parcelable.Creator<JTeacherConfig> CREATOR = new Parcelable.Creator<JTeacherConfig>(){
        @Override
        public JTeacherConfig createFromParcel(Parcel source) {
            return new JTeacherConfig(source);
        }

        @Override
        public JTeacherConfig[] newArray(int size) {
            return new JTeacherConfig[size];
        }
    };
}
