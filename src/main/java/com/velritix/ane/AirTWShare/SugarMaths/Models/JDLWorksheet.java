package com.velritix.ane.AirTWShare.SugarMaths.Models;

import com.velritix.ane.AirTWShare.Extension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloadable worksheet (a PDF at worksheet_path). available_offline is not in the JSON; the
 * chapters screen sets it when the PDF is found in local storage.
 */
public class JDLWorksheet {

    public int worksheet_id;
    public String worksheet_name;
    public String worksheet_path;
    public int downloadcount;
    public boolean available_offline;

    public int chapterIndex;
    public int worksheetIndex;

    public JDLWorksheet(int worksheet_id, String worksheet_name, String worksheet_path, int downloadcount,
                        int chapterIndex, int worksheetIndex) {
        this.worksheet_id = worksheet_id;
        this.worksheet_name = worksheet_name;
        this.worksheet_path = worksheet_path;
        this.downloadcount = downloadcount;
        this.available_offline = false;
        this.chapterIndex = chapterIndex;
        this.worksheetIndex = worksheetIndex;
    }

    /**
     * Reads "worksheet_id", "worksheet_name", "worksheet_path" and "downloadcount". Returns null
     * when one is missing, so the chapter keeps only the worksheets that parsed.
     */
    public static JDLWorksheet parseJsonObject(JSONObject jsonObject, int chapterIndex, int worksheetIndex) {
        try {
            return new JDLWorksheet(
                    jsonObject.getInt("worksheet_id"),
                    jsonObject.getString("worksheet_name"),
                    jsonObject.getString("worksheet_path"),
                    jsonObject.getInt("downloadcount"),
                    chapterIndex,
                    worksheetIndex);
        } catch (JSONException e) {
            e.printStackTrace();
            Extension.log("JSONException occurred while parsing Json Object (in JDLWorksheet.java): " + e.getMessage());
            return null;
        }
    }
}
