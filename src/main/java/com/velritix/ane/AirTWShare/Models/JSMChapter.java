/*
 * Holds a chapter id and name parsed from one JSON object, and passes them between components as a
 * Parcelable. parseJsonObject logs a failure and throws a new JSONException with that logged
 * message. toString returns the chapter name, so any view that renders the object through
 * toString, such as an ArrayAdapter, shows the name.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JSMChapter implements Parcelable
{
    public int chapter_id;
    public String chapter_name;

    /**
     * Defaults to id 0 and an empty name, so toString never returns null for an instance made this
     * way.
     */
    public JSMChapter() {
        chapter_id = 0;
        chapter_name = "";
    }

    public JSMChapter (int chapterId, String chapterName)
    {
        chapter_id = chapterId;
        chapter_name = chapterName;
    }

    public static JSMChapter parseJsonObject(JSONObject jsonObject) throws JSONException
    {
        JSMChapter data = null;
        try
        {
            // Both keys are required; chapter_id must be an int or a string that converts to one.
            data = new JSMChapter(jsonObject.getInt("chapter_id"), jsonObject.getString("chapter_name"));
        }
        catch (JSONException jex) {
            jex.printStackTrace();
            String msg = "Error occurred while parsing Json object (in JSMChapter.java): " + jex.getMessage();
            Extension.log(msg);
            // The new exception carries the logged message text, so callers see the file context
            // and the original message together.
            throw new JSONException(msg);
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
        // readFromParcel reads the int and then the string, in the same order as written here.
        dest.writeInt (chapter_id);
        dest.writeString (chapter_name);
    }


    public void readFromParcel (Parcel source)
    {
        chapter_id = source.readInt ();
        chapter_name = source.readString ();
    }

    public static final Parcelable.Creator<JSMChapter> CREATOR =
            new Parcelable.Creator<JSMChapter>() {

                @Override
                public JSMChapter[] newArray(int size) {
                    return new JSMChapter[ size ];
                }

                @Override
                public JSMChapter createFromParcel(Parcel source) {
                    return new JSMChapter(source);
                }
            };

    /**
     * Protected, so subclasses can be rebuilt from a Parcel through it.
     */
    protected JSMChapter(Parcel source) {
        readFromParcel(source);
    }
}
