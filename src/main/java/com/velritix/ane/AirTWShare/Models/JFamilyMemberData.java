/*
 * Turns a JSON document with a "familymembers" array into a list of JFamilyMember objects, handing
 * each element to JFamilyMember.parseJsonObject.
 */
package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JFamilyMemberData {
    public List<JFamilyMember> familymembers;

    public JFamilyMemberData() {
        this.familymembers = new ArrayList<JFamilyMember>();
    }

    /**
     * Always returns a non-null holder. On a bad document the list is empty. If the array breaks
     * partway, the members read before the failure stay in the list.
     */
    public static JFamilyMemberData parseJson(String json) {
        JFamilyMemberData pd = new JFamilyMemberData();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arobj = root.getJSONArray("familymembers");
            for(int i=0; i < arobj.length(); i++){
                JSONObject obj = arobj.getJSONObject(i);
                JFamilyMember member = JFamilyMember.parseJsonObject(obj);
                // Elements whose fields fail to parse come back as null and are skipped. A
                // three-element array with one broken entry therefore yields two members.
                if(member != null) {
                    pd.familymembers.add(member);
                }
            }
        } catch(JSONException e){
            e.printStackTrace();
            Extension.log("JSONException while parsing profiles json in JFamilyMemberData: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing profiles json in JFamilyMemberData: " + e.getMessage());
        }
        return pd;
    }
}
