/*
 * Represents a class with its id, name and students, built from a JSON object whose "students"
 * array is parsed element by element through JTSStudent.parseJsonObject. Each student carries its
 * own subjects, so one call here parses a three-level tree. The students list is parcelled with
 * writeList and read back using JTSStudent's class loader, which relies on JTSStudent being
 * Parcelable.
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

public class JTSClass implements Parcelable {
    public int class_id;
    public String class_name;

    public List<JTSStudent> students;

    /**
     * students stays null here; only the two-argument constructor and readFromParcel create a
     * list.
     */
    public JTSClass() {
    }

    public JTSClass(int id, String name) {
        this.class_id = id;
        this.class_name = name;
        this.students = new ArrayList<>();
    }

    public static JTSClass parseJsonObject(JSONObject resObj) throws JSONException {
        try {
            // class_id, class_name and the students array are all required; an empty array yields
            // a class with an empty list.
            JTSClass jClass = new JTSClass(resObj.getInt("class_id"), resObj.getString("class_name"));
            //Load Students
            JSONArray ar = resObj.getJSONArray("students");
            for( int i = 0; i < ar.length(); ++i ) {
                JSONObject aobj = ar.getJSONObject(i);
                // If any one student fails, the whole class fails and no partial list is returned.
                JTSStudent stud = JTSStudent.parseJsonObject(aobj);
                if(stud != null) {
                    jClass.students.add(stud);
                }
            }
            return jClass;
        } catch (JSONException jex) {
            jex.printStackTrace();
            // Each level prefixes the message it caught: a subject missing "pending" surfaces as
            // this prefix, then the JTSStudent prefix, then the JTSSubject prefix, then the
            // org.json text.
            String msg = "JSONException occurred while parsin Json Object (in JTSClass.java): " + jex.getMessage();
            Extension.log(msg);
            throw new JSONException(msg);
        }
    }

    @Override
    public String toString() {
        // For example, a class_name of "5A" gives "Class 5A".
        return "Class " + this.class_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.class_id);
        dest.writeString(this.class_name);
        // writeList records each student's class name and then calls its own writeToParcel, so the
        // list comes after id and name here and in readFromParcel.
        dest.writeList(this.students);
    }

    public void readFromParcel(Parcel in) {
        this.class_id = in.readInt();
        this.class_name = in.readString();
        // The JTSStudent class loader lets the parcel locate JTSStudent.CREATOR for each element;
        // a fresh ArrayList replaces whatever list was there.
        this.students = in.readArrayList(JTSStudent.class.getClassLoader());
    }

    public static final Parcelable.Creator<JTSClass> CREATOR = new Parcelable.Creator<JTSClass>() {
        @Override
        public JTSClass createFromParcel(Parcel source) {
            return new JTSClass(source);
        }

        @Override
        public JTSClass[] newArray(int size) {
            return new JTSClass[size];
        }
    };

    protected JTSClass(Parcel in) {
        readFromParcel(in);
    }
}
