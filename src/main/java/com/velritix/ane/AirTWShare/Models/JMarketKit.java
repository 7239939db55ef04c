/*
 * Holds six on/off flags (board, credits_earned, leaflet, profile_page, video, visiting_card),
 * read from one JSON object or passed through a Parcel. parseJson requires all six keys. The
 * Parcel methods write and read the flags as ints in one fixed order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JMarketKit implements Parcelable {
    public boolean board, credits_earned, leaflet, profile_page, video, visiting_card;

    /**
     * All flags start false, the same state readFromParcel produces from six zeros.
     */
    public JMarketKit() {
        this.board = false;
        this.credits_earned = false;
        this.leaflet = false;
        this.profile_page = false;
        this.video = false;
        this.visiting_card = false;
    }

    public JMarketKit(boolean board, boolean credits_earned, boolean leaflet, boolean profile_page, boolean video, boolean visiting_card) {
        this.board = board;
        this.credits_earned = credits_earned;
        this.leaflet = leaflet;
        this.profile_page = profile_page;
        this.video = video;
        this.visiting_card = visiting_card;
    }

    /**
     * Returns null when the text isn't a JSON object or any of the six keys is missing or not
     * readable as a boolean. Strings "true" and "false" are also accepted by getBoolean. Unlike
     * the no-argument constructor, this method gives no all-false fallback.
     */
    public static JMarketKit parseJson(String json) {
        JMarketKit kit = null;
        try{
            JSONObject root = new JSONObject(json);
            kit = new JMarketKit(
                    root.getBoolean("board"),
                    root.getBoolean("credits_earned"),
                    root.getBoolean("leaflet"),
                    root.getBoolean("profile_page"),
                    root.getBoolean("video"),
                    root.getBoolean("visiting_card"));
        } catch (JSONException jex) {
            Extension.log("JSONException occurred while parsing json response (in JMarketKit.java): " + jex.getMessage());
        }
        return kit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match readFromParcel: board, credits_earned, leaflet, profile_page,
        // video, visiting_card, each written as 1 or 0.
        dest.writeInt(board ? 1 : 0);
        dest.writeInt(credits_earned ? 1 : 0);
        dest.writeInt(leaflet ? 1 : 0);
        dest.writeInt(profile_page ? 1 : 0);
        dest.writeInt(video ? 1 : 0);
        dest.writeInt(visiting_card ? 1 : 0);
    }

    public void readFromParcel(Parcel in) {
        // Only 1 reads back as true.
        this.board = in.readInt() == 1 ? true : false;
        this.credits_earned = in.readInt() == 1 ? true : false;
        this.leaflet = in.readInt() == 1 ? true : false;
        this.profile_page = in.readInt() == 1 ? true : false;
        this.video = in.readInt() == 1 ? true : false;
        this.visiting_card = in.readInt() == 1 ? true : false;
    }

    protected JMarketKit(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<JMarketKit> CREATOR = new Creator<JMarketKit>() {
        @Override
        public JMarketKit createFromParcel(Parcel in) {
            return new JMarketKit(in);
        }

        @Override
        public JMarketKit[] newArray(int size) {
            return new JMarketKit[size];
        }
    };
}
