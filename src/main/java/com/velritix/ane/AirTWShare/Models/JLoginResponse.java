/*
 * Parses a login reply into a result string, a user id and an optional organization object.
 */
package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

public class JLoginResponse {
    public String result;
    public int user_id;
    public JOrgItem org;

    public JLoginResponse(String result, int user_id, JOrgItem org) {
        this.result = result;
        this.user_id = user_id;
        this.org = org;
    }

    /**
     * Returns null when the text isn't valid JSON or "result" or "user_id" is missing. An absent
     * or non-object "org" is not an error and leaves org null.
     */
    public static JLoginResponse parseJson(String json) {
        JLoginResponse lr = null;
        try {
            JSONObject root = new JSONObject(json);
            String result = root.getString("result");
            int user_id = root.getInt("user_id");
            JOrgItem org = null;
            JSONObject obj = root.optJSONObject("org");
            if(obj != null) {
                // The nested object goes to JOrgItem.parseObject. Any exception thrown there is
                // caught below and makes the whole response null.
                org = JOrgItem.parseObject(obj);
            }
            lr = new JLoginResponse(result,user_id,org);
        } catch (JSONException je){
            je.printStackTrace();
            Extension.log("JSONException occurred while parsing json in JLoginResponse.java: " + je.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception occurred while parsing json in JLoginResponse.java: " + e.getMessage());
        }
        return lr;
    }
}
