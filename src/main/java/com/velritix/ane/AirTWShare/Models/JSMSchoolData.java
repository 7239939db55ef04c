/*
 * Holds the schools decoded from a JSON object that has a "schools" array, and looks up a school's
 * id by name and branch. parseJson builds each entry through JSMSchool.parseJsonObject and skips
 * any entry that comes back null. getSchoolIdForSchool then scans that list in order.
 */
package com.velritix.ane.AirTWShare.Models;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSMSchoolData {
    public List<JSMSchool> schools;

    public JSMSchoolData() {
        schools = new ArrayList<JSMSchool>();
    }

    /**
     * Any exception during parsing is logged and swallowed, so the caller gets an object rather
     * than an exception. Schools added before the failure are kept, and a malformed root string
     * gives an empty list.
     */
    public static JSMSchoolData parseJson(String jsonstr) {
        JSMSchoolData data = new JSMSchoolData();

        try {
            JSONObject root = new JSONObject(jsonstr);
            JSONArray ar = root.getJSONArray("schools");

            for (int i=0; i<ar.length(); i++) {
                JSONObject obj = ar.getJSONObject(i);
                JSMSchool school = JSMSchool.parseJsonObject(obj);
                if (school != null) {
                    data.schools.add(school);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Log.e("JSMSchoolData", "JSONException occurred while parsing JSON string (in JSMSchoolData): " + je.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("JSMSchoolData", "Exception occurred while parsing JSON string (in JSMSchoolData): " + ex.getMessage());
        }

        return data;
    }

    /**
     * Returns the school_id of the first school whose name and branch both match, or -1 if none
     * does. TextUtils.equals treats two nulls as equal, so a null branch matches a school whose
     * branch is null.
     */
    public int getSchoolIdForSchool(String school, String branch) {
        int id = -1;

        for (JSMSchool schtmp : this.schools) {
            if (TextUtils.equals(schtmp.school_name, school) && TextUtils.equals(branch, schtmp.branch)) {
                id = schtmp.school_id;
                break;
            }
        }

        return id;
    }
}
