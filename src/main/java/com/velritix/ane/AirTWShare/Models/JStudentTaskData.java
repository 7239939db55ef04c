/*
 * Decodes a server response into two lists: topic tasks from the "tasks" array and per-chapter
 * student tasks from the "subjecttasks" array. Each entry is handed to its own type's parser. A
 * JSONException is logged through Extension.log and not thrown.
 */
package com.velritix.ane.AirTWShare.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 "tasks": [...],
 "subjecttasks": [...]
 }
 */
public class JStudentTaskData {
    public List<JTaskTopic> tasks;
    public List<JTaskChapterStudent> subjecttasks;

    public JStudentTaskData() {
        this.tasks = new ArrayList<JTaskTopic>();
        this.subjecttasks = new ArrayList<JTaskChapterStudent>();
    }


    /**
     * Returns the object even when a JSONException occurs. tasks is read before subjecttasks, so a
     * missing subjecttasks key still keeps the parsed tasks, while a malformed root string leaves
     * both lists empty. Entries whose parser returns null are dropped.
     */
    public static JStudentTaskData parseJson(String jstr) {
        JStudentTaskData data = new JStudentTaskData();

        try {
            JSONObject jobj = new JSONObject(jstr);

            JSONArray tar = jobj.getJSONArray("tasks");
            for (int i=0; i<tar.length(); i++) {
                JSONObject topic_obj = tar.getJSONObject(i);
                JTaskTopic topic = JTaskTopic.parseJsonObject(topic_obj);

                if (topic != null) {
                    data.tasks.add(topic);
                }
            }

            JSONArray subjectTaskArray = jobj.getJSONArray("subjecttasks");
            for (int i=0; i<subjectTaskArray.length(); i++) {
                JSONObject tcsobj = subjectTaskArray.getJSONObject(i);
                JTaskChapterStudent tcs = JTaskChapterStudent.parseJsonObject(tcsobj);

                if (tcs != null) {
                    data.subjecttasks.add(tcs);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Extension.log("JSONException occurred while parsing Json response (in JStudentTaskData.java): " + e.getMessage());
        }

        return data;
    }
}
