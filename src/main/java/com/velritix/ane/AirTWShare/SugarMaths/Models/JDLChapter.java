package com.velritix.ane.AirTWShare.SugarMaths.Models;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chapter with its downloadable worksheets. chapterIndex is the chapter's position in the
 * server's "chapters" array; each worksheet keeps it, with its own position, so a worksheet can
 * be found again in the list.
 */
public class JDLChapter {

    public int chapter_id;
    public String chapter;
    public int chapterIndex;
    public List<JDLWorksheet> worksheets;

    public JDLChapter(int chapter_id, String chapter, int chapterIndex) {
        this.chapter_id = chapter_id;
        this.chapter = chapter;
        this.chapterIndex = chapterIndex;
        this.worksheets = new ArrayList<>();
    }

    /**
     * Reads "chapter_id" and "chapter"; "worksheets" is read when present (the lesson-plan
     * chapters come without it). Returns null when a required key is missing.
     */
    public static JDLChapter parseJsonObject(JSONObject jsonObject, int chapterIndex) {
        try {
            JDLChapter ch = new JDLChapter(jsonObject.getInt("chapter_id"), jsonObject.getString("chapter"), chapterIndex);

            JSONArray ar = jsonObject.optJSONArray("worksheets");
            if (ar != null) {
                for (int i = 0; i < ar.length(); i++) {
                    JDLWorksheet ws = JDLWorksheet.parseJsonObject(ar.getJSONObject(i), chapterIndex, ch.worksheets.size());
                    if (ws != null) {
                        ch.worksheets.add(ws);
                    }
                }
            }

            return ch;
        } catch (JSONException e) {
            e.printStackTrace();
            Extension.log("JSONException occurred while parsing Json Object (in JDLChapter.java): " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return chapter;
    }
}
