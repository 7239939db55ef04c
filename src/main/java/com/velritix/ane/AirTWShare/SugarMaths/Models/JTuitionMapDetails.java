/*
 * Holds the detailed profile of one tutor, filled from a JSON object by parseJsonObject or
 * restored from a Parcel. Unlike the map-item parser, a parse failure here is logged and rethrown
 * as a new JSONException, so callers get an exception rather than null. The JSON "Qualification"
 * value is stored in the experience field. Parsing does not set teacherId; only direct assignment
 * or a Parcel sets it. The Parcel writer and reader use one fixed field order.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTuitionMapDetails implements Parcelable {
    private static final String JSON_KEY_Address = "Address";
    private static final String JSON_KEY_Phoneno = "Phoneno";
    private static final String JSON_KEY_Classes = "Classes";
    private static final String JSON_KEY_Subjects = "Subjects";
    private static final String JSON_KEY_Fees = "Fees";
    private static final String JSON_KEY_Boards = "Boards";
    private static final String JSON_KEY_Qualification = "Qualification";
    private static final String JSON_KEY_Photos = "Photos";
    private static final String JSON_KEY_ProfileViews = "Profile_Views";

    public String teacherId;
    public String address;
    public String phoneno;
    public String classes_taught;
    public String subjects_taught;
    public String fees;
    public String boards;
    public String experience;
    /**
     * Number of profile views, taken from the integer "Profile_Views" value.
     */
    public int profileViewCount;
    /**
     * photos is null, not an empty array, when the JSON photo list is empty.
     */
    public String[] photos;


    public JTuitionMapDetails() {
    }

    public JTuitionMapDetails(String address, String phoneno, String classes_taught, String subjects_taught, String fees, String boards,
                              String experience, int profileViewCount, String[] photos) {
        this.address = address;
        this.phoneno = phoneno;
        this.classes_taught = classes_taught;
        this.subjects_taught = subjects_taught;
        this.fees = fees;
        this.boards = boards;
        this.experience = experience;
        this.profileViewCount = profileViewCount;
        this.photos = photos;
    }

    /**
     * Parse the given JSONObject and create a parallel instance of JTuitionMapDetails object and return it
     * @param jObject instance of JSONObject to parse
     * @return instance of JTuitionMapDetails if parsing is successful
     * @throws JSONException if parsing fails
     */
    public static JTuitionMapDetails parseJsonObject(JSONObject jObject) throws JSONException {
        // This null is never returned, because either the constructor call succeeds or the catch
        // block throws.
        JTuitionMapDetails details = null;
        try {
            // The arguments follow the constructor's parameter order. Qualification fills the
            // experience slot, and the Photos array is converted last.
            details = new JTuitionMapDetails(
                    jObject.getString(JSON_KEY_Address),
                    jObject.getString(JSON_KEY_Phoneno),
                    jObject.getString(JSON_KEY_Classes),
                    jObject.getString(JSON_KEY_Subjects),
                    jObject.getString(JSON_KEY_Fees),
                    jObject.getString(JSON_KEY_Boards),
                    jObject.getString(JSON_KEY_Qualification),
                    jObject.getInt(JSON_KEY_ProfileViews),
                    getStringArray(jObject.getJSONArray(JSON_KEY_Photos))
            );
        } catch (JSONException jex) {
            jex.printStackTrace();
            String msg = "JSONException occurred while parsing Json object (in JTuitionMapItem.java): " + jex.getMessage();
            Extension.log(msg);
            // The rethrown exception carries only the prefixed message text of the original
            // exception.
            throw new JSONException(msg);
        }
        return details;
    }

    private static String[] getStringArray(JSONArray jsonArray) throws JSONException {
        // An empty array returns null. For example, [] gives null, while ["a.jpg","b.jpg"] gives a
        // two-element array. getString converts non-string elements, such as numbers, to text.
        int arlen = jsonArray.length();
        String[] photos = null;
        if(arlen > 0) {
            photos = new String[arlen];
            for(int i = 0; i < arlen; i++) {
                photos[i] = jsonArray.getString(i);
            }
        }
        return photos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel. writeStringArray records a null photos array,
        // and createStringArray reads it back as null.
        dest.writeString(this.teacherId);
        dest.writeString(this.address);
        dest.writeString(this.phoneno);
        dest.writeString(this.classes_taught);
        dest.writeString(this.subjects_taught);
        dest.writeString(this.fees);
        dest.writeString(this.boards);
        dest.writeString(this.experience);
        dest.writeInt(this.profileViewCount);
        dest.writeStringArray(this.photos);
    }

    public void readFromParcel(Parcel source) {
        this.teacherId = source.readString();
        this.address = source.readString();
        this.phoneno = source.readString();
        this.classes_taught = source.readString();
        this.subjects_taught = source.readString();
        this.fees = source.readString();
        this.boards = source.readString();
        this.experience = source.readString();
        this.profileViewCount = source.readInt();
        // createStringArray allocates a new array of the recorded length, or returns null if null
        // was written.
        this.photos = source.createStringArray();
    }

    protected JTuitionMapDetails(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<JTuitionMapDetails> CREATOR = new Creator<JTuitionMapDetails>() {
        public JTuitionMapDetails createFromParcel(Parcel source) {
            return new JTuitionMapDetails(source);
        }

        public JTuitionMapDetails[] newArray(int size) {
            return new JTuitionMapDetails[size];
        }
    };
}
