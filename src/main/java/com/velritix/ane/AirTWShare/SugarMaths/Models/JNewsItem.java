/*
 * Models one news entry with its text, media fields, counters and the user's liked and saved
 * flags. parseJsonObject requires ten keys, from the date and texts to the likes, shares and views
 * counters, while saves, liked and saved fall back to defaults when absent. writeToParcel and
 * readFromParcel carry all thirteen fields in one order, storing the two booleans as ints.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JNewsItem implements Parcelable {
    public String date;
    public int likes;
    public String mediatype;
    public String news_description;
    public int news_id;
    public String news_image;
    public String news_link;
    public String news_title;
    public int shares;
    public int views;
    public int saves;
    public boolean liked;
    public boolean saved;

    public JNewsItem() {

    }

    /**
     * Takes thirteen positional arguments whose order parseJsonObject must match exactly. Several
     * share a type, so swapping, say, likes and shares would still compile and go unnoticed.
     */
    public JNewsItem(String date, int likes, String mediatype, String news_description, int news_id, String news_image, String news_link, String news_title, int shares, int views, int saves, boolean is_liked, boolean is_saved) {
        this.date = date;
        this.likes = likes;
        this.mediatype = mediatype;
        this.news_description = news_description;
        this.news_id = news_id;
        this.news_image = news_image;
        this.news_link = news_link;
        this.news_title = news_title;
        this.shares = shares;
        this.views = views;
        this.saves = saves;
        this.liked = is_liked;
        this.saved = is_saved;
    }

    public static JNewsItem parseJsonObject(JSONObject ob) throws JSONException {
        try {
            JNewsItem item = new JNewsItem(
                    ob.getString("date"),
                    ob.getInt("likes"),
                    ob.getString("mediatype"),
                    ob.getString("news_description"),
                    ob.getInt("news_id"),
                    ob.getString("news_image"),
                    ob.getString("news_link"),
                    ob.getString("news_title"),
                    ob.getInt("shares"),
                    ob.getInt("views"),
                    ob.optInt("saves", 0),
                    ob.optBoolean("liked", false),
                    ob.optBoolean("saved", false)
            );
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            // The message names this class; the original stack trace is printed before the new
            // exception is thrown.
            String err_msg = "JSONException occurred while parsin Json Object (in JNewsItem.java): " + e.getMessage();
            throw new JSONException(err_msg);
        }
    }

    protected JNewsItem(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeInt(likes);
        dest.writeString(mediatype);
        dest.writeString(news_description);
        dest.writeInt(news_id);
        dest.writeString(news_image);
        dest.writeString(news_link);
        dest.writeString(news_title);
        dest.writeInt(shares);
        dest.writeInt(views);
        dest.writeInt(saves);
        // Booleans are stored as ints, 1 for true and 0 for false. readFromParcel treats only 1 as
        // true, so liked = true writes 1 and reads back true.
        dest.writeInt(liked ? 1 : 0);
        dest.writeInt(saved ? 1 : 0);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, with the two boolean flags last.
     */
    public void readFromParcel(Parcel in) {
        date = in.readString();
        likes = in.readInt();
        mediatype = in.readString();
        news_description = in.readString();
        news_id = in.readInt();
        news_image = in.readString();
        news_link = in.readString();
        news_title = in.readString();
        shares = in.readInt();
        views = in.readInt();
        saves = in.readInt();
        liked = in.readInt() == 1;
        saved = in.readInt() == 1;
    }

    public static final Creator<JNewsItem> CREATOR = new Creator<JNewsItem>() {
        @Override
        public JNewsItem createFromParcel(Parcel source) {
            return new JNewsItem(source);
        }

        @Override
        public JNewsItem[] newArray(int size) {
            return new JNewsItem[size];
        }
    };
}
