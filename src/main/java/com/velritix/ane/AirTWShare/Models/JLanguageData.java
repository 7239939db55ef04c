/*
 * Keeps a list of languages as id and name pairs parsed from a "languages" JSON array. It answers
 * lookups in both directions by a linear search that stops at the first match.
 */
package com.velritix.ane.AirTWShare.Models;

import android.text.TextUtils;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JLanguageData {
    public List<JCommonData> languages;

    public JLanguageData() {
        languages = new ArrayList<JCommonData>();
    }

    /**
     * Returns a non-null holder. A bad element stops the loop, so only the languages read before
     * it are kept.
     */
    public static JLanguageData parseJson(String json) {
        JLanguageData jl = new JLanguageData();
        try {
            JSONObject res = new JSONObject(json);
            JSONArray lang_array = res.getJSONArray("languages");
            for(int i = 0; i < lang_array.length(); i++) {
                JSONObject aobj = lang_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");
                jl.languages.add(new JCommonData(id, name));
            }
        } catch(JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing language json in JLanguageData: " + je.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing language json in JLanguageData: " + e.getMessage());
        }
        return jl;
    }

    /**
     * Matches the name exactly and case-sensitively and returns the first match's id as text, e.g.
     * "7", or an empty string when nothing matches. TextUtils.equals also treats two nulls as
     * equal.
     */
    public String getLanguageId(String lang) {
        String id = "";
        for(int i=0; i < languages.size(); i++) {
            JCommonData cd = languages.get(i);
            if(TextUtils.equals(lang, cd.name)) {
                id = String.valueOf(cd.id);
                break;
            }
        }
        return id;
    }

    /**
     * Returns the name of the first language with this id, or an empty string if none has it.
     */
    public String getLanguageForId(int id) {
        String lang = "";
        for(int i=0; i < languages.size(); i++) {
            JCommonData cd = languages.get(i);
            if(id == cd.id) {
                lang = cd.name;
                break;
            }
        }
        return lang;
    }
}
