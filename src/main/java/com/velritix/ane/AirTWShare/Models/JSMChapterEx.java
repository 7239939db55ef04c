/*
 * Holds a chapter with its id, name, task status string and a selection flag, and passes it
 * between components as a Parcelable. parseJsonObject fills the first three from JSON and returns
 * null on failure after writing to the Android log. isSelected is never read from JSON; it starts
 * false and survives parceling as an int. toString returns the chapter name so that list views can
 * display the object.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMChapterEx implements Parcelable
{
    public int chapter_id;
    public String chapter_name;
    public String task_status;
    /**
     * Only UI or caller code changes this flag; it is carried through a Parcel so the selection
     * survives being passed between components.
     */
    public boolean isSelected;

    public JSMChapterEx() {
        chapter_id = 0;
        chapter_name = "";
        // The no-argument constructor starts with the status text "Not Assigned"; parsed instances
        // take their status from JSON instead.
        task_status = "Not Assigned";
        isSelected = false;
    }

    public JSMChapterEx (int chapterId, String chapterName, String taskStatus)
    {
        this.chapter_id = chapterId;
        this.chapter_name = chapterName;
        this.task_status = taskStatus;
        // A freshly parsed chapter is always unselected, whatever its task_status is.
        isSelected = false;
    }

    /**
     * Returns null if any of the three keys is missing, so a caller building a list has to check
     * the result for null.
     */
    public static JSMChapterEx parseJsonObject(JSONObject jsonObject)
    {
        JSMChapterEx data = null;
        try
        {
            int chapter_id = jsonObject.getInt("chapter_id");
            String chapter_name = jsonObject.getString("chapter_name");
            String task_status = jsonObject.getString("task_status");

            data = new JSMChapterEx(chapter_id, chapter_name, task_status);
        }
        catch (JSONException jex) {
            jex.printStackTrace();
            String msg = "Error occurred while parsing Json object (in JSMChapter.java): " + jex.getMessage();
            // The failure goes to the Android log under the tag "JSMChapterEx" and is not
            // rethrown.
            Log.e("JSMChapterEx", msg);
        }

        return data;
    }

    @Override
    public String toString() {
        return chapter_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt (chapter_id);
        dest.writeString (chapter_name);
        dest.writeString(task_status);
        // The boolean is written as 1 or 0 because Parcel has no boolean write; it must stay the
        // last value, matching readFromParcel.
        dest.writeInt(isSelected ? 1 : 0);
    }


    public void readFromParcel (Parcel source)
    {
        chapter_id = source.readInt ();
        chapter_name = source.readString ();
        task_status = source.readString();
        // Only 1 reads back as true; any other value gives false.
        isSelected = (source.readInt() == 1) ? true : false;
    }

    public static final Parcelable.Creator<JSMChapterEx> CREATOR =
            new Parcelable.Creator<JSMChapterEx>() {

                @Override
                public JSMChapterEx[] newArray(int size) {
                    return new JSMChapterEx[ size ];
                }

                @Override
                public JSMChapterEx createFromParcel(Parcel source) {
                    return new JSMChapterEx(source);
                }
            };

    /**
     * Private, so only CREATOR can build an instance from a Parcel.
     */
    private JSMChapterEx(Parcel source) {
        readFromParcel(source);
    }
}
