/*
 * Parses a JSON document's "albumimages" array into a list of album images, each holding an int id
 * and an image path. The outer class loops over the array, hands every element to
 * JMatAlbumImage.parseJsonObject and keeps only the non-null results. The nested image class also
 * travels through a Parcel, written as its int and then its string.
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

public class JMatAlbumData {
    public List<JMatAlbumImage> albumimages;

    public JMatAlbumData() {
        this.albumimages = new ArrayList<JMatAlbumImage>();
    }

    /**
     * Always returns a holder, never null. A malformed document yields an empty list, and a
     * failure partway keeps the images already added.
     */
    public static JMatAlbumData parseJson(String json) {
        JMatAlbumData album = new JMatAlbumData();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray ar = root.getJSONArray("albumimages");
            for(int i=0; i < ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JMatAlbumImage photo = JMatAlbumImage.parseJsonObject(obj);
                // A null means that element lacked "autonum" or "imagepath" or had a wrong type.
                // It is skipped so the remaining images still load.
                if(photo != null) {
                    album.albumimages.add(photo);
                }
            }
        } catch(JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException occurred while parsing json response in JMatAlbumData: " + je.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception occurred while parsing json response in JMatAlbumData: " + e.getMessage());
        }
        return album;
    }

    /**
     * The class is static nested, so it needs no outer JMatAlbumData instance and can be rebuilt
     * from a Parcel alone.
     */
    public static class JMatAlbumImage implements Parcelable {
        public int autonum;
        public String imagepath;

        public JMatAlbumImage(int autonum, String imagepath) {
            this.autonum = autonum;
            this.imagepath = imagepath;
        }

        /**
         * Returns null rather than throwing when a key is missing or mistyped, after printing and
         * logging the error.
         */
        public static JMatAlbumImage parseJsonObject(JSONObject obj) {
            JMatAlbumImage photo = null;
            try {
                int autonum = obj.getInt("autonum");
                String imagepath = obj.getString("imagepath");
                photo = new JMatAlbumImage(autonum,imagepath);
            } catch (JSONException je){
                je.printStackTrace();
                Extension.log("JSONException occurred while parsing JSONObject in JMatAlbumImage: " + je.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Extension.log("Exception occurred while parsing JSONObject in JMatAlbumImage: " + e.getMessage());
            }
            return photo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order matters here, because readFromParcel reads the int first and then the string.
            dest.writeInt(autonum);
            dest.writeString(imagepath);
        }

        public void readFromParcel(Parcel in) {
            this.autonum = in.readInt();
            this.imagepath = in.readString();
        }

        private JMatAlbumImage(Parcel source) {
            readFromParcel(source);
        }

        /**
         * Rebuilds images written by writeToParcel through the private Parcel constructor.
         */
        public static final Parcelable.Creator<JMatAlbumImage> CREATOR = new Creator<JMatAlbumImage>() {
            @Override
            public JMatAlbumImage[] newArray(int size) {
                return new JMatAlbumImage[size];
            }

            @Override
            public JMatAlbumImage createFromParcel(Parcel source) {
                return new JMatAlbumImage(source);
            }
        };
    }
}
