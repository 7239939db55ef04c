package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;
import com.velritix.ane.AirTWShare.Models.JExamSubject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class of the expert's course with its subjects. selectedCount is not in the JSON; it counts
 * the subjects marked isSelected while the selection screen is open.
 */
public class JECClass implements Parcelable {

    public int class_id;
    public String class_name;
    public List<JExamSubject> subjects;
    public int selectedCount;

    public JECClass() {
    }

    public JECClass(int class_id, String class_name) {
        this.class_id = class_id;
        this.class_name = class_name;
        this.subjects = new ArrayList<>();
        this.selectedCount = 0;
    }

    protected JECClass(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Keys "class_id", "class" and "subjects" are required; each subject is read by
     * JExamSubject, whose optional "subject_selected" gives isSelected.
     */
    public static JECClass parseJsonObject(JSONObject jsonObject) throws JSONException {
        try {
            JECClass cls = new JECClass(
                    jsonObject.getInt("class_id"),
                    jsonObject.getString("class")
            );

            JSONArray ar = jsonObject.getJSONArray("subjects");
            for (int i = 0; i < ar.length(); i++) {
                JExamSubject subject = JExamSubject.parseJsonObject(ar.getJSONObject(i));
                if (subject != null) {
                    cls.subjects.add(subject);
                }
            }

            return cls;
        } catch (JSONException e) {
            e.printStackTrace();
            String message = "JSONException occurred in JSONObject (in JECClass.java): " + e.getMessage();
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
        dest.writeInt(this.class_id);
        dest.writeString(this.class_name);
        dest.writeList(this.subjects);
        dest.writeInt(this.selectedCount);
    }

    public void readFromParcel(Parcel in) {
        this.class_id = in.readInt();
        this.class_name = in.readString();
        this.subjects = in.readArrayList(JExamSubject.class.getClassLoader());
        this.selectedCount = in.readInt();
    }

    public static final Parcelable.Creator<JECClass> CREATOR = new Parcelable.Creator<JECClass>() {
        @Override
        public JECClass createFromParcel(Parcel source) {
            return new JECClass(source);
        }

        @Override
        public JECClass[] newArray(int size) {
            return new JECClass[size];
        }
    };
}
