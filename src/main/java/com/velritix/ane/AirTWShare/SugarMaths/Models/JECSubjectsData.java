/*
 * Holds a board with its list of JECSubject entries, built either from a server JSON string or
 * from a Parcel. parseJson reads the board fields, then parses each element of the "subjects"
 * array with JECSubject.parseJsonObject and appends the results in array order. The Parcel methods
 * keep a fixed field order, sending the boolean as an int and the list with per-element type
 * information.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JECSubjectsData implements Parcelable {
    public String board;
    public int board_id;
    public boolean classesnotselected;
    public List<JECSubject> subjects;

    public JECSubjectsData() {
    }

    public JECSubjectsData(String board, int board_id, boolean classesnotselected) {
        this.board = board;
        this.board_id = board_id;
        this.classesnotselected = classesnotselected;
        // Starts empty so parseJson can append to it, whereas the no-argument constructor leaves
        // subjects null.
        this.subjects = new ArrayList<>();
    }

    public JECSubjectsData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * One bad subject aborts the whole parse. Its JSONException reaches the catch here and is
     * printed, logged and rethrown with this class named.
     */
    public static JECSubjectsData parseJson(String json) throws JSONException {
        try {
            JSONObject root = new JSONObject(json);

            JECSubjectsData data = new JECSubjectsData(
                    root.getString("board"),
                    root.getInt("board_id"),
                    root.getBoolean("classesnotselected")
            );

            JSONArray ar = root.getJSONArray("subjects");
            // An empty array gives an empty list, and a non-object element makes getJSONObject
            // throw.
            for(int i = 0; i<ar.length(); i++) {
                JSONObject subobj = ar.getJSONObject(i);

                JECSubject subject = JECSubject.parseJsonObject(subobj);
                if(subject != null) {
                    data.subjects.add(subject);
                }
            }

            return data;

        } catch (JSONException e) {
            e.printStackTrace();

            String message = "JSONException occurred while parsing Json (in JECSubjectsData.java): "+e.getMessage();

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
        dest.writeString(this.board);
        dest.writeInt(this.board_id);
        // Sends 1 for true and 0 for false, and only 1 reads back as true.
        dest.writeInt(this.classesnotselected?1:0);
        dest.writeList(this.subjects);
    }

    public void readFromParcel(Parcel in) {
        this.board = in.readString();
        this.board_id = in.readInt();
        this.classesnotselected = in.readInt()==1;
        // JECSubject's class loader lets the Parcel recreate the elements that writeList stored
        // together with their type.
        this.subjects = in.readArrayList(JECSubject.class.getClassLoader());
    }


    /**
     * Android uses this CREATOR to rebuild a JECSubjectsData from a Parcel.
     */
    public static final Parcelable.Creator<JECSubjectsData> CREATOR = new Parcelable.Creator<JECSubjectsData>() {
        @Override
        public JECSubjectsData createFromParcel(Parcel in) {
            return new JECSubjectsData(in);
        }

        @Override
        public JECSubjectsData[] newArray(int size) {
            return new JECSubjectsData[size];
        }
    };
}
