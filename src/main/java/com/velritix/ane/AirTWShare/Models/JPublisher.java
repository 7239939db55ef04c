/*
 * Holds one publisher entry (an id, a name and two chapter flags), parsed from one JSON object and
 * passed between components as a Parcelable. parseJson logs and then rethrows any JSONException,
 * so on success it always returns a complete object. The two booleans go into the Parcel as ints,
 * which readFromParcel turns back into booleans in the same order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JPublisher implements Parcelable
{
    public int id;
    public String name;
    /**
     * Filled from the JSON key "chapter_status", not from a key named chapters_found.
     */
    public boolean chapters_found;
    public boolean chapter_addition;

    public JPublisher() {
    }

    public JPublisher(int publisherId, String publisherName, boolean chapterStatus, boolean chapter_addition)
    {
        id = publisherId;
        name = publisherName;
        chapters_found = chapterStatus;
        this.chapter_addition = chapter_addition;
    }

    public static JPublisher parseJson(JSONObject jsonObject) throws JSONException
    {
        JPublisher data = null;
        try
        {
            // The four keys are read in argument order; the first one that is missing or has the
            // wrong type throws before any object is created.
            data = new JPublisher (
                    jsonObject.getInt("publisher_id"),
                    jsonObject.getString("publisher"),
                    jsonObject.getBoolean("chapter_status"),
                    jsonObject.getBoolean("chapter_addition")
            );
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            String msg = "JSONException occurred while parsing Json Object (in JPublisher.java): " + ex.getMessage();
            Extension.log(msg);
            // The same exception is rethrown after logging, so JPublisherData.parseJson sees it
            // and stops parsing the whole list.
            throw ex;
        }

        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt (id);
        dest.writeString (name);
        // Parcel has no boolean write, so true is stored as 1 and false as 0.
        dest.writeInt (chapters_found ? 1 : 0);
        dest.writeInt (chapter_addition ? 1 : 0);
    }

    public void readFromParcel (Parcel source)
    {
        id = source.readInt ();
        name = source.readString ();
        // Only the value 1 reads back as true; any other int gives false.
        chapters_found = (source.readInt () == 1) ? true : false;
        chapter_addition = (source.readInt () == 1) ? true : false;
    }

    public static final Parcelable.Creator<JPublisher> CREATOR =
    new Parcelable.Creator<JPublisher>() {

        @Override
        public JPublisher createFromParcel(Parcel source) {
            return new JPublisher(source);
        }

        @Override
        public JPublisher[] newArray(int size) {
            return new JPublisher[ size ];
        }
    };

    /**
     * Protected rather than private, so subclasses can also be rebuilt from a Parcel through this
     * constructor.
     */
    protected JPublisher(Parcel source)
    {
        readFromParcel(source);
    }
}
