/*
 * Holds one point of a lesson plan section, parsed from JSON as an id and its text and carried as
 * a Parcelable. JLessonPlan.parseJson calls parseJsonObject for each array element and parcels the
 * resulting lists with this class's CREATOR.
 */
package com.velritix.ane.AirTWShare.SugarMaths.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JLPPoint implements Parcelable {
    public int point_id;
    public String point;

    public JLPPoint() {

    }

    public JLPPoint(int point_id, String point) {
        this.point_id = point_id;
        this.point = point;
    }

    protected JLPPoint(Parcel source) {
        readFromParcel(source);
    }

    public static JLPPoint parseJsonObject(JSONObject ob) throws JSONException {
        try {
            JLPPoint p = new JLPPoint(
                    ob.getInt("point_id"),
                    ob.getString("point")
            );
            return p;
        } catch (JSONException e) {
            e.printStackTrace();
            // Besides printing the stack trace, the prefixed message is passed to Extension.log
            // and then carried by a new JSONException.
            String err_msg = "JSONException occurred while parsin Json Object (in JLPPoint.java): " + e.getMessage();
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
        dest.writeInt(point_id);
        dest.writeString(point);
    }

    /**
     * Protected here, so only this package and subclasses can refill an existing point; CREATOR
     * reaches it through the protected constructor.
     */
    protected void readFromParcel(Parcel in) {
        point_id = in.readInt();
        point = in.readString();
    }

    public static final Creator<JLPPoint> CREATOR = new Creator<JLPPoint>() {
        @Override
        public JLPPoint createFromParcel(Parcel source) {
            return new JLPPoint(source);
        }

        @Override
        public JLPPoint[] newArray(int size) {
            return new JLPPoint[size];
        }
    };

    /**
     * Returns only the point text, so any string conversion, such as concatenation, shows just the
     * text. It is null for a point made with the no-argument constructor.
     */
    public String toString() {
        return point;
    }
}
