package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages of an organisation, read from the array named by the caller ("official_messages"
 * or "member_messages").
 */
public class JOrgMsgsData {
    public List<JOrgMessage> messages;

    public JOrgMsgsData() {
        messages = new ArrayList<JOrgMessage>();
    }

    /**
     * Never returns null. Invalid JSON or a missing array gives an empty list; entries that fail
     * to parse are skipped.
     */
    public static JOrgMsgsData parseJson(String json, String arrayName) {
        JOrgMsgsData data = new JOrgMsgsData();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.getJSONArray(arrayName);
            for (int i = 0; i < arr.length(); i++) {
                try {
                    data.messages.add(JOrgMessage.parseObject(arr.getJSONObject(i)));
                } catch (JSONException je) {
                    Extension.log("JSONException while parsing message in JOrgMsgsData: " + je.getMessage());
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing messages json in JOrgMsgsData: " + je.getMessage());
        }
        return data;
    }
}
