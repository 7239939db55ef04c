/*
 * Represents a lesson plan: an id, a date and five lists of JLPPoint for aim, action, analyse,
 * application and assessment. parseJson takes raw JSON text, reads the id and date, then fills
 * each list from the JSON array of the same name. The Parcel methods write date before
 * lessonplan_id, then the five lists in a fixed order through JLPPoint.CREATOR, and readFromParcel
 * must mirror that order exactly.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JLessonPlan implements Parcelable {
    public int lessonplan_id;
    public String date;
    public List<JLPPoint> aim;
    public List<JLPPoint> action;
    public List<JLPPoint> analyse;
    public List<JLPPoint> application;
    public List<JLPPoint> assessment;

    public JLessonPlan() {

    }

    /**
     * Creates all five lists empty so parseJson can fill them by reference.
     */
    public JLessonPlan(int lessonplan_id, String date) {
        this.lessonplan_id = lessonplan_id;
        this.date = date;
        aim = new ArrayList<>();
        action = new ArrayList<>();
        analyse = new ArrayList<>();
        application = new ArrayList<>();
        assessment = new ArrayList<>();
    }

    protected JLessonPlan(Parcel source) {
        readFromParcel(source);
    }

    public static JLessonPlan parseJson(String json) throws JSONException {
        try {
            JSONObject ob = new JSONObject(json);
            JLessonPlan lp = new JLessonPlan(
                    ob.getInt("lessonplan_id"),
                    ob.getString("date")
            );
            // sections and lists are parallel arrays: index i pairs a JSON key with the list it
            // fills. For example, i = 2 pairs "analyse" with lp.analyse, so reordering one array
            // without the other sends points to the wrong section.
            String[] sections = {"aim", "action", "analyse", "application", "assessment"};
            // Holds references to the lists the constructor created, so adding to section_list
            // below fills lp's own fields.
            List[] lists = {lp.aim, lp.action, lp.analyse, lp.application, lp.assessment};
            for (int i = 0; i < sections.length; i++) {
                // All five keys must be present as arrays. A missing section throws JSONException,
                // and no plan is returned.
                JSONArray ar = ob.getJSONArray(sections[i]);
                List<JLPPoint> section_list = lists[i];
                for (int x = 0; x < ar.length(); x++) {
                    JSONObject p_ob = ar.getJSONObject(x);
                    JLPPoint p = JLPPoint.parseJsonObject(p_ob);
                    if (p != null) {
                        section_list.add(p);
                    }

                }
            }
            return lp;
        } catch (JSONException e) {
            e.printStackTrace();
            String err_msg = e.getMessage();
            Extension.log(err_msg);
            // The caught exception is rethrown unchanged, so unlike most models here its message
            // carries no class prefix.
            throw e;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeInt(lessonplan_id);
        // writeTypedList stores each point through its own writeToParcel without class names, so
        // readFromParcel rebuilds the points with JLPPoint.CREATOR rather than a class loader.
        dest.writeTypedList(aim);
        dest.writeTypedList(action);
        dest.writeTypedList(analyse);
        dest.writeTypedList(application);
        dest.writeTypedList(assessment);
    }

    protected void readFromParcel(Parcel in) {
        date = in.readString();
        lessonplan_id = in.readInt();
        aim = in.createTypedArrayList(JLPPoint.CREATOR);
        action = in.createTypedArrayList(JLPPoint.CREATOR);
        analyse = in.createTypedArrayList(JLPPoint.CREATOR);
        application = in.createTypedArrayList(JLPPoint.CREATOR);
        assessment = in.createTypedArrayList(JLPPoint.CREATOR);
    }

    public static final Creator<JLessonPlan> CREATOR = new Creator<JLessonPlan>() {
        @Override
        public JLessonPlan createFromParcel(Parcel source) {
            return new JLessonPlan(source);
        }

        @Override
        public JLessonPlan[] newArray(int size) {
            return new JLessonPlan[size];
        }
    };
}
