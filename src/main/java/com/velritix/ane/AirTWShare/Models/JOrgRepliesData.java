package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replies to one organisation message, from the "replies" array.
 */
public class JOrgRepliesData {
    public List<JOrgReply> replies;

    public JOrgRepliesData() {
        replies = new ArrayList<JOrgReply>();
    }

    /**
     * Never returns null, so a reply can be added on top of an empty list. Entries that fail to
     * parse are skipped.
     */
    public static JOrgRepliesData parseJson(String json) {
        JOrgRepliesData data = new JOrgRepliesData();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.getJSONArray("replies");
            for (int i = 0; i < arr.length(); i++) {
                try {
                    data.replies.add(JOrgReply.parseJsonObject(arr.getJSONObject(i)));
                } catch (JSONException je) {
                    Extension.log("JSONException while parsing reply in JOrgRepliesData: " + je.getMessage());
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing replies json in JOrgRepliesData: " + je.getMessage());
        }
        return data;
    }
}
