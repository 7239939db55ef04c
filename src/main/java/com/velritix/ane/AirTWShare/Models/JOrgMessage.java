package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message posted in an organisation (official or member message). Parcelled to the replies
 * screen, which loads the replies of message_id.
 */
public class JOrgMessage implements Parcelable {

    public int message_id;
    public String posted_by;
    public String message;
    public String date;

    public JOrgMessage(int message_id, String posted_by, String message, String date) {
        this.message_id = message_id;
        this.posted_by = posted_by;
        this.message = message;
        this.date = date;
    }

    /**
     * message_id and message are required; posted_by and date default to "".
     */
    public static JOrgMessage parseObject(JSONObject obj) throws JSONException {
        int message_id = obj.getInt("message_id");
        String message = obj.getString("message");
        String posted_by = obj.optString("posted_by");
        String date = obj.optString("date");
        return new JOrgMessage(message_id, posted_by, message, date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(message_id);
        dest.writeString(posted_by);
        dest.writeString(message);
        dest.writeString(date);
    }

    public void readFromParcel(Parcel in) {
        message_id = in.readInt();
        posted_by = in.readString();
        message = in.readString();
        date = in.readString();
    }

    private JOrgMessage(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<JOrgMessage> CREATOR = new Parcelable.Creator<JOrgMessage>() {
        @Override
        public JOrgMessage createFromParcel(Parcel source) {
            return new JOrgMessage(source);
        }

        @Override
        public JOrgMessage[] newArray(int size) {
            return new JOrgMessage[size];
        }
    };
}
