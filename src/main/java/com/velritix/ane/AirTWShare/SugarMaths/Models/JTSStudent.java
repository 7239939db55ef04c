/*
 * Represents one student with id, name, school, a list of subjects and a reminder flag, built from
 * a JSON object whose "subjects" array is parsed through JTSSubject.parseJsonObject. JTSClass
 * calls this for each entry of its own array. Parcelling writes the scalar fields, then the
 * subject list, then the flag as an int, and readFromParcel reads them back in that same order.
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

public class JTSStudent implements Parcelable {
    public int stud_id;
    public String stud_name;
    public String stud_school;
    public List<JTSSubject> subjects;
    /**
     * Never read from JSON: parseJsonObject always leaves it false, and only parcelling or direct
     * assignment changes it.
     */
    public boolean reminder_sent;

    /**
     * Leaves subjects null and reminder_sent false.
     */
    public JTSStudent() {
    }

    public JTSStudent(int id, String name, String school) {
        this.stud_id = id;
        this.stud_name = name;
        this.stud_school = school;
        this.subjects = new ArrayList<>();
        this.reminder_sent = false;
    }

    public static JTSStudent parseJsonObject(JSONObject resObj) throws JSONException {
        try {
            // The subjects array is fetched before the constructor runs, so a student without
            // "subjects" fails before its id, name or school are checked.
            JSONArray ar = resObj.getJSONArray("subjects");

            JTSStudent stud = new JTSStudent(resObj.getInt("stud_id"), resObj.getString("stud_name"), resObj.getString("stud_school"));
            for( int i = 0; i < ar.length(); ++i ) {
                JSONObject aobj = ar.getJSONObject(i);
                // A subject that fails to parse aborts this student and, through JTSClass, the
                // whole class.
                JTSSubject sub = JTSSubject.parseJsonObject(aobj);
                if(sub != null) {
                    stud.subjects.add(sub);
                }
            }
            return stud;
        } catch (JSONException ex) {
            ex.printStackTrace();
            String msg = "JSONException occurred while parsing Json Object (in JTSStudent.java): " + ex.getMessage();
            Extension.log(msg);
            throw new JSONException(msg);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.stud_id);
        dest.writeString(this.stud_name);
        dest.writeString(this.stud_school);
        dest.writeList(this.subjects);
        // Encoded as 1 or 0; readFromParcel treats only 1 as true.
        dest.writeInt(this.reminder_sent ? 1 : 0);
    }

    public void readFromParcel(Parcel in) {
        this.stud_id = in.readInt();
        this.stud_name = in.readString();
        this.stud_school = in.readString();
        // The JTSSubject class loader lets the parcel find JTSSubject.CREATOR for each list
        // element.
        this.subjects = in.readArrayList(JTSSubject.class.getClassLoader());
        this.reminder_sent = (in.readInt() == 1);
    }

    public static final Parcelable.Creator<JTSStudent> CREATOR = new Parcelable.Creator<JTSStudent>() {
        @Override
        public JTSStudent createFromParcel(Parcel source) {
            return new JTSStudent(source);
        }

        @Override
        public JTSStudent[] newArray(int size) {
            return new JTSStudent[size];
        }
    };

    protected JTSStudent(Parcel in) {
        readFromParcel(in);
    }
}
