/*
 * Describes an invited classmate with an id, contact name and phone number, parsed from JSON and
 * passed around as a Parcelable. The parameterised constructor swaps an empty phone for a
 * placeholder text. Because writeToParcel stores the already-swapped value, a parcelled copy keeps
 * the placeholder.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JInvitedClassmate implements Parcelable {
    public int classmate_id;
    public String contactname;
    public String phone;

    public JInvitedClassmate() {

    }

    public JInvitedClassmate(int classmate_id, String contactname, String phone) {
        this.classmate_id = classmate_id;
        this.contactname = contactname;
        // An empty string becomes "<No number>". A null phone would throw here, but
        // parseJsonObject cannot pass one, because getString throws rather than returning null.
        this.phone = phone.isEmpty() ? "<No number>" : phone;
    }

    public static JInvitedClassmate parseJsonObject(JSONObject ob) throws JSONException {
        try {
            // All three keys are required, and "classmate_id" must convert to an int.
            JInvitedClassmate c = new JInvitedClassmate(
                    ob.getInt("classmate_id"),
                    ob.getString("contactname"),
                    ob.getString("phone")
            );
            return c;
        } catch (JSONException e) {
            e.printStackTrace();
            String err_msg = "JSONException occurred while parsing Json Object (in JInvitedClassmate.java): " + e.getMessage();
            throw new JSONException(err_msg);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(classmate_id);
        dest.writeString(contactname);
        dest.writeString(phone);
    }

    public void readFromParcel(Parcel in) {
        // Order matches writeToParcel: id, then name, then phone.
        classmate_id = in.readInt();
        contactname = in.readString();
        phone = in.readString();
    }

    public static final Creator<JInvitedClassmate> CREATOR = new Creator<JInvitedClassmate>() {
        @Override
        public JInvitedClassmate createFromParcel(Parcel source) {
            return new JInvitedClassmate(source);
        }

        @Override
        public JInvitedClassmate[] newArray(int size) {
            return new JInvitedClassmate[size];
        }
    };

    protected JInvitedClassmate(Parcel source) {
        readFromParcel(source);
    }
}
