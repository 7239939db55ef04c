/*
 * Holds a single notification with its id, date and text. parseJsonObject reads it from a JSON
 * object, logging and rethrowing on failure, and the Parcel methods copy the three fields in the
 * order id, date, text.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JNotification implements Parcelable {
    public int notification_id;
    public String date;
    public String notification;

    public JNotification() {

    }

    public JNotification(int notification_id, String date, String notification) {
        this.notification_id = notification_id;
        this.date = date;
        this.notification = notification;
    }

    protected JNotification(Parcel source) {
        readFromParcel(source);
    }

    public static JNotification parseJsonObject(JSONObject ob) throws JSONException {
        try {
            // The id comes from the JSON key "notif_id", not "notification_id"; all three keys are
            // required, and a missing one throws JSONException.
            JNotification notification = new JNotification(
                    ob.getInt("notif_id"),
                    ob.getString("date"),
                    ob.getString("notification")
            );
            return notification;
        } catch (JSONException e) {
            e.printStackTrace();
            String err_msg = "JSONException occurred while parsing Json Object (in JNotification.java): " + e.getMessage();
            // The prefixed message is passed to Extension.log and is also carried by the rethrown
            // JSONException, after the stack trace has been printed.
            Extension.log(err_msg);
            throw new JSONException(err_msg);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notification_id);
        dest.writeString(date);
        dest.writeString(notification);
    }

    /**
     * Order must match writeToParcel, since a Parcel is read back by position: int id first, then
     * the two strings.
     */
    public void readFromParcel(Parcel in) {
        notification_id = in.readInt();
        date = in.readString();
        notification = in.readString();
    }

    public static final Creator<JNotification> CREATOR = new Creator<JNotification>() {
        @Override
        public JNotification createFromParcel(Parcel source) {
            return new JNotification(source);
        }

        @Override
        public JNotification[] newArray(int size) {
            return new JNotification[size];
        }
    };
}
