/*
 * Holds one exam subject with its book and a selection flag, built from a JSON object or restored
 * from an Android Parcel. parseJsonObject feeds the six-argument constructor, which puts a
 * placeholder in place of an empty book name. The Parcel path goes through readFromParcel and
 * skips that placeholder. writeToParcel and readFromParcel must handle the fields in the same
 * order, since a Parcel carries no field names.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JExamSubject implements Parcelable {
    public int subject_id,chapters_count,book_id;
    public String subject,book_name;
    public boolean isSelected;

    /**
     * The defaults mark an unset subject: id -1 rather than 0, empty texts, not selected.
     */
    public JExamSubject() {
        this.subject_id = -1;
        this.subject = "";
        this.chapters_count = 0;
        this.book_id = 0;
        this.book_name = "";
        this.isSelected = false;
    }

    public JExamSubject(int subject_id, String subject, int chapters_count, int book_id, String book_name, boolean is_selected) {
        this.subject_id = subject_id;
        this.subject = subject;
        this.chapters_count = chapters_count;
        this.book_id = book_id;
        this.book_name = book_name;
        // An empty name, such as "" from the JSON, becomes "Book Not Assigned". Any non-empty
        // name, even a single space, is kept as given.
        if(this.book_name.length() < 1)
            this.book_name = "Book Not Assigned";
        this.isSelected = is_selected;
    }

    /**
     * The five required keys must all be present and readable, or the JSONException is logged and
     * rethrown, so this method never returns null. "subject_selected" is optional and defaults to
     * false.
     */
    public static JExamSubject parseJsonObject(JSONObject obj) throws JSONException{
        JExamSubject subject = null;
        try {
            subject = new JExamSubject(obj.getInt("subject_id"),
                    obj.getString("subject"),
                    obj.getInt("chapters_count"),
                    obj.getInt("book_id"),
                    obj.getString("book_name"),
                    obj.optBoolean("subject_selected", false));
        } catch(JSONException jex) {
            jex.printStackTrace();
            Extension.log("JSONException occurred while parsing Json object (in JExamSubject.java): " + jex.getMessage());
            throw jex;
        }
        return subject;
    }

    @Override
    public String toString() {
        // Converting the object to a string gives the subject name alone.
        return subject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(subject_id);
        dest.writeString(subject);
        dest.writeInt(chapters_count);
        dest.writeInt(book_id);
        dest.writeString(book_name);
        // Booleans travel as ints: 1 for selected, 0 otherwise.
        dest.writeInt(isSelected ? 1 : 0);
    }

    public void readFromParcel(Parcel in) {
        this.subject_id = in.readInt();
        this.subject = in.readString();
        this.chapters_count = in.readInt();
        this.book_id = in.readInt();
        this.book_name = in.readString();
        // Only exactly 1 reads back as true; any other int gives false.
        this.isSelected = in.readInt() == 1;
    }

    protected JExamSubject(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<JExamSubject> CREATOR = new Parcelable.Creator<JExamSubject>() {
        @Override
        public JExamSubject createFromParcel(Parcel in) {
            return new JExamSubject(in);
        }

        @Override
        public JExamSubject[] newArray(int size) {
            return new JExamSubject[size];
        }
    };
}
