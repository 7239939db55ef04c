/*
 * Represents one tuition listing for a Google Maps view. parseJsonObject turns a JSONObject into
 * an instance. Implementing ClusterItem lets the Maps Android utility cluster markers by
 * getPosition, and Parcelable lets listings move between components. Display helpers pick a marker
 * drawable by gender, test the teacher type, and build a two-line styled label from the student
 * count and active percentage. The Parcel methods must write and read all eighteen fields in the
 * same order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.velritix.ane.AirTWShare.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTuitionMapItem implements Parcelable, ClusterItem {

    public String teacherId;
    public String tuitionName;
    public String address;
    public String phoneno;
    public double latitude;
    public double longitude;
    public String classes_taught;
    public String subjects_taught;
    public String fees;
    public String experience;
    public int profileViewCount;
    public String boards;
    public String teacher_type;
    public String profile_pic;
    public String gender;
    public int activePercentage;
    public int studentsCount;
    /**
     * Photo strings from the JSON Photos array. This is null, not an empty array, when that JSON
     * array had no elements.
     */
    public String[] photos;

    public JTuitionMapItem(){
    }

    /**
     * The parameter order differs from the field declaration order, and the qualification argument
     * is stored in experience.
     */
    public JTuitionMapItem(
            String teacherid,
            String tuitionname,
            String address,
            String phone,
            double lat,
            double lng,
            String classes,
            String subjects,
            String fees,
            int active_percentage,
            int no_of_students,
            String boards,
            String teacher_type,
            String profile_pic,
            String gender,
            String qualification,
            int profileviews,
            String[] photos){
        this.teacherId = teacherid;
        this.tuitionName = tuitionname;
        this.address=address;
        this.phoneno = phone;
        this.latitude = lat;
        this.longitude = lng;
        this.classes_taught = classes;
        this.subjects_taught = subjects;
        this.fees = fees;
        this.activePercentage = active_percentage;
        this.studentsCount = no_of_students;
        this.boards = boards;
        this.teacher_type = teacher_type;
        this.profile_pic =profile_pic;
        this.gender = gender;
        this.experience = qualification;
        this.profileViewCount = profileviews;
        this.photos = photos;
    }

    /**
     * Reads seventeen scalar keys plus the Photos array. The key names are capitalised and some
     * differ from the fields: Qualification goes to experience and Profile_Views to
     * profileViewCount. On any missing or mistyped key the error is printed and logged and null is
     * returned, so callers must skip null items.
     */
    public static JTuitionMapItem parseJsonObject(JSONObject jsonObj){
        JTuitionMapItem item = null;
        try{
            item = new JTuitionMapItem(
                    jsonObj.getString("Teacher_id"),
                    jsonObj.getString("Tuition_Name"),
                    jsonObj.getString("Address"),
                    jsonObj.getString("Phoneno"),
                    jsonObj.getDouble("Latitude"),
                    jsonObj.getDouble("Longitude"),
                    jsonObj.getString("Classes"),
                    jsonObj.getString("Subjects"),
                    jsonObj.getString("Fees"),
                    jsonObj.getInt("Active_Percentage"),
                    jsonObj.getInt("No_of_Students"),
                    jsonObj.getString("Boards"),
                    jsonObj.getString("Teacher_Type"),
                    jsonObj.getString("Profile_Pic"),
                    jsonObj.getString("Gender"),
                    jsonObj.getString("Qualification"),
                    jsonObj.getInt("Profile_Views"),
                    getStringArray(jsonObj.getJSONArray("Photos")));
        }catch (JSONException jex){
            jex.printStackTrace();
            Log.e("JTuitionMapItem","JSONException occurred while parsing Json object (in JTuitionMapItem.java): "+jex.getMessage());
        }

        return item;
    }

    /**
     * Only a gender of M, in either case, gives the male marker. Every other value, including an
     * empty string, gives the female one. gender must be non-null, because equalsIgnoreCase is
     * called on it.
     */
    public int getGenderBasedResourceId(){
        int id_resource = R.drawable.map_marker_basic_f;
        if(this.gender.equalsIgnoreCase("M")){
            id_resource = R.drawable.map_marker_basic_m;
        }
        return id_resource;
    }

    /**
     * The match ignores case, so premium and PREMIUM both count. A value other than Premium or
     * Basic makes both checks false. teacher_type must be non-null.
     */
    public boolean isTeacherPremium(){
        return this.teacher_type.equalsIgnoreCase("Premium");
    }
    public boolean isTeacherBasic(){
        return this.teacher_type.equalsIgnoreCase("Basic");
    }

    /**
     * Read string array from json array item; null if the array is empty
     */
    private static String[] getStringArray(JSONArray jsonArray)throws JSONException{
        String[] photos = null;
        int arlen = jsonArray.length();
        if(arlen > 0){
            photos = new String[arlen];
            for(int i=0;i<arlen;i++){
                photos[i] = jsonArray.getString(i);
            }
        }
        return photos;
    }

    public CharSequence getMarkerText(){
        //Create first line ("Students:"+student count)
        //Make 'Students:' italic and the count bold
        String label_students = "Students: ";
        // For studentsCount 12 the line is "Students: 12". The label is 10 characters long, so
        // italic covers indices 0 to 10 and bold covers 10 to 12.
        String value_students = String.valueOf(this.studentsCount);
        String line1 = label_students+value_students;
        SpannableStringBuilder sb1 = new SpannableStringBuilder(line1);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of a span from taking
        // on its style.
        sb1.setSpan(new StyleSpan(Typeface.ITALIC),0,label_students.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb1.setSpan(new StyleSpan(Typeface.BOLD),label_students.length(),line1.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //Create second line ("Active:" + active percentage+%)
        //Make "Active:" italic and the value bold
        String label_active = "Active: ";
        // With activePercentage 80 the line is "Active: 80%", with italic over the 8-character
        // label and bold over "80%".
        String value_active = String.valueOf(this.activePercentage)+"%";
        String line2 = label_active+value_active;
        SpannableStringBuilder sb2 = new SpannableStringBuilder(line2);
        sb2.setSpan(new StyleSpan(Typeface.ITALIC),0,label_active.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb2.setSpan(new StyleSpan(Typeface.BOLD),label_active.length(),line2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.concat keeps the spans of both builders. The result is "Students: 12", a
        // newline, then "Active: 80%", as one styled sequence.
        CharSequence marker_text = TextUtils.concat(sb1, "\n", sb2);
        return marker_text;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the read order in readFromParcel. photos is written with
        // writeStringArray so that createStringArray can rebuild it on the other side.
        dest.writeString(this.teacherId);
        dest.writeString(this.tuitionName);
        dest.writeString(this.address);
        dest.writeString(this.phoneno);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.classes_taught);
        dest.writeString(this.subjects_taught);
        dest.writeString(this.fees);
        dest.writeInt(this.activePercentage);
        dest.writeInt(this.studentsCount);
        dest.writeString(this.boards);
        dest.writeString(this.teacher_type);
        dest.writeString(this.profile_pic);
        dest.writeString(this.gender);
        dest.writeString(this.experience);
        dest.writeInt(this.profileViewCount);
        dest.writeStringArray(this.photos);
    }

    public void readFromParcel(Parcel in){
        this.teacherId = in.readString();
        this.tuitionName = in.readString();
        this.address = in.readString();
        this.phoneno = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.classes_taught = in.readString();
        this.subjects_taught = in.readString();
        this.fees = in.readString();
        this.activePercentage = in.readInt();
        this.studentsCount = in.readInt();
        this.boards = in.readString();
        this.teacher_type = in.readString();
        this.profile_pic = in.readString();
        this.gender = in.readString();
        this.experience = in.readString();
        this.profileViewCount = in.readInt();
        this.photos = in.createStringArray();
    }

    protected JTuitionMapItem(Parcel in){
        readFromParcel(in);
    }

    public static final Parcelable.Creator<JTuitionMapItem> CREATOR = new Parcelable.Creator<JTuitionMapItem>() {
        @Override
        public JTuitionMapItem createFromParcel(Parcel in) {
            return new JTuitionMapItem(in);
        }

        @Override
        public JTuitionMapItem[] newArray(int size) {
            return new JTuitionMapItem[size];
        }
    };

    /**
     * The clustering library places the marker at this position, which is built fresh from the
     * stored coordinates on each call.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(this.latitude, this.longitude);
    }

    /**
     * No title or snippet is supplied, so both methods return null.
     */
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

}
