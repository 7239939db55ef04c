package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The members (officials included) of an organisation, from the "members" array.
 */
public class JMyOrgMemberData {
    public List<JMyOrgMember> members;

    public JMyOrgMemberData() {
        members = new ArrayList<JMyOrgMember>();
    }

    /**
     * Never returns null. Invalid JSON gives an empty list; entries that fail to parse are
     * skipped.
     */
    public static JMyOrgMemberData parseJson(String json) {
        JMyOrgMemberData data = new JMyOrgMemberData();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.getJSONArray("members");
            for (int i = 0; i < arr.length(); i++) {
                try {
                    data.members.add(JMyOrgMember.parseJsonObject(arr.getJSONObject(i)));
                } catch (JSONException je) {
                    Extension.log("JSONException while parsing member in JMyOrgMemberData: " + je.getMessage());
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing members json in JMyOrgMemberData: " + je.getMessage());
        }
        return data;
    }
}
