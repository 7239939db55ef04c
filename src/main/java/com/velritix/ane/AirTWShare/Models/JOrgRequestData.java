package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pending join requests of an organisation, from the "requests" array.
 */
public class JOrgRequestData {
    public List<JOrgRequest> requests;

    public JOrgRequestData() {
        requests = new ArrayList<JOrgRequest>();
    }

    /**
     * Never returns null. Entries that fail to parse are skipped.
     */
    public static JOrgRequestData parseJson(String json) {
        JOrgRequestData data = new JOrgRequestData();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.getJSONArray("requests");
            for (int i = 0; i < arr.length(); i++) {
                try {
                    data.requests.add(JOrgRequest.parseJsonObject(arr.getJSONObject(i)));
                } catch (JSONException je) {
                    Extension.log("JSONException while parsing request in JOrgRequestData: " + je.getMessage());
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing requests json in JOrgRequestData: " + je.getMessage());
        }
        return data;
    }
}
