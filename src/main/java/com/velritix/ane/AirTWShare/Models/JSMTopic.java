/*
 * Models a topic with the belt and medal reached and the lists of belts and medals behind them,
 * decoded from JSON and passed as a Parcelable. parseJsonObject reads the four scalar fields
 * first. It then hands each array entry to JTaskBelt.parseJsonObject or
 * JTaskMedal.parseJsonObject. toString gives a short summary, and the parcel methods must keep one
 * field order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSMTopic implements Parcelable {
    public int topic_id;
    public String topic;
    public String belt_completed;
    public String medal_achieved;

    public List<JTaskBelt> belts;
    public List<JTaskMedal> medals;

    /**
     * Leaves belts and medals null. The four-argument constructor, by contrast, creates empty
     * lists.
     */
    public JSMTopic() {}

    public JSMTopic(int topic_id, String topic, String belt_completed, String medal_achieved) {
        this.topic_id = topic_id;
        this.topic = topic;
        this.belt_completed = belt_completed;
        this.medal_achieved = medal_achieved;

        this.belts = new ArrayList<JTaskBelt>();
        this.medals = new ArrayList<JTaskMedal>();
    }


    /**
     * Returns null if topic_id, topic, belt_completed or medal_achieved fails to read. Once the
     * topic exists, both arrays are fetched before either loop runs, so a missing medals key
     * returns the topic with no belts. A failure inside a loop keeps only the entries added so
     * far, and entries whose parser returns null are skipped.
     */
    public static JSMTopic parseJsonObject(JSONObject jobj) {
        JSMTopic t = null;

        try {
            int topic_id = jobj.getInt("topic_id");
            String topic = jobj.getString("topic");

            String belt_completed = jobj.getString("belt_completed");
            String medal_achieved = jobj.getString("medal_achieved");

            t = new JSMTopic(topic_id, topic, belt_completed, medal_achieved);

            JSONArray bar = jobj.getJSONArray("belts");
            JSONArray mar = jobj.getJSONArray("medals");

            for (int i=0; i<bar.length(); i++) {
                JSONObject belt_obj = bar.getJSONObject(i);
                JTaskBelt belt = JTaskBelt.parseJsonObject(belt_obj);

                if (belt != null) {
                    t.belts.add(belt);
                }
            }

            for (int i=0; i<mar.length(); i++) {
                JSONObject medal_obj = mar.getJSONObject(i);
                JTaskMedal medal = JTaskMedal.parseJsonObject(medal_obj);

                if (medal != null) {
                    t.medals.add(medal);
                }
            }

        } catch(JSONException e) {
            e.printStackTrace();
            Log.e("JSMTopic", "JSONException occurred while parsing Json object (in JSMTopic.java): " + e.getMessage());
        }

        return t;
    }

    @Override
    public String toString() {
        // For example, topic "Algebra" with belt "White" and medal "Gold" prints
        // Algebra(White,Gold).
        return this.topic + "(" + this.belt_completed + "," + this.medal_achieved + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.topic_id);
        dest.writeString(this.topic);

        dest.writeString(this.belt_completed);
        dest.writeString(this.medal_achieved);

        // Belts are written before medals, and readFromParcel reads them back in that order, each
        // with its element type's class loader.
        dest.writeList(this.belts);
        dest.writeList(this.medals);
    }

    public void readFromParcel(Parcel in) {
        this.topic_id = in.readInt();
        this.topic = in.readString();

        this.belt_completed = in.readString();
        this.medal_achieved = in.readString();

        this.belts = in.readArrayList(JTaskBelt.class.getClassLoader());
        this.medals = in.readArrayList(JTaskMedal.class.getClassLoader());
    }

    public static final Parcelable.Creator<JSMTopic> CREATOR = new Parcelable.Creator<JSMTopic>() {
        @Override
        public JSMTopic createFromParcel(Parcel source) {
            return new JSMTopic(source);
        }

        @Override
        public JSMTopic[] newArray(int size) {
            return new JSMTopic[size];
        }
    };

    private JSMTopic(Parcel source) {
        this.readFromParcel(source);
    }
}
