/*
 * Holds a student account's id, name and class, parsed from a JSON object and sent between
 * components as a Parcelable. The JSON keys differ from the field names: name comes from
 * "cert_name" and cls from "stud_class". Parcel writing and reading both use the order id, name,
 * class.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JStudAccount implements Parcelable {
    public int stud_id;
    public String name;
    public String cls;

    /**
     * Leaves stud_id at 0 and name and cls null.
     */
    public JStudAccount() {
    }

    public JStudAccount(int stud_id, String name, String cls) {
        this.stud_id = stud_id;
        this.name = name;
        this.cls = cls;
    }

    /**
     * Used by CREATOR; delegates to readFromParcel so the read order is kept in one method.
     */
    protected JStudAccount(Parcel in) {
        readFromParcel(in);
    }

    public static JStudAccount parseJsonObject(JSONObject obj) throws JSONException {
        try {
            // All three keys are required, and a non-integer stud_id fails as well.
            JStudAccount account = new JStudAccount(obj.getInt("stud_id"), obj.getString("cert_name"),
                    obj.getString("stud_class"));
            return account;
        } catch (JSONException ex) {
            // No stack trace is printed here; the message is logged and a new JSONException
            // carrying the prefixed text replaces the original.
            String msg = "JSONException occurred while parsing object (in JStudAccount.java): " + ex.getMessage();
            Extension.log(msg);
            throw new JSONException(msg);
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order id, name, cls must match the reads in readFromParcel.
        dest.writeInt(this.stud_id);
        dest.writeString(this.name);
        dest.writeString(this.cls);
    }

    public void readFromParcel(Parcel in) {
        this.stud_id = in.readInt();
        this.name = in.readString();
        this.cls = in.readString();
    }

    public static final Parcelable.Creator<JStudAccount> CREATOR = new Parcelable.Creator<JStudAccount>() {
        @Override
        public JStudAccount createFromParcel(Parcel source) {
            return new JStudAccount(source);
        }

        @Override
        public JStudAccount[] newArray(int size) {
            return new JStudAccount[size];
        }
    };
}
