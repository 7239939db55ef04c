/*
 * Parses a referrals response into a community string and a list of JReferral entries, changing
 * this instance rather than returning a new one. Failures are caught and printed, so the object
 * keeps whatever was read before the failing key.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JReferralData
{
    public String community;
    public List<JReferral> referrals;

    public JReferralData()
    {
        referrals = new ArrayList<JReferral>();
    }

    /**
     * The call order matters: first the root is parsed, then the list is replaced, then community
     * is set, and then entries are added one at a time. An invalid root leaves the old list and
     * community as they were, while a bad third entry leaves community set and the first two
     * referrals in place.
     */
    public void parseJson(String jsonStr)
    {
        try
        {
            JSONObject object = new JSONObject(jsonStr);
            // Replacing the list means a second call does not add to the entries from an earlier
            // call.
            referrals = new ArrayList<JReferral>();
            community = object.getString("community");
            JSONArray rar = object.getJSONArray("referrals");
            for (int i=0 ; i< rar.length(); i++)
            {
                JSONObject ro = rar.getJSONObject(i);
                String firstname = ro.getString("firstname");
                int status = ro.getInt("status");
                JReferral rf = new JReferral(firstname , status);
                referrals.add(rf);
            }
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
    }
}
