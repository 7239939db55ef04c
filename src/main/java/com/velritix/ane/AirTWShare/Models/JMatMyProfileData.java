/*
 * Collects the profiles from a JSON document's "profiles" array, parsing each element with
 * JMatMyProfile.parseJsonObject.
 */
package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMatMyProfileData {
    public List<JMatMyProfile> profiles;

    public JMatMyProfileData() {
        this.profiles = new ArrayList<JMatMyProfile>();
    }

    /**
     * Never returns null. Invalid JSON or a missing "profiles" key gives an empty list, and a
     * failure midway keeps the profiles read so far.
     */
    public static JMatMyProfileData parseJson(String json) {
        JMatMyProfileData pd = new JMatMyProfileData();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arobj = root.getJSONArray("profiles");
            for(int i=0; i < arobj.length(); i++){
                JSONObject obj = arobj.getJSONObject(i);
                JMatMyProfile profile = JMatMyProfile.parseJsonObject(obj);
                // Null entries come from elements that failed to parse and are dropped, so the
                // list can be shorter than the array.
                if(profile != null) {
                    pd.profiles.add(profile);
                }
            }
        } catch(JSONException e){
            e.printStackTrace();
            Extension.log("JSONException while parsing profiles json: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing profiles json: " + e.getMessage());
        }
        return pd;
    }
}
