/*
 * Holds a rankings response: the filter text, the user's state, district and rank, plus a list of
 * toppers parsed as JRankItem. parseJson throws if any top-level key is missing, but skips a
 * topper whose fields fail to parse. getIndexForStudId finds a student's position in the toppers
 * list.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JRankData
{
    public String filter;
    public String user_state;
    public String user_district;
    public int user_rank;
    public List<JRankItem> toppers;

    /**
     * These defaults give a usable empty object; parseJson overwrites each of them.
     */
    public JRankData()
    {
        filter = "";
        user_state = "";
        user_district = "";
        user_rank = 0;
        toppers = new ArrayList<JRankItem>();
    }

    /***
     * Method to parse JSON from Rankings API
     */
    public static JRankData parseJson(String jsonString) throws JSONException , Exception
    {
        // All five top-level keys are read before the result object is built, so a missing one
        // throws and nothing partial is returned.
        JSONObject mainObject = new JSONObject(jsonString);
            String filter_ = mainObject.getString("filter");
            String user_state_ = mainObject.getString("user_state");
            String user_district_ = mainObject.getString("user_district");
            int user_rank = mainObject.getInt("user_rank");
            JSONArray topperArray = mainObject.getJSONArray("toppers");

            JRankData rData = new JRankData();
            rData.filter = filter_;
            rData.user_state = user_state_;
            rData.user_district = user_district_;
            rData.user_rank = user_rank;

            for (int i=0; i<topperArray.length(); i++)
            {
                JSONObject obj = topperArray.getJSONObject(i);
                JRankItem item = JRankItem.parseJSONObject(obj);
                // JRankItem.parseJSONObject returns null for a malformed topper, which drops that
                // entry and keeps the rest in their array order.
                if (item != null)
                    rData.toppers.add(item);
            }

        return rData;
    }

    /***
     * Method to get index for student id provided
     */
    public int getIndexForStudId (int studId)
    {
        // Linear scan that returns the first match, or -1 if none is found; with stud_ids [12, 7,
        // 7], asking for 7 gives 1 and asking for 5 gives -1.
        int index = -1;

        if (toppers != null && toppers.size() > 0)
        {
            for (int i=0; i<toppers.size(); i++)
            {
                if (toppers.get(i).stud_id == studId)
                {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }
}
