/*
 * Represents a topic with its id and the keywords under it, parsed from a JSON object and passed
 * through a Parcel. parseJsonObject reads "topic" and "topic_id", then converts each element of
 * the "keywords" array with JECKeyword.parseJsonObject. A topic therefore parses only if every
 * keyword carries all of JECKeyword's required keys.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JECTopic implements Parcelable {

    public String topic;
    public int topic_id;
    public List<JECKeyword> keywords;

    public JECTopic() {
    }

    public JECTopic(String topic, int topic_id) {
        this.topic = topic;
        this.topic_id = topic_id;
        this.keywords = new ArrayList<>();
    }

    protected JECTopic(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Any failure, including one from a single keyword, prints the stack trace and rethrows the
     * same exception unchanged. Unlike the other parsers here, it adds no class name and does not
     * log.
     */
    public static JECTopic parseJsonObject(JSONObject jsonObject) throws JSONException {
        try {
            JECTopic topic = new JECTopic(
                    jsonObject.getString("topic"),
                    jsonObject.getInt("topic_id")
            );

            JSONArray ar = jsonObject.getJSONArray("keywords");
            // Keywords keep the array order, and an empty array yields an empty list.
            for(int i =0; i<ar.length(); i++) {
                JSONObject kobj = ar.getJSONObject(i);

                JECKeyword keyword = JECKeyword.parseJsonObject(kobj);

                if(keyword != null) {
                    topic.keywords.add(keyword);
                }
            }

            return topic;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }


    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.topic);
        dest.writeInt(this.topic_id);
        // writeList stores each JECKeyword with its type, and a null list is written as null.
        dest.writeList(this.keywords);
    }

    protected void readFromParcel(Parcel in) {
        this.topic = in.readString();
        this.topic_id = in.readInt();
        // JECKeyword's class loader lets the Parcel recreate each element, reading in the same
        // order that writeToParcel wrote.
        this.keywords = in.readArrayList(JECKeyword.class.getClassLoader());
    }

    /**
     * Android uses this CREATOR to rebuild a JECTopic from a Parcel.
     */
    public static final Parcelable.Creator<JECTopic> CREATOR = new Parcelable.Creator<JECTopic>() {
        @Override
        public JECTopic createFromParcel(Parcel in) {
            return new JECTopic(in);
        }

        @Override
        public JECTopic[] newArray(int size) {
            return new JECTopic[size];
        }
    };
}
