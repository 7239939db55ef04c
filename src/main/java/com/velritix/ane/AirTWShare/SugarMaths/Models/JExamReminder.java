/*
 * Holds a reminder's id and text, parsed from a JSON object and passed through a Parcel.
 * parseJsonObject needs both keys, toString exposes only the text, and the Parcel methods write
 * and read the id before the text.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JExamReminder implements Parcelable {
    public int reminder_id;
    public String reminder_string;

    public JExamReminder() {
    }

    public JExamReminder(int reminder_id, String reminder_string) {
        this.reminder_id = reminder_id;
        this.reminder_string = reminder_string;
    }

    /**
     * Throws when a key is missing or reminder_id is not numeric. The error is printed, passed to
     * Extension.log and rethrown with this class named.
     */
    public static JExamReminder parseJsonObject(JSONObject object) throws JSONException {
        try {
            JExamReminder reminder = new JExamReminder(
                    object.getInt("reminder_id"),
                    object.getString("reminder_string")
            );

            return reminder;
        } catch (JSONException e) {
            e.printStackTrace();
            String message = "JSONException occurred while parsing Json Object (in JExamReminder.java): "+e.getMessage();

            Extension.log(message);
            throw new JSONException(message);
        }

    }

    /**
     * Returns only the reminder text without the id, and gives null on an instance built with the
     * no-argument constructor.
     */
    @Override
    public String toString() {
        return this.reminder_string;
    }

    protected JExamReminder(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the int id before the String, the same order that writeToParcel uses; reversing either
     * side would corrupt both fields.
     */
    public void readFromParcel(Parcel in) {
        this.reminder_id = in.readInt();
        this.reminder_string = in.readString();
    }


    /**
     * 0 means the written contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.reminder_id);
        dest.writeString(this.reminder_string);
    }

    /**
     * Android uses this CREATOR to rebuild a JExamReminder from a Parcel.
     */
    public static final Parcelable.Creator<JExamReminder> CREATOR = new Parcelable.Creator<JExamReminder>() {
        @Override
        public JExamReminder createFromParcel(Parcel in) {
            return new JExamReminder(in);
        }

        @Override
        public JExamReminder[] newArray(int size) {
            return new JExamReminder[size];
        }
    };
}
