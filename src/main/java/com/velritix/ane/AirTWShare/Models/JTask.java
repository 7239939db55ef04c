/*
 * Models one student's task summary (id, name, class, date and the topics worked on) as an item in
 * a sectioned list that can be passed as a Parcelable. parseJsonObject reads the student fields
 * and hands each "topics" entry to JTaskTopic.parseJsonObject. calculateSortString uses the class
 * as the sort key, which groups tasks by class.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velritix.ane.AirTWShare.SugarMaths.SectionListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
{
            "stud_id": 2,
            "name": "...",
            "class": "8",
            "date": "2018-05-10 08:01:47",
            "topics": [
                ...
                {
                    "topic": "Reflection of Light (ROLA)",
                    "belt_completed": "White",
                    "medal_achieved": "Diamond",
                    "belts": [
                        ...
                        {
                            "topic": "Reflection of Light (ROLA)",
                            "belt": "Black",
                            "counts": 2
                        },
                        ...
                    ],
                    "medals": [
                        ...
                        {
                            "topic": "Reflection of Light (ROLA)",
                            "medal": "Diamond",
                            "counts": 5
                        }
                    ]
                },
                ...
            ]
        },
 */

public class JTask extends SectionListItem implements Parcelable {
    public int stud_id;
    public String name;
    /**
     * Holds the value of the JSON key "class", which cannot be used as a Java field name.
     */
    public String clas;
    public String date;
    public String stud_id_alphanumeric;

    public List<JTaskTopic> topics;

    /**
     * Leaves date and stud_id_alphanumeric null, while name and clas start as empty strings.
     */
    public JTask() {
        this.stud_id = 0;
        this.name = "";
        this.clas = "";

        this.topics = new ArrayList<JTaskTopic>();
    }

    public JTask(int stud_id, String name, String clas, String date, String stud_id_alphanumeric) {
        this.stud_id = stud_id;
        this.name = name;
        this.clas = clas;
        this.date = date;
        this.stud_id_alphanumeric = stud_id_alphanumeric;

        this.topics = new ArrayList<>();
    }


    /**
     * Returns null if any of the five student keys fails to read. A failure on the topics array
     * returns the task with only the topics added before it. Entries whose parser returns null are
     * skipped.
     */
    public static final JTask parseJsonObject(JSONObject jobj) {
        JTask t = null;

        try {
            t = new JTask(
                    jobj.getInt("stud_id"),
                    jobj.getString("name"),
                    jobj.getString("class"),
                    jobj.getString("date"),
                    jobj.getString("stud_id_alphanumeric"));

            JSONArray ar = jobj.getJSONArray("topics");
            for (int i=0; i<ar.length(); i++) {
                JSONObject topicobj = ar.getJSONObject(i);
                JTaskTopic topic = JTaskTopic.parseJsonObject(topicobj);

                if (topic != null) {
                    t.topics.add(topic);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JTAsk", "JSONException occurredn while parsing Json Object (in JTask.java): "+ e.getMessage());
        }

        return t;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order that readFromParcel reads them, with topics last through
        // writeList.
        dest.writeInt(this.stud_id);
        dest.writeString(this.name);
        dest.writeString(this.clas);
        dest.writeList(this.topics);
    }

    public void readFromParcel(Parcel in) {
        this.stud_id = in.readInt();
        this.name = in.readString();
        this.clas = in.readString();
        this.topics = in.readArrayList(JTaskTopic.class.getClassLoader());
    }

    public static final Parcelable.Creator<JTask> CREATOR = new Parcelable.Creator<JTask>() {
        @Override
        public JTask createFromParcel(Parcel source) {
            return new JTask(source);
        }

        @Override
        public JTask[] newArray(int size) {
            return new JTask[size];
        }
    };

    private JTask(Parcel source) {
        this.readFromParcel(source);
    }


    /**
     * Returns the ID that is needed for uniquely identifying the particular List Item
     */
    @Override
    public int getUniqueId() {
        // stud_id is also the list item's id, so one student gives one item. A task made with the
        // no-argument constructor reports 0.
        return this.stud_id;
    }

    /**
     * Calculate and set the Sorting string to be used for inserting this item in the List
     */
    @Override
    public void calculateSortString() {
        // For example, clas "8" gives the sort string "8", so all tasks of class 8 sort together.
        // Unlike JSMStudent, no prefix is added.
        this.setSortString(this.clas);
    }
}
