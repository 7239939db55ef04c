/*
 * Represents one tutor as a pin on a clustered map. parseJsonObject builds it from a server JSON
 * object, getPosition places it, and the gender and text helpers choose its icon and a two-line
 * styled caption. The same eight fields are written to and read from a Parcel in one fixed order,
 * so the item can be passed between Android components. The fields are public and mutable, so
 * callers may read or change them directly.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.velritix.ane.AirTWShare.R;

import org.json.JSONException;
import org.json.JSONObject;

public class JTuitionMapBaseItem implements Parcelable, ClusterItem {
    /**
     * Keys each map-item JSON object must contain. If any one is missing or has the wrong type,
     * parseJsonObject returns null for the whole item.
     */
    private static final String JSON_KEY_TeacherId = "Teacher_id";
    private static final String JSON_KEY_TuitionName = "Tuition_Name";
    private static final String JSON_KEY_TeacherLatitude = "Latitude";
    private static final String JSON_KEY_TeacherLongitude = "Longitude";
    private static final String JSON_KEY_ActivePercentage = "Active_Percentage";
    private static final String JSON_KEY_StudentsCount = "No_of_Students";
    private static final String JSON_KEY_TeacherType = "Teacher_Type";
    private static final String JSON_KEY_Gender = "Gender";

    /**
     * gender and teacher_type must be non-null before the marker and type helpers run, because
     * those helpers call equalsIgnoreCase on them.
     */
    public String teacherId;
    public String tuitionName;
    public int activePercentage;
    public int studentsCount;
    public String teacher_type;
    public String gender;
    public double latitude;
    public double longitude;

    /**
     * Leaves every string null and every number zero until the fields are assigned or
     * readFromParcel fills them.
     */
    public JTuitionMapBaseItem() {
    }

    public JTuitionMapBaseItem(String tId, String name, double latitude, double longitude,
                               int activePercentage, int studentsCount, String teacher_type, String gender) {
        this.teacherId = tId;
        this.tuitionName = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.activePercentage = activePercentage;
        this.studentsCount = studentsCount;
        this.teacher_type = teacher_type;
        this.gender = gender;
    }

    /**
     * Parse the given JSONObject and create a parallel instance of JTuitionMapBaseItem object and return it
     * @param jObject instance of JSONObject to parse
     * @return instance of JTuitionMapBaseItem if parsing is successful, null if parsing fails
     */
    public static JTuitionMapBaseItem parseJsonObject(JSONObject jObject) {
        JTuitionMapBaseItem item;
        // The org.json getters throw JSONException when a key is missing or a value cannot be
        // converted. They do convert compatible text, so "42" works for getInt and "12.5" works
        // for getDouble.
        try {
            item = new JTuitionMapBaseItem(
                    jObject.getString(JSON_KEY_TeacherId),
                    jObject.getString(JSON_KEY_TuitionName),
                    jObject.getDouble(JSON_KEY_TeacherLatitude),
                    jObject.getDouble(JSON_KEY_TeacherLongitude),
                    jObject.getInt(JSON_KEY_ActivePercentage),
                    jObject.getInt(JSON_KEY_StudentsCount),
                    jObject.getString(JSON_KEY_TeacherType),
                    jObject.getString(JSON_KEY_Gender)
            );
        } catch (JSONException jex) {
            jex.printStackTrace();
            // On any parse failure the item is discarded and null is returned, so callers must
            // null-check the result.
            item = null;
            Log.e("JTuitionMapItem", "JSONException occurred while parsing Json object (in JTuitionMapItem.java): " + jex.getMessage());
        }
        return item;
    }

    public int getGenderBasedResourceId() {
        // Only "M", in either case, selects the male marker. Any other value, including an empty
        // string, selects the female marker.
        return (this.gender.equalsIgnoreCase("M")) ? R.drawable.map_marker_basic_m : R.drawable.map_marker_basic_f;
    }

    public boolean isTeacherPremium() {
        // Both type checks ignore case. A value that is neither "Premium" nor "Basic" makes both
        // checks return false.
        return teacher_type.equalsIgnoreCase("Premium");
    }

    public boolean isTeacherBasic() {
        return teacher_type.equalsIgnoreCase("Basic");
    }

    /**
     * Builds a caption with italic labels and bold numbers. For example, 12 students and 80
     * percent give "Students: 12\nActive: 80%". The italic span covers 0 to 10, the length of
     * "Students: ", and the bold span covers 10 to 12.
     */
    public CharSequence getMarkerText() {
        String strPrefix, strWhole;
        strPrefix = "Students: ";
        strWhole = strPrefix + String.valueOf(this.studentsCount);
        SpannableStringBuilder ssb1 = new SpannableStringBuilder(strWhole);
        ssb1.setSpan(new StyleSpan(Typeface.ITALIC), 0, strPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    //make italic
        ssb1.setSpan(new StyleSpan(Typeface.BOLD), strPrefix.length(), strWhole.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    //make bold

        strPrefix = "Active: ";
        strWhole = strPrefix + String.valueOf(this.activePercentage) + "%";
        SpannableStringBuilder ssb2 = new SpannableStringBuilder(strWhole);
        ssb2.setSpan(new StyleSpan(Typeface.ITALIC), 0, strPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    //make italic
        ssb2.setSpan(new StyleSpan(Typeface.BOLD), strPrefix.length(), strWhole.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    //make bold

        // Appending ssb2 keeps its spans, shifted past the first line and the newline.
        return ssb1.append("\n").append(ssb2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly. Reordering only one side would put
        // values into the wrong fields.
        dest.writeString(this.teacherId);
        dest.writeString(this.tuitionName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(this.activePercentage);
        dest.writeInt(this.studentsCount);
        dest.writeString(this.teacher_type);
        dest.writeString(this.gender);
    }

    public void readFromParcel(Parcel source) {
        this.teacherId = source.readString();
        this.tuitionName = source.readString();
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
        this.activePercentage = source.readInt();
        this.studentsCount = source.readInt();
        this.teacher_type = source.readString();
        this.gender = source.readString();
    }

    /**
     * Used by CREATOR when the item is rebuilt from a Parcel.
     */
    protected JTuitionMapBaseItem(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<JTuitionMapBaseItem> CREATOR = new Creator<JTuitionMapBaseItem>() {
        public JTuitionMapBaseItem createFromParcel(Parcel source) {
            return new JTuitionMapBaseItem(source);
        }

        public JTuitionMapBaseItem[] newArray(int size) {
            return new JTuitionMapBaseItem[size];
        }
    };

    @Override
    public LatLng getPosition() {
        // Builds a new LatLng from the current fields on every call, so changes to latitude or
        // longitude show up immediately.
        return new LatLng(this.latitude, this.longitude);
    }

    @Override
    public String getTitle() {
        // The item gives no title or snippet through the ClusterItem interface.
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
