/*
 * Holds the list of JMember objects read from a JSON document's "members" array, refilled in place
 * by parseJson.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMembersData {
    public List<JMember> members;

    public JMembersData() {
        members = new ArrayList<JMember>();
    }

    /**
     * If the input is unparsable or has no "members" array, the exception comes before the list is
     * replaced, so the previous members stay. A non-object element ends the loop with a partly
     * filled new list.
     */
    public void parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arobj = obj.getJSONArray("members");
            // Replaces the list object rather than clearing it, so a reference a caller took
            // earlier keeps the old members.
            members = new ArrayList<JMember>();
            for(int i = 0; i < arobj.length(); i++) {
                JSONObject mobj = arobj.getJSONObject(i);
                JMember member = JMember.parseJsonObject(mobj);
                // JMember.parseJsonObject returns null for an unreadable entry, and that entry is
                // skipped.
                if (member != null)
                    this.members.add(member);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
}
