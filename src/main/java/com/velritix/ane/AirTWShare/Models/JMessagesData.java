/*
 * Reads a JSON document's "messages" array into JMessage objects, building each one inline from
 * five required string keys.
 */
package com.velritix.ane.AirTWShare.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMessagesData {
    public List<JMessage> messages = null;

    public JMessagesData() {
        messages = new ArrayList<JMessage>();
    }

    /**
     * Unlike the other list parsers, it has no per-item error handling. A missing key in any item
     * ends the whole loop, leaving only the messages before it. Unparsable input or a missing
     * "messages" key leaves the previous list untouched.
     */
    public void parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray msgarr = obj.getJSONArray("messages");
            // Replaced only after the array is found, so a failed parse does not wipe earlier
            // results. Earlier references to the old list keep its contents.
            messages = new ArrayList<JMessage>();
            for(int i = 0 ; i < msgarr.length(); i++) {
                JSONObject item = msgarr.getJSONObject(i);
                String message = item.getString("message");
                String imagepath = item.getString("imagepath");
                String date = item.getString("date");
                String community_name = item.getString("community_name");
                String message_type = item.getString("message_type");
                // Argument order follows the JMessage constructor (text, type, image, date,
                // community), not the order the keys were read above.
                JMessage msgobj = new JMessage(message, message_type, imagepath, date, community_name);
                messages.add(msgobj);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
}
