/*
 * Turns a JSON document with a "relatives" array into a list of JMatRelative objects. It skips
 * entries that fail to parse and logs errors instead of throwing them.
 */
package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMatRelativesData {
    public List<JMatRelative> relatives = new ArrayList<JMatRelative>();

    /**
     * Never returns null. For example, if element one of three lacks "relativephone", relatives
     * holds elements zero and two. A missing "relatives" key gives an empty list.
     */
    public static JMatRelativesData parseJson(String json) {
        JMatRelativesData pd = new JMatRelativesData();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arobj = obj.getJSONArray("relatives");
            for(int i = 0; i < arobj.length(); i++) {
                JSONObject relobj = arobj.getJSONObject(i);
                JMatRelative relative = JMatRelative.parseJsonObject(relobj);
                // JMatRelative.parseJsonObject returns null on failure, and this check drops that
                // entry.
                if (relative != null) {
                    pd.relatives.add(relative);
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing profiles json in JMatRelativesData: " + je.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing profiles json in JMatRelativesData: " + e.getMessage());
        }

        return pd;
    }
}
