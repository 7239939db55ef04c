/*
 * Reads the "videos" array of a JSON response and keeps only its first entry as a JMatVideo.
 * Errors are logged rather than thrown.
 */
package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JMatVideoData {
    /**
     * Stays null when the array is empty, the first entry cannot be parsed, or the document is
     * malformed.
     */
    public JMatProfileData.JMatVideo videos = null;

    public static JMatVideoData parseJson(String json) {
        JMatVideoData data = new JMatVideoData();

        try {
            JSONObject obj = new JSONObject(json);
            JSONArray videos_ar = obj.getJSONArray("videos");
            // Entries after index 0 are ignored. For example, an array of three videos yields only
            // the first.
            if (videos_ar.length() > 0) {
                JSONObject video_obj = videos_ar.getJSONObject(0);
                data.videos = JMatProfileData.JMatVideo.parseJsonObject(video_obj);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException occurred while parsing json response in JMatVideoData: " + je.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception occurred while parsing json response in JMatVideoData: " + e.getMessage());
        }

        return data;
    }
}
