package com.velritix.ane.AirTWShare.Models;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
{
    "states": [
        {
            "state_id": 4,
            "state_name": "Karnataka",
            "cities": [ { "city_id": 31, "city_name": "Bangalore" } ]
        }
    ]
}
*/

/**
 * The states with their cities, read from a raw JSON resource (R.raw.statecity).
 */
public class JSMStatesData {

    public List<JSMState> states;

    public JSMStatesData() {
        this.states = new ArrayList<JSMState>();
    }

    /**
     * Never returns null. A resource that can't be read or parsed gives no states; entries that
     * JSMState can't parse are skipped.
     */
    public static JSMStatesData loadFromRaw(Context context, int resId) {
        JSMStatesData data = new JSMStatesData();
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            JSONObject root = new JSONObject(out.toString("UTF-8"));
            JSONArray ar = root.getJSONArray("states");
            for (int i = 0; i < ar.length(); i++) {
                JSMState state = JSMState.parseJsonObject(ar.getJSONObject(i));
                if (state != null) {
                    data.states.add(state);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("JSMStatesData", "IOException occurred while reading states (in JSMStatesData): " + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSMStatesData", "JSONException occurred while parsing states (in JSMStatesData): " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * A new list of the state names, in file order.
     */
    public List<String> getStatesList() {
        List<String> names = new ArrayList<String>();
        for (JSMState state : this.states) {
            names.add(state.state_name);
        }
        return names;
    }

    /**
     * Position of the first state whose name matches, ignoring case; 0 when none does.
     */
    public int getIndexForState(String state_name) {
        int index = 0;
        for (int i = 0; i < this.states.size(); i++) {
            if (this.states.get(i).state_name.equalsIgnoreCase(state_name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The first state whose name matches, ignoring case; null when none does.
     */
    public JSMState getStateObject(String state_name) {
        for (JSMState state : this.states) {
            if (state.state_name.equalsIgnoreCase(state_name)) {
                return state;
            }
        }
        return null;
    }
}
