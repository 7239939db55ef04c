package com.velritix.ane.AirTWShare.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply to an organisation's official message.
 */
public class JOrgReply {

    public int reply_id;
    public String posted_by;
    public String message;
    public String date;

    public JOrgReply(int reply_id, String posted_by, String message, String date) {
        this.reply_id = reply_id;
        this.posted_by = posted_by;
        this.message = message;
        this.date = date;
    }

    /**
     * message is required; the other keys default when missing.
     */
    public static JOrgReply parseJsonObject(JSONObject obj) throws JSONException {
        String message = obj.getString("message");
        int reply_id = obj.optInt("reply_id", 0);
        String posted_by = obj.optString("posted_by");
        String date = obj.optString("date");
        return new JOrgReply(reply_id, posted_by, message, date);
    }
}
