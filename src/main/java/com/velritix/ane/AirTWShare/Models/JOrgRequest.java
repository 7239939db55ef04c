package com.velritix.ane.AirTWShare.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to join an organisation, shown to its officials.
 */
public class JOrgRequest {

    public int request_id;
    public int user_id;
    public String firstname;
    public String date;

    public JOrgRequest(int request_id, int user_id, String firstname, String date) {
        this.request_id = request_id;
        this.user_id = user_id;
        this.firstname = firstname;
        this.date = date;
    }

    /**
     * request_id and firstname are required; user_id and date default when missing.
     */
    public static JOrgRequest parseJsonObject(JSONObject obj) throws JSONException {
        int request_id = obj.getInt("request_id");
        String firstname = obj.getString("firstname");
        int user_id = obj.optInt("user_id", 0);
        String date = obj.optString("date");
        return new JOrgRequest(request_id, user_id, firstname, date);
    }
}
