/*
 * Models a state with its id, name and list of cities, built from a JSON object and passed between
 * Android components as a Parcelable. parseJsonObject fills the fields and hands each city entry
 * to JSMCity.parseJsonObject. The lookup methods then search the cities list by exact name.
 * writeToParcel and readFromParcel must keep one field order: id, name, cities.
 */
package com.velritix.ane.AirTWShare.Models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
{
            "state_id": 4,
            "state_name": "Karnataka",
            "cities": [
                {
                    "city_id": 31,
                    "city_name": "Bangalore"
                }
            ]
        }
*/

public class JSMState implements Parcelable {
    public int state_id;
    public String state_name;
    public List<JSMCity> cities;

    /**
     * The defaults mark a state that has not been filled in: id -1, name "Unknown", and an empty,
     * non-null city list.
     */
    public JSMState() {
        this.state_id = -1;
        this.state_name = "Unknown";
        this.cities = new ArrayList<JSMCity>();
    }


    /**
     * Returns null if state_id, state_name or cities is missing or has the wrong type, because the
     * object is created only after all three reads succeed. A failure inside the city loop instead
     * returns the state with only the cities added so far. Cities whose parser returns null are
     * skipped.
     */
    public static JSMState parseJsonObject(JSONObject jobj) {
        JSMState state = null;

        try {
            int state_id = jobj.getInt("state_id");
            String state_name = jobj.getString("state_name");
            JSONArray cities_array = jobj.getJSONArray("cities");

            state = new JSMState();

            state.state_id = state_id;
            state.state_name = state_name;

            for (int j=0; j<cities_array.length(); j++) {
                JSONObject cobj = cities_array.getJSONObject(j);
                JSMCity city = JSMCity.parseJsonObject(cobj);

                if (city != null) {
                    state.cities.add(city);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("JSMState", "JSONException occurred while parsing JSONObject (in JSMState): " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("JSMState", "Exception occurred while parsing JSONObject (in JSMState): " + e.getMessage());
        }

        return state;
    }

    /**
     * Names come out in the same order as cities, so a position in this list is the same position
     * in cities.
     */
    public List<String> getCitiesList() {
        List<String> cities_list = new ArrayList<String>();

        for (JSMCity city : this.cities) {
            cities_list.add(city.city_name);
        }

        return cities_list;
    }

    /**
     * Matching is exact and case-sensitive. Returns the first matching city, or null when none
     * matches.
     */
    public JSMCity getCityObject(String city_name) {
        JSMCity ret_city = null;

        for (JSMCity city : this.cities) {
            if (city.city_name.compareTo(city_name) == 0) {
                ret_city = city;
                break;
            }
        }

        return ret_city;
    }

    /**
     * When no name matches, index stays 0, the same value that a match on the first city gives.
     */
    public int getIndexForCity(String cityname) {
        int index = 0;

        for (int i=0; i<this.cities.size(); i++) {
            JSMCity tc = this.cities.get(i);
            if (tc.city_name.compareTo(cityname) == 0) {
                index = i;
                break;
            }
        }

        return index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.state_id);
        dest.writeString(this.state_name);

        // writeList stores each element together with its type. readFromParcel reads the list back
        // using JSMCity's class loader.
        dest.writeList(this.cities);
    }

    public void readFromParcel(Parcel in) {
        this.state_id = in.readInt();
        this.state_name = in.readString();

        this.cities = new ArrayList<JSMCity>();
        this.cities = in.readArrayList(JSMCity.class.getClassLoader());
    }

    /**
     * Rebuilds a JSMState from a parcel through the private parcel constructor.
     */
    public static final Parcelable.Creator<JSMState> CREATOR = new Parcelable.Creator<JSMState>() {
        @Override
        public JSMState createFromParcel(Parcel source) {
            return new JSMState(source);
        }

        @Override
        public JSMState[] newArray(int size) {
            return new JSMState[size];
        }
    };

    private JSMState(Parcel source) {
        this.readFromParcel(source);
    }
}
