/*
 * Holds a board and the classes chosen under it, built either from a server JSON string or from an
 * Android Parcel. parseJson reads the top-level board fields, then hands each element of the
 * "classes" array to JECClass.parseJsonObject and keeps the non-null results in array order.
 * writeToParcel and readFromParcel must keep the same field order, because a Parcel is read back
 * by position.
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

public class JECCourseData implements Parcelable {

    public String board;
    public int board_id;
    public boolean classesnotselected;
    public List<JECClass> classes;

    public JECCourseData() {
    }

    public JECCourseData(String board, int board_id, boolean classesnotselected) {
        this.board = board;
        this.board_id = board_id;
        this.classesnotselected = classesnotselected;
        // Starts with an empty mutable list so parseJson can append to it; the no-argument
        // constructor leaves classes null instead.
        this.classes = new ArrayList<>();

    }

    /**
     * A missing key, a wrong value type or a malformed string ends in a JSONException whose
     * message names this class, so callers never get a partly filled object.
     */
    public static JECCourseData parseJson(String responseString) throws JSONException {

        try {
            JSONObject root = new JSONObject(responseString);

            JECCourseData data = new JECCourseData(
                    root.getString("board"),
                    root.getInt("board_id"),
                    root.getBoolean("classesnotselected")
            );

            JSONArray ar = root.getJSONArray("classes");

            // An empty array gives an empty list, while a missing "classes" key throws before any
            // class is read.
            for(int i = 0; i<ar.length(); i++) {
                JSONObject clsobj = ar.getJSONObject(i);

                JECClass cls = JECClass.parseJsonObject(clsobj);
                if(cls != null) {
                    data.classes.add(cls);
                }
            }

            return data;
        } catch (JSONException e) {
            e.printStackTrace();

            String message = "JSONException occurred while parsing Json (in JECCourseData.java): " +e.getMessage();

            Extension.log(message);
            // Rethrows after printing and passing the message to Extension.log, so the caller
            // still sees the failure.
            throw new JSONException(message);

        }


    }

    public JECCourseData(Parcel in) {
        readFromParcel(in);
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
        dest.writeString(this.board);
        dest.writeInt(this.board_id);
        // The boolean travels as an int, 1 for true and 0 for false, and readFromParcel treats
        // only 1 as true.
        dest.writeInt(this.classesnotselected?1:0);
        // writeList stores each element together with its type, and a null list is written as
        // null.
        dest.writeList(this.classes);
    }

    public void readFromParcel(Parcel in) {
        this.board = in.readString();
        this.board_id = in.readInt();
        this.classesnotselected = in.readInt()==1;
        // The JECClass class loader lets the Parcel find that type when it recreates the list
        // elements.
        this.classes = in.readArrayList(JECClass.class.getClassLoader());
    }


    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel and to
     * allocate typed arrays.
     */
    public static final Parcelable.Creator<JECCourseData> CREATOR = new Parcelable.Creator<JECCourseData>() {
        @Override
        public JECCourseData createFromParcel(Parcel source) {
            return new JECCourseData(source);
        }

        @Override
        public JECCourseData[] newArray(int size) {
            return new JECCourseData[size];
        }
    };
}
