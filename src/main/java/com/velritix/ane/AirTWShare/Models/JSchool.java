/*
 * Holds a school's id, name, address, phone number and coordinates, and lets it travel between
 * Android components as a Parcelable. It is a plain value holder with no parsing. The parcel
 * methods write and read the fields in one fixed order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class JSchool implements Parcelable {
    public String school_id;
    public String school_name;
    public String school_address;
    public String school_phonenumber;

    public double latitude;
    public double longitude;

    /**
     * Leaves every field at its Java default: null strings and 0.0 coordinates.
     */
    public JSchool() {}

    /**
     * Calls toString on each CharSequence before delegating, so a null name, address or phone
     * throws a NullPointerException here.
     */
    public JSchool(String id, CharSequence name, CharSequence address, CharSequence phone, double latitude, double longitude) {
        this(id, name.toString(), address.toString(), phone.toString(), latitude, longitude);
    }

    public JSchool(String id, String name, String address, String phone, double latitude, double longitude) {
        this.school_id = id;
        this.school_name = name;
        this.school_address = address;
        this.school_phonenumber = phone;

        this.latitude = latitude;
        this.longitude = longitude;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.school_id);

        dest.writeString(this.school_name);
        dest.writeString(this.school_address);
        dest.writeString(this.school_phonenumber);

        // The coordinates are written after the four strings, and readFromParcel must read them at
        // that same position.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    public void readFromParcel(Parcel in) {
        this.school_id = in.readString();

        this.school_name = in.readString();
        this.school_address = in.readString();
        this.school_phonenumber = in.readString();

        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public static final Parcelable.Creator<JSchool> CREATOR = new Parcelable.Creator<JSchool>() {
        @Override
        public JSchool createFromParcel(Parcel source) {
            return new JSchool(source);
        }

        @Override
        public JSchool[] newArray(int size) {
            return new JSchool[size];
        }
    };

    private JSchool(Parcel source) {
        this.readFromParcel(source);
    }
}
