/*
 * Parses the "responses" array of a question reply response into JReply objects in array order.
 * Unlike JQuestionData, a single malformed response makes the whole result null.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MOdel class for question/reply API
 */
public class JRepliesData {

    public List<JReply> responses;

    public JRepliesData()
    {
        responses = new ArrayList<>();
    }

    public static JRepliesData parseJson (String jsonStr)
    {
        JRepliesData rd = new JRepliesData();

        try {

            JSONObject rootObj = new JSONObject(jsonStr);
            // A missing "responses" key or a missing field in any entry throws into the handler
            // below, so the caller gets either all replies or null.
            JSONArray resArray = rootObj.getJSONArray("responses");
            for (int i=0;i<resArray.length();i++)
            {
                JSONObject response_obj = resArray.getJSONObject(i);
                String firstname = response_obj.getString("firstname");
                String response = response_obj.getString("response");
                String datestamp = response_obj.getString("datestamp");
                String response_type = response_obj.getString("response_type");
                int response_id = response_obj.getInt("response_id");

                // The constructor takes response_id third, before datestamp, which is not the
                // order in which the keys were read above.
                JReply reply = new JReply(
                        firstname,
                        response,
                        response_id,
                        datestamp,
                        response_type
                );

                rd.responses.add(reply);
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
            rd = null;
        }

        return rd;
    }
}
