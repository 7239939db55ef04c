/*
 * Holds the subject list and error flag from a server response and passes them between Android
 * components as a Parcelable. parseJson reads the error flag and turns each "subjects" entry into
 * a JExamSubject. It logs and rethrows any JSON error. getSubjectsArray then flattens the list to
 * plain subject names.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
{
    "error": false,
    "subjects": [
        {
            "subject": "Computer Science"
        },
        {
            "subject": "Maths"
        },
        {
            "subject": "Physics"
        }
    ]
}
 */
public class JSubjectList implements Parcelable {
    public boolean error;
    public ArrayList<JExamSubject> subjects;

    public JSubjectList() {
        this.error = false;
        this.subjects = new ArrayList<JExamSubject>();
    }

    /**
     * Copies the given elements into a new list, so later additions to or removals from the
     * caller's collection do not change this object.
     */
    public JSubjectList(boolean error, Collection<? extends JExamSubject> subjects) {
        this.error = error;
        this.subjects = new ArrayList<JExamSubject>();

        this.subjects.addAll(subjects);
    }


    /**
     * Throws on a missing key or a bad entry rather than returning a partial list. Entries for
     * which JExamSubject.parseJsonObject returns null are skipped.
     */
    public static JSubjectList parseJson(String jsonstr) throws JSONException {
        try {
            JSONObject jobj = new JSONObject(jsonstr);

            JSubjectList list = new JSubjectList();
            list.error = jobj.getBoolean("error");

            JSONArray ar = jobj.getJSONArray("subjects");
            for (int i=0; i<ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);

                JExamSubject subject = JExamSubject.parseJsonObject(obj);
                if (subject != null) {
                    list.subjects.add(subject);
                }
            }

            return list;
        } catch (JSONException e) {
            String msg = "JSONException occurred while parsing response from server (in JSubjectList.java): " + e.getMessage();
            Extension.log(msg);

            throw e;
        }
    }

    /**
     * Keeps list order. For example, the subjects Maths and Physics give {"Maths", "Physics"}, and
     * an empty list gives an empty array.
     */
    public String[] getSubjectsArray() {
        String[] subar = new String[this.subjects.size()];
        for (int i=0; i<this.subjects.size(); i++) {
            subar[i] = this.subjects.get(i).subject;
        }

        return subar;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.error ? 1 : 0);
        // The error flag goes first as 1 or 0, then the list. readFromParcel reads them back in
        // that order.
        dest.writeList(this.subjects);
    }

    public void readFromParcel(Parcel in) {
        this.error = in.readInt() == 1;
        this.subjects = in.readArrayList(JExamSubject.class.getClassLoader());
    }

    public static final Parcelable.Creator<JSubjectList> CREATOR = new Parcelable.Creator<JSubjectList>() {
        @Override
        public JSubjectList createFromParcel(Parcel source) {
            return new JSubjectList(source);
        }

        @Override
        public JSubjectList[] newArray(int size) {
            return new JSubjectList[size];
        }
    };

    protected JSubjectList(Parcel source) {
        this.readFromParcel(source);
    }
}
