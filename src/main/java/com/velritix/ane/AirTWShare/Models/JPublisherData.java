/*
 * Wraps a list of JPublisher entries that parseJson builds from the "publishers" array of a JSON
 * response. Parsing is all-or-nothing: one bad entry throws and no partial list is returned.
 * getPublisherNames turns the list into an array of names in list order. For parceling, the whole
 * list is written with writeList and read back with JPublisher's class loader so that the element
 * creator can be found.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPublisherData implements Parcelable
{
    public List<JPublisher> publishers;

    public JPublisherData()
    {
        publishers = new ArrayList<JPublisher>();
    }

    /**
     * Copies the element references into a new list, so later adding to or removing from the
     * caller's list does not change this object.
     */
    public JPublisherData(ArrayList<? extends JPublisher> data) {
        publishers = new ArrayList<JPublisher>();
        publishers.addAll(data);
    }

    /**
     * A missing "publishers" key, a non-object element, or any bad publisher field throws out of
     * the loop, so the caller gets either every entry or an exception.
     */
    public static JPublisherData parseJson(String jsonStr) throws JSONException
    {
        JPublisherData publisherData = new JPublisherData();
        try
        {
            JSONObject rootObj = new JSONObject(jsonStr);
            JSONArray publisherAr = rootObj.getJSONArray("publishers");
            // Entries keep their JSON array order, which is also the order getPublisherNames uses.
            for (int i = 0; i < publisherAr.length(); i++)
            {
                JSONObject pubObj = publisherAr.getJSONObject(i);

                JPublisher publisher = JPublisher.parseJson(pubObj);
                if (publisher != null)
                    publisherData.publishers.add(publisher);
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            String msg = "JSONException occurred while parsing Json (in JPublisherData.java): " + ex.getMessage();
            Extension.log(msg);
            throw ex;
        }
        catch (Exception e) {
            e.printStackTrace();
            String msg = "Exception occurred while parsin Json (in JPublisherData.java): " + e.getMessage();
            Extension.log(msg);
            // Other exceptions are logged and rethrown unchanged, so a caller sees the original
            // failure rather than a wrapped one.
            throw e;
        }

        return publisherData;
    }


    /**
     * Element i of the result is the name of publishers.get(i); for example, publishers named "A"
     * then "B" give {"A","B"}, and an empty list gives a zero-length array.
     */
    public String [] getPublisherNames() {
        String [] names = new String [ publishers.size() ];

        for (int i=0; i<publishers.size(); i++)
            names [ i ] = publishers.get(i).name;

        return names;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeList writes each JPublisher as a Parcelable value tagged with its class name, which
        // is what lets readArrayList find JPublisher.CREATOR later.
        dest.writeList(publishers);
    }

    public void readFromParcel (Parcel source)
    {
        // The class loader is needed to resolve JPublisher when the list is unparcelled, and the
        // result replaces the current list with a new ArrayList.
        publishers = source.readArrayList(JPublisher.class.getClassLoader());
    }

    public static final Parcelable.Creator<JPublisherData> CREATOR =
            new Parcelable.Creator<JPublisherData>() {

                @Override
                public JPublisherData createFromParcel(Parcel source) {
                    return new JPublisherData(source);
                }

                @Override
                public JPublisherData[] newArray(int size) {
                    return new JPublisherData[ size ];
                }
            };

    protected JPublisherData(Parcel source) {
        readFromParcel(source);
    }
}
