/*
 * Represents one referral entry (name, phone, id, date and whether the app is installed), parsed
 * from a JSON object and sent between Android components as a Parcel. parseJsonObject requires all
 * five keys, and the Parcel methods write and read the fields in the same order.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JECReferralItem implements Parcelable {

    public String referral_name;
    public String referral_phone;
    public int referral_id;
    public String date;
    public boolean appinstalled;


    public JECReferralItem() {
    }

    public JECReferralItem( String referral_name, String referral_phone, int referral_id, String date, boolean appinstalled) {
        this.referral_name = referral_name;
        this.referral_phone = referral_phone;
        this.referral_id = referral_id;
        this.date = date;
        this.appinstalled = appinstalled;

    }

    /**
     * Lets CREATOR build an instance directly from a Parcel.
     */
    protected JECReferralItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns a filled object or throws. When a key is missing or a value cannot be converted, the
     * error is printed, passed to Extension.log and rethrown with this class named in the message.
     */
    public static JECReferralItem parseJsonObject(JSONObject object) throws JSONException {
        try {
            // date is kept as the raw JSON string, and no date parsing happens here.
            JECReferralItem item = new JECReferralItem(
                    object.getString("referral_name"),
                    object.getString("referral_phone"),
                    object.getInt("referral_id"),
                    object.getString("date"),
                    object.getBoolean("appinstalled")
            );
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            String message = "JSONException occurred while parsing Json Object (in JECReferralItem.java): "+e.getMessage();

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
        dest.writeString(this.referral_name);
        dest.writeString(this.referral_phone);
        dest.writeInt(this.referral_id);
        dest.writeString(this.date);
        // appinstalled is sent as 1 or 0, and readFromParcel restores true only for 1.
        dest.writeInt(this.appinstalled?1:0);
    }

    /**
     * Reads must match writeToParcel: two Strings, an int, a String, then the boolean as an int.
     */
    protected void readFromParcel(Parcel in) {
        this.referral_name = in.readString();
        this.referral_phone = in.readString();
        this.referral_id = in.readInt();
        this.date = in.readString();
        this.appinstalled = in.readInt()==1;
    }

    /**
     * Android uses this CREATOR to rebuild a JECReferralItem from a Parcel.
     */
    public static final Parcelable.Creator<JECReferralItem> CREATOR = new Parcelable.Creator<JECReferralItem>() {
        @Override
        public JECReferralItem createFromParcel(Parcel source) {
            return new JECReferralItem(source);
        }

        @Override
        public JECReferralItem[] newArray(int size) {
            return new JECReferralItem[size];
        }
    };
}
