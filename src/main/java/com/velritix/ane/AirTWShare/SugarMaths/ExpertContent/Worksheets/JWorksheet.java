/*
 * Holds one worksheet record, built from a server JSON object or rebuilt from a Parcel so it can
 * travel in intents. parseJsonObject reads every field with a required getter and rethrows any
 * failure with a logged message. writeToParcel and readFromParcel move the same ten fields in the
 * same order, and the two must stay matched.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JWorksheet implements Parcelable {
    public int worksheet_id;
    public String board;
    public String chapter;
    public String classname;
    public String date;
    public String message;
    public String subject;
    public String status;
    public String url;
    public int image_count;

    public JWorksheet() {}

    public JWorksheet(int worksheet_id, String board, String chapter, String classname, String date, String message, String subject, String status, String url, int image_count) {
        this.worksheet_id = worksheet_id;
        this.board = board;
        this.chapter = chapter;
        this.classname = classname;
        this.date = date;
        this.message = message;
        this.subject = subject;
        this.status = status;
        this.url = url;
        this.image_count = image_count;
    }

    /**
     * CREATOR uses this constructor; it fills the fields in the order writeToParcel wrote them.
     */
    protected JWorksheet(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Every key is required: a missing or mistyped one is logged and then thrown again as a new
     * JSONException whose message names this class. The server key class fills classname.
     */
    public static JWorksheet parseJsonObject(JSONObject jObj) throws JSONException {

        try{
            JWorksheet ws = new JWorksheet(
                    jObj.getInt("worksheet_id"),
                    jObj.getString("board"),
                    jObj.getString("chapter"),
                    jObj.getString("class"),
                    jObj.getString("date"),
                    jObj.getString("message"),
                    jObj.getString("subject"),
                    jObj.getString("status"),
                    jObj.getString("url"),
                    jObj.getInt("image_count"));
            return ws;
        } catch (JSONException e) {
            String msg = "JSONException occurred while parsing Json Object (in JWorksheet.java): " + e.getMessage();
            Extension.log(msg);
            throw new JSONException(msg);
        }
    }



    public static final Creator<JWorksheet> CREATOR = new Creator<JWorksheet>() {
        @Override
        public JWorksheet createFromParcel(Parcel in) {
            return new JWorksheet(in);
        }

        @Override
        public JWorksheet[] newArray(int size) {
            return new JWorksheet[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel exactly, so a new field has to go at the
        // same position in both methods.
        dest.writeInt(worksheet_id);
        dest.writeString(board);
        dest.writeString(chapter);
        dest.writeString(classname);
        dest.writeString(date);
        dest.writeString(message);
        dest.writeString(subject);
        dest.writeString(status);
        dest.writeString(url);
        dest.writeInt(image_count);
    }

    public void readFromParcel(Parcel source) {
        worksheet_id = source.readInt();
        board = source.readString();
        chapter = source.readString();
        classname = source.readString();
        date = source.readString();
        message = source.readString();
        subject = source.readString();
        status = source.readString();
        url = source.readString();
        image_count = source.readInt();
    }
}
