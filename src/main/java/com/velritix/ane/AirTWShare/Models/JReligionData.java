/*
 * Parses the "religions" array into JCommonData id and name pairs, and looks up ids by name or
 * names by id. parseJson never returns null: after an error it keeps the entries read so far. Both
 * lookups return the first match, or an empty string when there is none.
 */
package com.velritix.ane.AirTWShare.Models;

import android.text.TextUtils;

import com.velritix.ane.AirTWShare.Extension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JReligionData {
    public List<JCommonData> religions = new ArrayList<JCommonData>();


    /**
     * One bad entry stops the loop there, so with entries A, B (missing "id") and C, the list
     * holds only A.
     */
    public static JReligionData parseJson(String jsonStr)
    {
        JReligionData jd = new JReligionData();

        try {
            JSONObject religion_obj = new JSONObject(jsonStr);
            JSONArray religion_array = religion_obj.getJSONArray("religions");
            for (int i=0 ; i< religion_array.length() ; i++) {
                JSONObject aobj = religion_array.getJSONObject(i);
                int id = aobj.getInt("id");
                String name = aobj.getString("name");

                // Each pair keeps the numeric id as an int; getReligionId turns it back into a
                // string.
                JCommonData cd = new JCommonData(id , name);
                jd.religions.add(cd);
            }

        }
        catch (JSONException je) {
            je.printStackTrace();
            Extension.log("JSONException while parsing religion json in JReligionData: " + je.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            Extension.log("Exception while parsing religion json in JReligionData: " + e.getMessage());
        }

        return jd;
    }

    /**
     *  method to find religion id for religion name
     */
    public String getReligionId(String religion) {

        // "" is the not-found result, so callers cannot tell "no match" from a religion whose id
        // string is empty.
        String id = "";

        for (int i=0; i< religions.size(); i++)
        {
            JCommonData cd = religions.get(i);
            // TextUtils.equals treats two nulls as equal and compares the text case-sensitively,
            // so "Hindu" does not match "hindu".
            if (TextUtils.equals(religion, cd.name)) {
            	// The int id is returned as its decimal text; for example id 3 becomes "3".
            	id = String.valueOf(cd.id);
            	break;
            }
        }

        return id;
    }

    /***
     *  Method to find Religion for Id
     */
    public String getReligionForId(int id)
    {
        // Returns "" when no entry has this id; with duplicate ids, the first one in array order
        // wins.
        String rel = "";
        for (int i=0; i<religions.size(); i++)
        {
            JCommonData cd = religions.get(i);
            if (id == cd.id)
            {
                rel = cd.name;
                break;
            }
        }

        return rel;
    }
}
