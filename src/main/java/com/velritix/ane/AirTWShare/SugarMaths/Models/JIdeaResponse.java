/*
 * Holds one answer to a question, parsed from a JSON object and carried between components as a
 * Parcelable. JIdeaDataItem calls parseJsonObject for each element of its "answers" array, and
 * readFromParcel and writeToParcel handle the five fields in the same order, with answer_id last.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JIdeaResponse implements Parcelable {
    public String answer;
    public String answer_date;
    public String answer_by;
    public String answer_schoolname;
    public int answer_id;

    public JIdeaResponse() {

    }

    public JIdeaResponse(String answer, String answer_date, String answer_by, String answer_schoolname, int answer_id) {
        this.answer = answer;
        this.answer_date = answer_date;
        this.answer_by = answer_by;
        this.answer_schoolname = answer_schoolname;
        this.answer_id = answer_id;
    }

    protected JIdeaResponse(Parcel source) {
        readFromParcel(source);
    }

    public static JIdeaResponse parseJsonObject(JSONObject obj) throws JSONException {
        try {
            // The key "answer_expert" fills answer_by. All five keys are required, so any missing
            // key ends in the JSONException below and aborts the JIdeaDataItem parse that called
            // this.
            JIdeaResponse response = new JIdeaResponse(
                    obj.getString("answer"),
                    obj.getString("answer_date"),
                    obj.getString("answer_expert"),
                    obj.getString("answer_schoolname"),
                    obj.getInt("answer_id")
            );
            return response;
        } catch (JSONException e) {
            e.printStackTrace();
            // Rewrapping adds this class's name to the message; the original exception is printed
            // but not attached as a cause.
            String err_msg = "JSONException occurred while parsing Json Object (in JIdeaResponse.java): " + e.getMessage();
            throw new JSONException(err_msg);
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes, since Parcel values are read back by
     * position and carry no field names.
     */
    public void readFromParcel(Parcel in) {
        answer = in.readString();
        answer_date = in.readString();
        answer_by = in.readString();
        answer_schoolname = in.readString();
        answer_id = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(answer);
        dest.writeString(answer_date);
        dest.writeString(answer_by);
        dest.writeString(answer_schoolname);
        dest.writeInt(answer_id);
    }

    public static final Creator<JIdeaResponse> CREATOR = new Creator<JIdeaResponse>() {
        @Override
        public JIdeaResponse createFromParcel(Parcel source) {
            return new JIdeaResponse(source);
        }

        @Override
        public JIdeaResponse[] newArray(int size) {
            return new JIdeaResponse[size];
        }
    };
}
