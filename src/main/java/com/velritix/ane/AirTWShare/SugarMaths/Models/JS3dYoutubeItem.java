/*
 * Holds a video entry with a title, a thumbnail address and a video address. parseJsonObject maps
 * the JSON keys "title", "thumb" and "url" onto title, thumb_url and video_url. The Parcel methods
 * copy the three strings in that same order.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JS3dYoutubeItem implements Parcelable {
    public String title;
    public String thumb_url;
    public String video_url;

    public JS3dYoutubeItem() {

    }

    public JS3dYoutubeItem(String title, String thumb_url, String video_url) {
        this.title = title;
        this.thumb_url = thumb_url;
        this.video_url = video_url;
    }

    protected JS3dYoutubeItem(Parcel in) {
        readFromParcel(in);
    }

    public static JS3dYoutubeItem parseJsonObject(JSONObject ob) throws JSONException {
        try {
            // All three keys are required. getString also accepts non-string JSON values by
            // converting them to text.
            JS3dYoutubeItem item = new JS3dYoutubeItem(
                    ob.getString("title"),
                    ob.getString("thumb"),
                    ob.getString("url")
            );
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            String err_msg = "JSONException occurred while parsing Json Object (in JS3dYoutubeItem.java): " + e.getMessage();
            // A failure is printed, passed to Extension.log and then rethrown with this class
            // named in the message.
            Extension.log(err_msg);
            throw new JSONException(err_msg);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(thumb_url);
        dest.writeString(video_url);
    }

    /**
     * Reads title, thumb_url and video_url in the order writeToParcel wrote them. Because all
     * three are strings, swapping two lines would compile and silently exchange the values.
     */
    public void readFromParcel(Parcel in) {
        title = in.readString();
        thumb_url = in.readString();
        video_url = in.readString();
    }

    public static final Creator<JS3dYoutubeItem> CREATOR = new Creator<JS3dYoutubeItem>() {
        @Override
        public JS3dYoutubeItem createFromParcel(Parcel source) {
            return new JS3dYoutubeItem(source);
        }

        @Override
        public JS3dYoutubeItem[] newArray(int size) {
            return new JS3dYoutubeItem[size];
        }
    };
}
